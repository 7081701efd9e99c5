package com.belletro.apps.unobreakingnewsds.helps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

/**
 * Wraps calls whose platform method differs by API level, along with permission helpers.
 */
public class ApiLevelHelper {
    /** Constants for Permission Requests */
    public static final int RECORD_PERMISSION_REQUEST_CODE = 1;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;

    /**
     * Private constructor to prevent instances of this class.
     */
    private ApiLevelHelper() { }

    /**
     * Reports whether the current Android version is at least the one described by a particular API
     * Level integer.
     */
    public static boolean isAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * Reports whether the current Android version is lower than the one described by a particular API
     * Level integer.
     */
    public static boolean isLowerThan(int apiLevel) {
        return Build.VERSION.SDK_INT < apiLevel;
    }

    public static void setImageDrawable(Context c, ImageView imageView, int drawable) {
        if (ApiLevelHelper.isAtLeast(21)) {
            // The theme-taking getDrawable exists from API 21. Null means no theme is applied.
            imageView.setImageDrawable(c.getResources().getDrawable(drawable, null));
        } else {
            imageView.setImageDrawable(c.getResources().getDrawable(drawable));
        }
    }

    public static void setBackgroundBitmap(Context c, View v, Bitmap b) {
        // Null view or bitmap makes this a no-op. The other setters here do not check for null.
        if (v != null && b != null) {
            if (isAtLeast(16)) {
                v.setBackground(new BitmapDrawable(c.getResources(), b));
            } else {
                v.setBackgroundDrawable(new BitmapDrawable(c.getResources(), b));
            }
        }
    }

    public static void setBackgroundDrawable(Context c, View v, Drawable d) {
        // setBackground exists from API 16. Older levels use the deprecated setBackgroundDrawable.
        if (isAtLeast(16)) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }
    }
    public static void setBackgroundDrawable(Context c, View v, int drawable) {
        if (isAtLeast(21)) {
            v.setBackground(c.getResources().getDrawable(drawable, null));
        } else {
            v.setBackgroundDrawable(c.getResources().getDrawable(drawable));
        }
    }

    /**
     * Simple method to return a color, using the deprecated call on older API levels.
     * @param c Context
     * @param color Color to be used
     * @return Deprecated or new method for getting the color
     */
    @SuppressWarnings("deprecation")
    public static int getColor(Context c, @ColorRes int color) {
        // The theme-taking getColor exists from API 23.
        return isAtLeast(23) ? c.getResources().getColor(color, null) : c.getResources().getColor(color);
    }


    /**
     * Checks whether the camera permission has been granted.
     * @return boolean for if permission check was successful
     */
    public static boolean checkPermissionForCamera(Activity activity) {
        // Check Camera Permission
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        // Only checks the permission and never requests it. Anything other than PERMISSION_GRANTED
        // gives false.
        return result == PackageManager.PERMISSION_GRANTED;
    }
}
