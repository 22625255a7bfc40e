/*
 * Deletes the app's cache directory tree depth first, children before their parent, and stops at
 * the first entry that fails to delete. clearCache swallows any exception and only logs it.
 */
package com.melrator.stream.Utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class CacheCleaner
{
    public static void clearCache(Context context)
    {
        try{
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory())
            {
                deleteRecursive(dir);
            }
        }
        catch (Exception e)
        {
            Log.v("Failure","Failed to delete cache");
        }
    }

    /**
     * Returns true only if this entry and everything beneath it were deleted; a directory goes
     * last because File.delete fails on a non-empty directory.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }
}
