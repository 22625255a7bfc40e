/*
 * Takes the result of a Crop activity, loads the cropped image, rotates it upright according to
 * its EXIF orientation and writes it as PNG to a file named profile_pic in the app's cache
 * directory. Each call overwrites that same file. A failure at any step shows a short toast, and
 * the method then returns null instead of a File.
 */
package com.melrator.stream.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.melrator.stream.Camera.CameraUtils;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileImageUtils
{

    public static File saveCroppedImage(Intent result, Context context)
    {
        File photoFile = null;
        Uri resultUri = Crop.getOutput(result);
        try
        {
            Bitmap imageInput = MediaStore.Images.Media.getBitmap(context.getContentResolver(), resultUri);
            ExifInterface exif = new ExifInterface(resultUri.getPath());
            // A missing orientation tag defaults to 1, EXIF's normal orientation, so no rotation
            // is applied.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            int rotationInDegrees = CameraUtils.exifOrientationToDegrees(orientation);
            Bitmap bmp = imageInput;
            if (rotationInDegrees != 0)
            {
                // Getting width & height of the given image.
                int w = imageInput.getWidth();
                int h = imageInput.getHeight();
                // Setting pre rotate
                Matrix mtx = new Matrix();
                mtx.postRotate(rotationInDegrees);

                // Rotating Bitmap
                bmp = Bitmap.createBitmap(imageInput, 0, 0, w, h, mtx,
                        true);
            }

            photoFile = new File(context.getCacheDir(), "profile_pic");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, bos);
            byte[] bitmapdata = bos.toByteArray();
            // Write errors are logged and passed on, so the caller gets null instead of a bad file.
            try
            {
                FileOutputStream fos = new FileOutputStream(photoFile);
                try
                {
                    fos.write(bitmapdata);
                } finally
                {
                    fos.close();
                }
            } catch (FileNotFoundException e1)
            {
                e1.printStackTrace();
                throw e1;
            } catch (IOException e1)
            {
                e1.printStackTrace();
                throw e1;
            }
            // Recycling frees the bitmaps' pixel memory once their bytes are on disk.
            if(bmp != null)
                bmp.recycle();
            if(imageInput != null)
                imageInput.recycle();
        }
        catch (Exception e)
        {
            // This catch also receives the write errors rethrown above.
            Toast.makeText(context, "Image cropping failed", Toast.LENGTH_SHORT).show();
            photoFile = null;
        }

        return photoFile;
    }
}
