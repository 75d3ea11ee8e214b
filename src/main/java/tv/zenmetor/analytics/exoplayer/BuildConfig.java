package tv.zenmetor.analytics.exoplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "tv.zenmetor.analytics.exoplayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "exoplayerLatest";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String LIBRARY_PACKAGE_NAME = "tv.zenmetor.analytics.exoplayer";
  public static final String CURRENT_PLAYER_VERSION = "09";
}
