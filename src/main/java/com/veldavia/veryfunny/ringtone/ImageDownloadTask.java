/*
 * Loads an image into an ImageView off the UI thread. doInBackground first looks for a cached file
 * named after the last path segment of the address, in the "images" directory given by
 * RingtoneUtils.getExternalFilesDir. Without one, and only when the network is available and the
 * address begins with "http", it downloads and decodes the image and writes it to that file.
 * onPostExecute then sets whatever bitmap resulted, null included, on the view; the static helpers
 * do the file decoding and encoding for that cache.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private Context context;

    private static String TAG = "DownloadImageTask";
    private ImageView imageView;

    public ImageDownloadTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    /**
     * Decodes at full size (sample size 1); any exception is logged and yields null.
     */
    public static Bitmap decodeBitmapFile(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap Error", e);
            return null;
        }
    }

    /**
     * Encodes at quality 100 and uses JPEG when no format is given; a null bitmap or an exception
     * gives false, and the stream is left for the caller to close.
     */
    public static boolean compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, FileOutputStream out) {
        if (bitmap == null) {
            return false;
        }
        if (format == null) {
            format = Bitmap.CompressFormat.JPEG;
        }
        try {
            return bitmap.compress(format, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap Error", e);
            return false;
        }
    }

    /**
     * The stream replaces any earlier file content and is closed when done; a file that cannot be
     * opened gives false.
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String filename) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(filename)) {
            return compressBitmap(bitmap, format, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap Error", e);
            return false;
        }
    }

    @Override
    protected Bitmap doInBackground(String... args) {
        String image = args[0];
        Bitmap bitmap = null;
        try {

            // The cache name is the text after the last slash, so ".../img/cat.png" gives
            // "cat.png"; with no slash the whole string is used.
            String filename = image.substring(image.lastIndexOf("/") + 1);
            File imageFile = getImageFile(context, filename);
            if (imageFile.exists()) {
                bitmap = decodeBitmapFile(imageFile.getPath());
            } else {
                // Position 0 means the address starts with "http", which also admits "https";
                // offline or with any other start, the result stays null.
                if (NetworkUtils.isNetworkAvailable(context) && image.indexOf("http") == 0) {
                    try (InputStream in = new URL(image).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

                    // Any ".png" after the first character selects PNG and marks the bitmap as
                    // having alpha; everything else is saved as JPEG.
                    if (image.indexOf(".png") > 0) {
                        format = Bitmap.CompressFormat.PNG;
                        bitmap.setHasAlpha(true);
                    }
                    imageFile.createNewFile();
                    // A bitmap that failed to decode or to compress leaves no cache file behind.
                    if (!saveBitmap(bitmap,format, imageFile.getPath())) imageFile.delete();
                }
            }
        } catch (Exception e) {
            // The exception is logged and whatever bitmap was set before it is still returned.
            Log.e("Error 1", e.getMessage(), e);
        }
        return bitmap;
    }

    public File getImageFile(Context context, String name) {
        return new File(RingtoneUtils.getExternalFilesDir(context, "images", this.context.getPackageName()), name);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread; a null result clears the image.
        imageView.setImageBitmap(result);
    }
}
