package com.raltario.VoltMobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "il.co.orange.mytv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "delivery";
  public static final int VERSION_CODE = 115445001;
  public static final String VERSION_NAME = "3.154.45";
}
