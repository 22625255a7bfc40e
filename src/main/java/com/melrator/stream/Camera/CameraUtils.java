/*
 * Picks camera preview sizes, maps them to fixed streaming sizes, controls the torch, and builds
 * timestamped output paths on external storage. getOptimalPreviewSize is the core of the sizing
 * path: it filters the camera's supported preview sizes with getPreviewSizesByAspect or
 * getPreview720pSizes. getAspectRatioString and getStandardSize then reduce the chosen size with
 * gcd. The file-path helpers share one naming scheme, a "stream" prefix plus a timestamp with
 * "_1", "_2"… appended until no existing file clashes. They split output between DCIM/Camera and
 * app-private folders such as stream_temp.
 */
package com.melrator.stream.Camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.melrator.stream.Model.FilesCollection;
import com.melrator.stream.Model.StreamingSize;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class CameraUtils {

    /**
     * Returns a 16:9 preview size at least about 720 high when the camera offers one, otherwise
     * 640x480. For a 1080x1920 request the sides are swapped to 1920x1080 (ratio 1.777). Supported
     * 16:9 sizes under 710 high are dropped. From 1280x720 and 1920x1080, 1280x720 is kept,
     * because it is the narrowest width at or above min_height (718).
     */
    public static StreamingSize getOptimalPreviewSize(int width, int height, Camera camera) {

        // width must be greater than height for all of the below calculations to work properly
        int winWidth, winHeight;

        //compares and fixes incorrectly supplied width and height if needed
        if (width < height) {
            // Swapping guarantees winWidth >= winHeight, so the ratio tests below always see a
            // landscape ratio of 1 or more.
            winWidth = height;
            winHeight = width;
        } else {
            winWidth = width;
            winHeight = height;
        }

        Log.v("activity", "gettingOptimalPreviewSize:" + winWidth + "w, " + winHeight + "h");

        //Gets sizes with the correct aspect ratio
        List<Camera.Size> sizes = getPreviewSizesByAspect(winWidth, winHeight, camera);

        StreamingSize match = new StreamingSize();

        // Width threshold used when ranking candidates; raised to 718 whenever a 16:9 candidate is
        // seen.
        int min_height = 480;

        //check for 16:9
        if (winWidth/(double)winHeight > 1.75
                && winWidth/(double)winHeight < 1.79) {

            // Only for a 16:9 screen: removes sizes shorter than 710 so only HD-class sizes
            // remain.
            for (Iterator<Camera.Size> iterator = sizes.iterator(); iterator.hasNext(); ) {
                Camera.Size size = iterator.next();
                if (size.height < 710) {
                    iterator.remove();
                }
            }
        }
        else {
            // A screen that is not 16:9 empties the list, forcing the 720p and then 4:3 fallbacks
            // below.
            sizes.clear();
        }

        // 16:9 was not found, choose 4:3
        if(sizes.size() < 1) {

            //try 720p anyway
            sizes = getPreview720pSizes(16, 9, camera, winWidth, winHeight);
            // getPreview720pSizes returns only sizes within 3 pixels of 1280x720, and only when
            // the screen's short side exceeds 718.
            min_height = 718;

            if (sizes.size() < 1) {
                // Last resort: 4:3 sizes. Unless a later 16:9 candidate raises it, min_height
                // stays at 480.
                sizes = getPreviewSizesByAspect(4, 3, camera);
                min_height = 480;
            }
        }
        //identify a proper image in the list, we expect high resolution, but not too high

        for (Iterator<Camera.Size> iterator = sizes.iterator(); iterator.hasNext(); ) {
            Camera.Size size = iterator.next();
            // Any 16:9 candidate in the list raises the threshold to 718 for it and all later
            // candidates.
            if (size.width/(double)size.height > 1.75
                    && size.width/(double)size.height < 1.79) {
                min_height = 718;
            }
            Log.v("sizes", size.width + "w, " + size.height + "h");

            // The first candidate always seeds the match so there is something to compare against.
            if (match.getWidth() == 0 || match.getHeight() == 0) {
                match.setWidth(size.width);
                match.setHeight(size.height);
            }
            else {
                // A candidate replaces the match if it reaches the threshold while the match does
                // not; otherwise, if both reach it, the narrower one wins. The result is the
                // smallest width that still meets min_height.
                if (size.width >= min_height && match.getWidth() < min_height) {
                    match.setWidth(size.width);
                    match.setHeight(size.height);
                }
                else if (size.width - min_height >= 0
                        && size.width - min_height < match.getWidth() - min_height) {
                    match.setWidth(size.width);
                    match.setHeight(size.height);
                }
            }
        }

        //falls back to 640x480 when the chosen size is not 16:9
        if (match.getWidth() / (double)match.getHeight() > 1.75
                && match.getWidth() / (double)match.getHeight() < 1.79) {
            Log.v("sizes_result", match.getWidth() + "w, " + match.getHeight() + "h");
        }
        else {
            // Any non-16:9 result, such as a 4:3 fallback like 800x600, is replaced by 640x480, so
            // callers only ever get a 16:9 size or 640x480.
            match.setWidth(640);
            match.setHeight(480);
            Log.v("sizes_result", match.getWidth() + "w, " + match.getHeight() + "h");
        }

        return match;
    }

    /**
     * Reduces the optimal preview size by its gcd. For example, 1280x720 has gcd 80 and gives
     * "16:9", and 640x480 has gcd 160 and gives "4:3".
     */
    public static String getAspectRatioString (int width, int height, Camera camera) {

        StreamingSize optimal = getOptimalPreviewSize(width, height, camera);

        int greatCommDenom = gcd(optimal.getWidth(), optimal.getHeight());
        int aspectWidth = optimal.getWidth()/greatCommDenom;
        int aspectHeight = optimal.getHeight()/greatCommDenom;
        String aspectRatio = Integer.toString(aspectWidth) + ":" + Integer.toString(aspectHeight);
        Log.v("streamingAR", aspectRatio);

        return aspectRatio;
    }

    //scales to correct dimensions according to default rules set up for the stream
    public static StreamingSize getStandardSize(int width, int height, Camera camera) {

        // The optimal size is reduced to lowest terms and then matched against a fixed table of
        // stream sizes.
        StreamingSize optimal = getOptimalPreviewSize(width, height, camera);
        StreamingSize standard = new StreamingSize();

        int greatCommDenom = gcd(optimal.getWidth(), optimal.getHeight());
        int aspectWidth = optimal.getWidth()/greatCommDenom;
        int aspectHeight = optimal.getHeight()/greatCommDenom;
        String aspectRatio = aspectWidth + ":" + aspectHeight;

        // Only exact reduced ratios match. For example, 854x480 reduces to "427:240", matches
        // nothing and falls to the 480x360 default.
        if (aspectRatio.equals("4:3")) {
            standard.setWidth(480);
            standard.setHeight(360);
        }
        else if (aspectRatio.equals("3:2")) {
            standard.setWidth(480);
            standard.setHeight(320);
        }
        else if (aspectRatio.equals("8:5")) {
            standard.setWidth(520);
            standard.setHeight(325);
        }
        else if (aspectRatio.equals("5:3")) {
            standard.setWidth(500);
            standard.setHeight(300);
        }
        else if (aspectRatio.equals("16:9")) {
            standard.setWidth(580);
            standard.setHeight(326);
        }
        else {
            standard.setWidth(480);
            standard.setHeight(360);
        }
        Log.v("streaming_sizes", standard.getWidth() + ":" + standard.getHeight());
        return standard;
    }



    /**
     * Asks the media scanner to index the file so it appears in gallery apps; the callback only
     * logs the scanned path and the resulting content URI.
     */
    public static void scanFile(File path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {

            public void onScanCompleted(String path, Uri uri) {

                Log.i("ExternalStorage", "Scanned " + path + ":");

                Log.i("ExternalStorage", "-> uri=" + uri);

            }
        });

    }

    /**
     * True only for an exact width and height match in the camera's supported picture sizes;
     * preview sizes are not consulted.
     */
    public static boolean supportsPictureSize(Camera.Parameters cameraParameters, int w, int h) {

        boolean resolutionSupported = false;

        List<Camera.Size> resolutions = cameraParameters.getSupportedPictureSizes();

        for (Camera.Size resolution : resolutions) {
            if (resolution.width == w && resolution.height == h) {

                resolutionSupported = true;
                break;
            }
        }
        return resolutionSupported;
    }

    /**
     * Euclid's algorithm. For example, gcd(1280, 720) goes to gcd(720, 560), then gcd(560, 160),
     * then gcd(160, 80), then gcd(80, 0), which is 80.
     */
    public static int gcd(int a, int b) {

        if (b == 0) { return a; }

        return gcd(b, a % b);
    }

    /**
     * The arguments act as a ratio, not as exact dimensions, so (4, 3) and (1024, 768) select the
     * same sizes.
     */
    public static List<Camera.Size> getPreviewSizesByAspect(int winWidth, int winHeight, Camera camera) {

        Log.v("activity", "gettingPreviewSizesWithCorrectAspectRatio:" + winWidth + "w, " + winHeight + "h");

        double cRatio = winHeight / (double)winWidth;
        double threshold = 0.01;

        List<Camera.Size> correct_pAS = new ArrayList<>();
        Camera.Parameters params = camera.getParameters();

        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            double nRatio = size.height / (double) size.width;
            // Accepts height/width within 0.01 of the target, exclusive. For 4:3 the target is
            // 0.75, so 640x480 (0.75) passes and 1280x720 (0.5625) does not.
            if (nRatio < cRatio + threshold && nRatio > cRatio - threshold) {
                Log.v("correct_aspect_size", Integer.toString(size.height) + " " + Integer.toString(size.width) + " ratio:" + nRatio);
                correct_pAS.add(size);
            }
        }
        return correct_pAS;
    }

    //allows 720p sizes only, used as a fallback when no other size was found
    public static List<Camera.Size> getPreview720pSizes(int winWidth, int winHeight, Camera camera, int screenWidth, int screenHeight) {

        // The first two arguments form the ratio, for example 16 and 9, while screenWidth and
        // screenHeight carry the real screen size.
        double cRatio = winHeight / (double)winWidth;
        double threshold = 0.01;

        List<Camera.Size> correct_pAS = new ArrayList<>();
        Camera.Parameters params = camera.getParameters();

        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            double nRatio = size.height / (double) size.width;
            // Besides the ratio, the width must be 1277–1283, the height 717–723, and the screen
            // height above 718.
            if (nRatio < cRatio + threshold && nRatio > cRatio - threshold
                    && Math.abs(size.height - 720) <= 3
                    && Math.abs(size.width - 1280) <= 3
                    && screenHeight > 718 && size.width  > 718) {
                correct_pAS.add(size);
            }
        }
        return correct_pAS;
    }

    /**
     * False for a null camera, for a null current flash mode, or for a supported-mode list that is
     * null, empty, or holds only "off".
     */
    public static Boolean hasFlash(Camera camera) {

        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();

        if (parameters.getFlashMode() == null) {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // The && binds tighter than ||, so the single-entry check applies only when the list holds
        // exactly one mode.
        if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }

        return true;
    }

    /**
     * Torch mode keeps the light on continuously. The parameters are read, changed and written
     * back, so other settings stay as they were; the call does nothing without flash.
     */
    public static void turnFlashOn(Camera camera) {

        if (hasFlash(camera)) {

            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
        }
    }

    /**
     * Mirrors turnFlashOn, writing the "off" mode back to the camera; it does nothing when
     * hasFlash is false.
     */
    public static void turnFlashOff(Camera camera) {

        if (hasFlash(camera)) {

            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
        }
    }

    /**
     * Returns a free DCIM/Camera path with a seconds-resolution timestamp. The file itself is not
     * created. The method returns null if storage is not mounted, in which case a toast is shown,
     * or if the folder cannot be made.
     */
    public static File createImageFile(Context context) {

        File outputFile = null;

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HHmm_ss");
            String start_time = "stream" + s.format(Calendar.getInstance().getTime());
            Log.v("save", start_time);

            File imageCollectionDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

            //Check if folder is available to save to, if not, make folder
            if (!imageCollectionDir.exists() && !imageCollectionDir.mkdirs()) {
                Log.d("Stream", "failed to create directory");
            }
            else {

                boolean fileRepeatCleared = false;
                String appendment = "";
                int i = 1;

                outputFile = new File(imageCollectionDir.getPath() + File.separator + start_time + appendment + ".jpeg");

                // Probes streamTIMESTAMP.jpeg, then streamTIMESTAMP_1.jpeg, _2 and so on, stopping
                // at the first name that does not exist.
                while (! fileRepeatCleared) {

                    if (outputFile.exists()) {
                        fileRepeatCleared = false;
                        appendment = "_" + Integer.toString(i);
                        outputFile = new File(imageCollectionDir.getPath() + File.separator + start_time + appendment + ".jpeg");
                        ++i;
                    }
                    else {
                        fileRepeatCleared = true;
                    }
                }
            }
        }
        else {
            Toast.makeText(context, "No external storage available!", Toast.LENGTH_LONG).show();
        }
        return outputFile;
    }

    /**
     * Directories are summed recursively over their entries, while a plain file returns its own
     * length in bytes.
     */
    public static long getTotalSize(File directory) {
        long size = 0;
        if (directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                size += getTotalSize(file);
            }
        } else {
            size = directory.length();
        }
        return size;
    }

    /**
     * Age-based cleanup of the stream_temp folder that createFilesCollection and MuxTask use for
     * intermediate files.
     */
    public static void clearOldTempFiles(Context context) {

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File tempDir = new File(context.getExternalFilesDir(null), "stream_temp");

            if (tempDir.exists()) {

                for (File tempFile : tempDir.listFiles()) {
                    // Deletes top-level entries last modified at or before ten minutes (600,000
                    // ms) ago; newer ones are left for in-progress work.
                    if (tempFile.lastModified() <= System.currentTimeMillis() - ( 10 * 60 * 1000) ) {
                        tempFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes every top-level entry in stream_temp_save regardless of age, and does nothing when
     * storage is not mounted.
     */
    public static void clearTempSaveDir(Context context) {

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File tempDir = new File(context.getExternalFilesDir(null), "stream_temp_save");

            if (tempDir.exists()) {

                for (File tempFile : tempDir.listFiles()) {
                    tempFile.delete();
                }
            }
        }
    }

    /**
     * Returns null when storage is not mounted. A missing folder is made with mkdir, which creates
     * a single level under the app's external files directory.
     */
    public static File getTempSaveDir(Context context) {

        File tempDir = null;

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            tempDir = new File(context.getExternalFilesDir(null), "stream_temp_save");

            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
        }
        return tempDir;
    }

    /**
     * Same pattern as getTempSaveDir, but for the stream_temp_reel_output folder used by
     * createVideoFile when perm is false.
     */
    public static File getReelOutputDir(Context context) {

        File tempDir = null;

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            tempDir = new File(context.getExternalFilesDir(null), "stream_temp_reel_output");

            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
        }
        return tempDir;
    }


    /**
     * Names use minute resolution, so two videos in the same minute are told apart only by the _N
     * suffix. It returns null if storage is unmounted or the DCIM folder cannot be made.
     */
    public static File createVideoFile(Context context, boolean perm) {

        File outputFile = null;

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            SimpleDateFormat s  = new SimpleDateFormat("yyyy_MM_dd_HHmm");
            String start_time_string = "stream" + s.format(Calendar.getInstance().getTime());
            Log.v("save", start_time_string);

            File dirVideoFile;

            // perm selects the public DCIM/Camera folder; otherwise the app-private reel output
            // folder is used.
            if (perm) {
                dirVideoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

                //Check if folder is available to save to, if not, make folder
                if (!dirVideoFile.exists() && !dirVideoFile.mkdirs()) {
                    Log.d("Stream", "failed to create DCIM directory");
                    // outputFile is still null here, so this returns null.
                    return outputFile;
                }
            }
            else {
                dirVideoFile = CameraUtils.getReelOutputDir(context);
            }

            boolean fileRepeatCleared = false;
            String appendment = "";
            int i = 1;

            outputFile = new File(dirVideoFile.getPath() + File.separator + start_time_string + appendment + ".mp4");

            while (! fileRepeatCleared) {

                if (outputFile.exists()) {
                    fileRepeatCleared = false;
                    appendment = "_" + Integer.toString(i);
                    outputFile = new File(dirVideoFile.getPath() + File.separator + start_time_string + appendment + ".mp4");
                    ++i;
                }
                else {
                    fileRepeatCleared = true;
                }
            }
        }
        else {
            Toast.makeText(context, "No external storage available!", Toast.LENGTH_LONG).show();
        }
        return outputFile;
    }

    /**
     * Builds one matching set of paths: Audio, Video and Temp files in stream_temp, and the final
     * .mp4 in DCIM/Camera. It returns null if storage is unmounted or either folder cannot be
     * made.
     */
    public static FilesCollection createFilesCollection(Context context) {

        FilesCollection newFiles = null;

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HHmm");
            String start_time_string = "stream" + s.format(Calendar.getInstance().getTime());
            Log.v("save", start_time_string);

            File dirVideoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

            //Temporary folder for incomplete files
            File tempDir = new File(context.getExternalFilesDir(null), "stream_temp");

            //Check if folder is available to save to, if not, make folder
            if (!dirVideoFile.exists() && !dirVideoFile.mkdirs()) {
                Log.d("Stream", "failed to create DCIM directory");
            }
            else if (!tempDir.exists() && !tempDir.mkdirs()) {
                Log.d("Stream", "failed to create stream_temp directory");
            }
            else {

                boolean fileRepeatCleared = false;
                String appendment = "";
                int i = 1;

                File audioOutput = new File(tempDir.getPath() + File.separator + start_time_string + appendment + "Audio.mp4");
                File videoOutput = new File(tempDir.getPath() + File.separator + start_time_string + appendment + "Video.mp4");
                File tempOutput = new File(tempDir.getPath() + File.separator + start_time_string + appendment + "Temp.mp4");
                File output = new File(dirVideoFile.getPath() + File.separator + start_time_string + appendment + ".mp4");

                while (!fileRepeatCleared) {

                    // The suffix advances until none of the four paths exist, so all four always
                    // share one suffix and stay paired.
                    if (audioOutput.exists() || videoOutput.exists() || tempOutput.exists() || output.exists()) {
                        fileRepeatCleared = false;
                        appendment = "_" + Integer.toString(i);
                        audioOutput = new File(tempDir.getPath() + File.separator + start_time_string + appendment + "Audio.mp4");
                        videoOutput = new File(tempDir.getPath() + File.separator + start_time_string + appendment + "Video.mp4");
                        tempOutput = new File(tempDir.getPath() + File.separator + start_time_string + appendment + "Temp.mp4");
                        output = new File(dirVideoFile.getPath() + File.separator + start_time_string + appendment + ".mp4");

                        ++i;
                    }
                    else {
                        fileRepeatCleared = true;
                    }
                }
                newFiles = new FilesCollection();
                // Argument order is audio, video, final output, then temp.
                newFiles.setFilesCollection(audioOutput, videoOutput, output, tempOutput);
            }
        }
        else {

            Toast.makeText(context, "No external storage available!", Toast.LENGTH_LONG).show();
        }
        return newFiles;
    }

    /**
     * Reads the size currently set in the camera's parameters, not one of the supported sizes.
     */
    public static Camera.Size getPreviewSize(Camera camera) {

        Camera.Parameters camParams = camera.getParameters();
        Camera.Size size = camParams.getPreviewSize();

        return size;
    }


    /**
     * Bytes per frame are width × height × bits-per-pixel / 8. For example, 640x480 in NV21 at 12
     * bits gives 460,800 bytes.
     */
    static public int getPreviewFrameSize(Camera.Parameters params) {
        int width = params.getPreviewSize().width;
        int height = params.getPreviewSize().height;
        int format = params.getPreviewFormat();
        int frameSize = width * height * ImageFormat.getBitsPerPixel(format) / 8;

        return frameSize;
    }

    /**
     * Orientations other than 90, 180 or 270, including normal and flipped ones, map to 0.
     */
    static public int exifOrientationToDegrees(int exifOrientation) {

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        return 0;
    }


    /**
     * Camera fps ranges are scaled by 1000. The method picks the range with the highest maximum
     * below 31000, that is under 31 fps.
     */
    static public int[] getFpsRange(Camera.Parameters params) {
        int deviceFPSMin = 0, deviceFPSMax = 0;

        List<int[]> fpsRange = params.getSupportedPreviewFpsRange();

        for (int[] min_max : fpsRange) {
            int min = min_max[0], max = min_max[1];
            // Using >= means a later range with an equal maximum wins. For example, from
            // [15000,30000] and [30000,30000] it returns the second.
            if (max >= deviceFPSMax && max < 31000) {
                deviceFPSMin = min;
                deviceFPSMax = max;
            }
        }

        // Returns null when no range qualifies, for example an empty list or all maxima at 31000
        // or above.
        if (deviceFPSMax != 0)
            return new int[]{deviceFPSMin, deviceFPSMax};
        else {
            return null;
        }
    }
}
