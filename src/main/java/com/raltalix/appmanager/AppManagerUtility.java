/*
 * Static helpers shared by the module. They cover launch-intent lookup that prefers the leanback
 * launcher on TVs, a TV check based on the UI mode, last-launch times kept in a private
 * SharedPreferences file, and turning drawables into bitmaps that are saved as PNG files or
 * encoded as Base64 text. saveIconToFile ties the image helpers together: it reuses an existing
 * file through getBitmapInfoFromFile, or renders the drawable with drawableToBitmap and writes it
 * with saveBitmapToFile. Either way it returns a BitmapInfo with the path and size.
 */
package com.raltalix.appmanager;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

@SuppressWarnings("JavadocReference")
public class AppManagerUtility {

    private static final String TAG = "AppManagerUtility";

    /**
     * Name of the preferences file holding last-launch times keyed as packageName/activityName;
     * AppManagerPackageInfo reads the same file with the same key format.
     */
    public static final String sharedSettingPreference = "AppManagerLastLaunchDate";
    public static final String sharedSettingPreferenceKeyFirstLaunch = "bIsFirstLaunch";

    /**
     * Path and pixel size of a saved image; AppManagerPackageInfo sends height and width only when
     * both are positive.
     */
    public static class BitmapInfo {
        String path;
        int height;
        int width;

        BitmapInfo(String path, int height, int width) {
            this.path = path;
            this.height = height;
            this.width = width;
        }

        String getPath() {
            return this.path;
        }

        int getHeight() {
            return this.height;
        }

        int getWidth() {
            return this.width;
        }
    }

   public static Intent getIntentForPackage(final Context context, final String packageName) {
        // On a TV the leanback launch intent is used; either call returns null when the package
        // has no matching launcher activity.
        if (AppManagerUtility.isRunningOnTV(context)) {
            return context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        } else {
            return context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
    }


    public static void DisplayThread() {
        Log.d(TAG, "Running in thread:" + Thread.currentThread().getName());
    }

    public static void saveAppStartTime(Context context, String packageName, String ActivityName, long time) {
        SharedPreferences settings = context.getSharedPreferences(sharedSettingPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Saving again for the same pair overwrites the time; apply updates the in-memory values
        // at once and writes to disk later.
        editor.putLong(packageName + "/" + ActivityName, time);
        editor.apply();
    }

    public static String convert(Drawable drawable) {
        try {
            // Any failure, including a null bitmap from a null drawable, returns an empty string.
            return convert(drawableToBitmap(drawable));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isRunningOnTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UI mode service counts as not a TV.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static BitmapInfo saveIconToFile(String path, String filename, Drawable drawable) {

        // reuse the file if it already exists instead of converting the drawable
        File fileObj = new File(path, filename);
        String fullPathFile = path + "/" + filename;
        // An existing file is reused and only decoded to read its size, so a different drawable
        // under the same filename keeps the old image.
        if (!fileObj.exists()) {
            try {
                Bitmap bmp = drawableToBitmap(drawable);
                // Returns null if the drawable gives no bitmap, the write fails or an exception is
                // thrown.
                if (bmp != null && saveBitmapToFile(new File(path), filename, bmp, Bitmap.CompressFormat.PNG)) {
                    return new BitmapInfo(fullPathFile, bmp.getHeight(), bmp.getWidth());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return AppManagerUtility.getBitmapInfoFromFile(fullPathFile);
        }
        return null;
    }

    public static String convert(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT inserts line
        // breaks into the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    public static boolean isAmazonFire(Context context) {
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    static boolean saveBitmapToFile(File dir, String fileName, Bitmap bm, Bitmap.CompressFormat format) {
        if (bm == null) return false;

        File imageFile = new File(dir, fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);

            // compress returns false when the bitmap cannot be written in the given format; the
            // stream is closed before the delete below.
            boolean compressed = bm.compress(format, 100, fos);

            fos.close();

            // a failed compression leaves no file for later calls to reuse
            if (!compressed) imageFile.delete();
            return compressed;
        } catch (IOException e) {
            Log.e("app", Objects.requireNonNull(e.getMessage()));
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return false;
        }
    }

    static BitmapInfo getBitmapInfoFromFile(String filePathName) {

        // decodeFile returns null for a missing or undecodable file, and this method then returns
        // null as well.
        final Bitmap img = BitmapFactory.decodeFile(filePathName);

        if (img != null) {
            return new BitmapInfo(filePathName, img.getHeight(), img.getWidth());
        }
        return null;
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        // A BitmapDrawable's own bitmap is returned as is, without drawing into a new bitmap.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        if (drawable == null) {
            return null;
        } // Single color bitmap will be created of 1x1 pixel
        else if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Drawables with no intrinsic size, such as a ColorDrawable reporting -1, are drawn
            // into a 1x1 bitmap, which gives a single pixel of their color.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds to the canvas size before it draws.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
