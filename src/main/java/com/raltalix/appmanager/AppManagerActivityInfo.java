/*
 * Wraps one installed package and, optionally, one of its activities. The constructor computes a
 * display label, a game flag, an optional category title and a version string, and getter methods
 * build android.resource URIs for icon, logo and banner images. The package info must be non-null;
 * the activity may be null, in which case the label falls back to the application and every image
 * getter returns null.
 */
package com.raltalix.appmanager;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class AppManagerActivityInfo{
    ActivityInfo    activityInfo;
    PackageManager  packageManager;
    Context         context;
    PackageInfo     packageInfo;
    String          basePath;

    String label = null;
    String category = null;
    boolean isGame;

    String   packageVersionName;

    /**
     * packageInfo is read with no null check, so a null here throws NullPointerException.
     * activityInfo may be null.
     */
    AppManagerActivityInfo(Context context, PackageManager packageManager, PackageInfo packageInfo, ActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
        this.packageInfo = packageInfo;
        this.packageManager = packageManager;
        this.context = context;
        this.isGame = false;

        if(this.activityInfo != null) {
            if(this.activityInfo.applicationInfo != null) {
                // The game flag is checked first. Only when it is clear, and only on API 26 or
                // later, does the application category decide the result.
                if((activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) != 0) {
                    this.isGame = true;
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if(this.activityInfo.applicationInfo.category == ApplicationInfo.CATEGORY_GAME) {
                        this.isGame = true;
                    }
                }
            }
            this.label = this.activityInfo.loadLabel(packageManager).toString();
        }

        // Fall back to the application label when the activity gives none
        if(this.packageInfo.applicationInfo != null) {
            // This fallback also runs when there is no activity at all, because the label is still
            // null then.
            if(this.label == null || this.label.isEmpty()) {
                this.label = this.packageInfo.applicationInfo.loadLabel(packageManager).toString();
            }

            // The category title is set only on API 26 or later and only when the category is
            // defined; otherwise it stays null.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.packageInfo.applicationInfo.category != ApplicationInfo.CATEGORY_UNDEFINED) {
                this.category = String.valueOf(ApplicationInfo.getCategoryTitle(this.context, this.packageInfo.applicationInfo.category));
            }
        }

        // The number comes from the long version code on API 28 and later, and from the int
        // versionCode before that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.packageVersionName = String.valueOf(this.packageInfo.getLongVersionCode());
        } else {
            this.packageVersionName = String.valueOf(this.packageInfo.versionCode);
        }

        if(this.packageInfo.versionName != null) {
            // Example: code 42 with name "1.2/beta_3" gives "42" plus "1.2beta_3". The next step
            // removes underscores, giving "421.2beta3".
            this.packageVersionName = this.packageVersionName + this.packageInfo.versionName.replace("/","");
        }
        this.packageVersionName = this.packageVersionName.replace("_","");
    }

    public AppManagerUtility.BitmapInfo getIconInfo() {
        AppManagerUtility.BitmapInfo bitmapInfo = null;

        if(this.activityInfo != null) {
            if(this.activityInfo.getIconResource() != 0) {
                bitmapInfo = new AppManagerUtility.BitmapInfo("android.resource://" + this.activityInfo.packageName + "/" + this.activityInfo.getIconResource(), -1, -1);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if(this.activityInfo.getLogoResource() != 0) {
                    bitmapInfo = new AppManagerUtility.BitmapInfo("android.resource://" + this.activityInfo.packageName + "/" + this.activityInfo.getLogoResource(), -1, -1);
                }
            }
        }
        return bitmapInfo;
    }

    /**
     * Returns the logo resource URI only on API 19 or later, when an activity with a nonzero logo
     * resource is present; otherwise it returns null.
     */
    public AppManagerUtility.BitmapInfo getLogoInfo() {
        AppManagerUtility.BitmapInfo bitmapInfo = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(this.activityInfo != null && this.activityInfo.getLogoResource() != 0) {
                bitmapInfo = new AppManagerUtility.BitmapInfo("android.resource://" + this.activityInfo.packageName + "/" + this.activityInfo.getLogoResource(), -1, -1);
            }
        }

        return bitmapInfo;
    }

    /**
     * On API 20 or later the banner resource is preferred and the logo is used next. It returns
     * null with no activity, on older APIs, or when both resources are 0.
     */
    public AppManagerUtility.BitmapInfo getBannerInfo() {
        AppManagerUtility.BitmapInfo bitmapInfo = null;

        if(this.activityInfo != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if(this.activityInfo.getBannerResource() != 0) {
                bitmapInfo = new AppManagerUtility.BitmapInfo("android.resource://" + this.activityInfo.packageName + "/" + this.activityInfo.getBannerResource(), -1, -1);
            } else if(this.activityInfo.getLogoResource() != 0) {
                bitmapInfo = new AppManagerUtility.BitmapInfo("android.resource://" + this.activityInfo.packageName + "/" + this.activityInfo.getLogoResource(), -1, -1);
            }
        }
        return bitmapInfo;
    }
}
