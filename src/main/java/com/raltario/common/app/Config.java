/*
 * Shared string constants: topic names, the REGISTRATION_COMPLETE and PUSH_NOTIFICATION event
 * names, a shared-preferences file name with its registration-id key, message field names with a
 * default version and parameter, and module names kept in upper case.
 */
package com.raltario.common.app;

public class Config {

    public static final String TOPIC_DEVICE_ALL = "all";
    public static final String TOPIC_ROOT_DEVICE = "device";

    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
    public static final String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";

    public static final String SHARED_PREF = "PREF_FIREBASE";
    public static final String REGISTRATION_ID = "REGISTRATION_ID";

    public static final String FIELD_MODULE = "MODULE";
    public static final String FIELD_ACTION = "ACTION";
    public static final String FIELD_VERSION = "VERSION";
    public static final String FIELD_EXTRA_DATA = "EXTRA_DATA";
    public static final String DEFAULT_VERSION ="1";
    public static final String DEFAULT_PARAM ="";


    // module names, all express as a uppercase
    public static final String MODULE_DVR = "DVR";
    public static final String MODULE_NOTIFICATION = "NOTIFICATION";
    public static final String MODULE_PROXY = "PROXY";
    public static final String MODULE_VOD = "VOD";
    public static final String MODULE_EMI = "EMI";
    public static final String MODULE_GOOGLE_HOME = "GOOGLE_HOME";



}
