package com.ellera;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Native module for writing logs to Android Logcat.
 */
public class NativeLogModule extends ReactContextBaseJavaModule {
    private static final String TAG = "NativeLog";
    private final ReactApplicationContext reactContext;

    public NativeLogModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Log a message to Logcat with "NativeLog" tag.
     * 
     * @param message The message to log
     */
    @ReactMethod
    public void log(String message) {
        // Logs at info level, the same level logWithTag uses.
        Log.i(TAG, message);
    }

    /**
     * Log a message to Logcat with custom tag.
     * 
     * @param tag The tag to use for the log entry
     * @param message The message to log
     */
    @ReactMethod
    public void logWithTag(String tag, String message) {
        // The tag is also repeated inside the message text, so the entry stays identifiable when a
        // viewer shows only message bodies.
        Log.i(tag, "[" + tag + "] " + message);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, so changing it breaks every caller.
        return "NativeLog";
    }
}
