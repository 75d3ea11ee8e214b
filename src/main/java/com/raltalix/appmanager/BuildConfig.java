package com.raltalix.appmanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.raltalix.appmanager";
  public static final String BUILD_TYPE = "release";
  // Field from build type: release
  public static final boolean APP_MANAGER_USE_LOCAL_IMAGE_CACHE = false;
}
