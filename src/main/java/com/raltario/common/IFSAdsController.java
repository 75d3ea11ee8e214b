/*
 * Answers the native side's request for the device advertising id and its limit-ad-tracking flag.
 * On Amazon Fire devices both are read from secure system settings; elsewhere they come from the
 * Google Play services advertising id client. The results go back through the return bundle.
 */
package com.raltario.common;

import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class IFSAdsController implements IFSIController {
  static {
    IFSControllerManager.getInstance().addController(new IFSAdsController());
  }

  private static String TAG = "IFSAdsController";

  @Override
  public void init(IFSNativeActivityImpl a_activity) {}

  @Override
  public boolean runCommand(Bundle a_data, Bundle a_return) {

    String l_strCommand = a_data.getString("command");

    IFSLog.d(TAG, "command received" + l_strCommand);
    // Stays false for any command other than getAdvertisingId, telling the caller the command was
    // not handled.
    boolean l_bConsumed = false;

    if (l_strCommand.compareTo("getAdvertisingId") == 0) {
      l_bConsumed = true;
      boolean l_bIsLimitAdTrackingEnabled = false;
      String l_strAdvertisingId = "";
      boolean l_bIsAmazonFire = IFSNativeActivityImpl.getInstance().isAmazonFireOrAmazonFire2();

      if (l_bIsAmazonFire == true) {
        ContentResolver mContentResolver =
            IFSNativeActivityImpl.getInstance().getContentResolver();

        try {
          // getInt throws SettingNotFoundException when the key is absent, which also skips
          // reading the id, so both results keep their defaults "" and false.
          int limitTrackingValue = Settings.Secure.getInt(mContentResolver, "limit_ad_tracking");
          if (limitTrackingValue != 0) {
            l_bIsLimitAdTrackingEnabled = true;
          }
          l_strAdvertisingId = Settings.Secure.getString(mContentResolver, "advertising_id");
        } catch (Settings.SettingNotFoundException e) {
          IFSLog.e(TAG, "AmazonFire :: cannot retrieve AdvertisingIdInfo : ");
          e.printStackTrace();
        }
      } else {
        try {
          // Any failure here, including the library rejecting a call made on the main thread, is
          // caught and leaves the defaults in place.
          AdvertisingIdClient.Info l_adInfo =
              AdvertisingIdClient.getAdvertisingIdInfo(
                  IFSNativeActivityImpl.getInstance());

          l_bIsLimitAdTrackingEnabled = l_adInfo.isLimitAdTrackingEnabled();
          l_strAdvertisingId = l_adInfo.getId();
        } catch (Exception e) {
          IFSLog.e(TAG, "Android :: cannot retrieve AdvertisingIdInfo " + e.getMessage());
        }
      }
      // Both keys are written whenever the command matches, so after a failure the caller still
      // receives "" and false.
      a_return.putString("strResult", l_strAdvertisingId);
      a_return.putBoolean("bResult", l_bIsLimitAdTrackingEnabled);
    }
    return l_bConsumed;
  }

  @Override
  public void deinit() {}

  @Override
  public String getName() {
    return "AdsController";
  }

  @Override
  public void setCustomData(String key, Object data) {
  }
}
