package com.raltario.common;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "example.partner.tvapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "custoPartner";
  public static final int VERSION_CODE = 23418900;
  public static final String VERSION_NAME = "2.34.18";
  public static final String TAG = "SmartUIPhone";
  public static final String DATE = "";
  public static final boolean IFS_ANDROID_APP_SYSTEM = false;
  public static final boolean IFS_PACKAGING_ENABLE_UITHREAD_WATCHDOG = false;
  public static final int ENABLE_GDB_FLAG = 0;
  public static final boolean IFS_DEBUG = false;
  public static final String PACKAGE_NAME = "example.partner.tvapp";
  public static final boolean DISPLAY_DEVICE_STATUS_BAR = true;
  public static final String SEARCH_CHANNEL_AUTHORITY = "example.partner.tvapp.channel.IFSSearchChannel";
  public static final String SEARCH_EPG_AUTHORITY = "example.partner.tvapp.epg.IFSSearchEpg";
  public static final String SEARCH_VOD_AUTHORITY = "example.partner.tvapp.vod.IFSSearchVod";
  public static final boolean SEARCH_EPISODES = true;
  public static final boolean SETTINGS_ENABLED = false;
  public static final boolean START_UI_ON_BOOT = false;

  public static final boolean OVERRIDE_RESOURCES = true;
  public static final boolean EXTERNAL_RESOURCES = false;
  public static final boolean USE_FIREBASE_PUSH_NOTIFICATIONS = true;
  public static final boolean USE_APP_WINDOW = true;
  public static final boolean USE_CONTENT_LAUNCHER = false;
  public static final boolean USE_STB_FEATURE = false;
  public static final boolean USE_LG_MIDDLEWARE = false;
  public static final boolean USE_TESTFAIRY = true;

  public static final boolean USE_EXOPLAYER = false;
  public static final boolean VLC_PLAYBACK_MUTE_WITH_RESIZE = true;
  public static final boolean USE_PUNCHHOLE = false;
  public static final boolean USE_EMBED_WEB_VIEW = false;
  public static final boolean USE_TUNNELING = false;
  public static final boolean USE_EXOPLAYER2 = true;
  public static final boolean USE_VLC = false;
  public static final boolean USE_TIF = false;
  public static final boolean USE_COMSCORE = false;
  public static final boolean USE_NIELSEN = false;
  public static final boolean USE_ZENMETOR_ANALYTIC = true;
  public static final boolean USE_ZENMETOR_ANALYTIC_ADS = false;
  public static final boolean USE_SELF_RECOVERY = false;
  public static final boolean USE_VISUALON = false;
  public static final boolean USE_JAMP = false;
  public static final boolean USE_TCSK = false;

  public static final boolean USE_ADOBE = false;
  public static final String PUSH_NOTIFICATIONS_DEFAULT_TOPICS = "";
  public static final String PUSH_NOTIFICATIONS_DEVICE = "phone";
  public static final String PUSH_NOTIFICATIONS_OS = "android";
  public static final boolean USE_ADS = true;
  public static final boolean USE_LOCATION = false;
  public static final boolean USE_SMARTUI_LEANBACK_CUSTOMIZER = false;
  public static final int DEPS_INCLUDED = 1;

  public static final String[] LIBS = new String[] {
    "c++_shared",
        "Qt5Core",
        "Qt5Gui",
        "Qt5Sql",
        "Qt5Network",
        "Qt5Concurrent",
        "Qt5Xml",
        "IFSToolbox",
        "IFSTrackingManager",
        "IFSDataLib",
        "IFSData",
        "IFSDataRecommendation",
        "IFSDataRelatedContent",
        "IFSAuthentication",
        "IFSBackendServiceClientManager",
        "IFSBackendServiceClientInterface",
        "IFSAccountManager",
        "IFSDataLiveTv",
        "IFSDataVOD",
        "IFSDataPVR",
        "IFSParentalControl",
        "IFSMediaBase",
        "IFSGUI",
        "IFSAppPlugin",
        "SmartMW",
        "SmartUIPhone",
        "qtforandroid"
  };
}
