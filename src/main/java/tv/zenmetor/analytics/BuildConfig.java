package tv.zenmetor.analytics;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "tv.zenmetor.analytics";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String CURRENT_SMARTLIB_VERSION = "02.06.09";
  public static final String LIBRARY_PACKAGE_NAME = "tv.zenmetor.analytics";
  public static final String CURRENT_SMARTLIB_REVISION = "2650";
}
