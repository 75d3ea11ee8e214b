/*
 * Gives the Cast framework its options, setting only the receiver application id. Each call builds
 * a new CastOptions object.
 */
package com.raltario.VoltMobile;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.reactnative.googlecast.GoogleCastOptionsProvider;

public class CastOptionsProvider extends GoogleCastOptionsProvider {

  @Override
  public CastOptions getCastOptions(Context context) {
    CastOptions castOptions = new CastOptions.Builder()
        .setReceiverApplicationId("YOUR_CAST_RECEIVER_APP_ID")
        .build();
    return castOptions;
  }
}
