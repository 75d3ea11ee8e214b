/*
 * Gathers log text from three sources into one shared in-memory buffer and echoes it to Android
 * logcat, filtered by an integer level: messages with a caller-given tag, metrics messages and
 * redirector messages. Each print method hands off to a private logcat writer and to a save
 * method. The save method cuts long text and passes it to appendLog, which adds a timestamp and
 * tag. Callers obtain the one instance through getInstance; the buffer is read with getLogs and
 * emptied by resetLogs, by overflow or by releaseLoggerManager.
 */
package tv.zenmetor.logger;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoggerManager {
    public static String REDIRECTOR_CLASS_NAME = "BpkRedirectorCDNManager";
    public static String METRICS_CLASS_NAME = "BpkMetricManager";
    /**
     * Created lazily by getInstance; the static method is synchronized, so concurrent first calls
     * share one instance.
     */
    private static LoggerManager instance = null;

    /**
     * Holds every saved entry, one per line; touched only from synchronized methods.
     */
    private StringBuilder logBuffer = new StringBuilder();
    /**
     * Compared with BPLogLevel values; the default 1 lets every print method reach logcat. Any int
     * is accepted by setLogLevel.
     */
    private int logLevel = BPLogLevel.BPLogLevelVerbose.getValue();

    private Listener listener;

    private LoggerManager(){}

    public static synchronized LoggerManager getInstance() {

        if (LoggerManager.instance == null) {
            LoggerManager.instance = new LoggerManager();
        }

        return LoggerManager.instance;
    }

    public void printVerboseLogs(String tag , String message){
        logWithTag(tag, message, BPLogType.BPVerbose);
    }

    public void printDebugLogs(String tag , String message){
        logWithTag(tag, message, BPLogType.BPDebug);
    }

    public void printInfoLogs(String tag , String message){
        logWithTag(tag, message, BPLogType.BPInfo);
    }

    public void printWarnLogs(String tag , String message){
        logWithTag(tag, message, BPLogType.BPWarn);
    }

    public void printErrorLogs(String tag , String message){
        logWithTag(tag, message, BPLogType.BPError);
    }

    public void printMetricsVerboseLogs(String message){
        saveMetricsLogs(message);

        // Verbose and debug output goes to logcat only at level 1 or above, but the message is
        // saved first regardless of level.
        if(logLevel < BPLogLevel.BPLogLevelVerbose.getValue()) return;
        logMetricsLog(message, BPLogType.BPVerbose);
    }

    public void printMetricsDebugLogs(String message){
        saveMetricsLogs(message);

        if(logLevel < BPLogLevel.BPLogLevelVerbose.getValue()) return;
        logMetricsLog(message, BPLogType.BPDebug);
    }

    public void printMetricsInfoLogs(String message){
        saveMetricsLogs(message);

        // Prints at Basic (0) or Verbose (1); at None (-1), or any lower value, only the saved
        // copy remains.
        if(logLevel <= BPLogLevel.BPLogLevelNone.getValue()) return;
        logMetricsLog(message, BPLogType.BPInfo);
    }

    public void printMetricsWarnLogs(String message){
        saveMetricsLogs(message);

        if(logLevel <= BPLogLevel.BPLogLevelNone.getValue()) return;
        logMetricsLog(message, BPLogType.BPWarn);
    }

    public void printMetricsErrorLogs(String message){
        saveMetricsLogs(message);

        if(logLevel <= BPLogLevel.BPLogLevelNone.getValue()) return;
        logMetricsLog(message, BPLogType.BPError);
    }

    /**
     * Messages under 1000 characters are kept whole; longer ones keep the first 1000 plus "...",
     * so a 1500-character message is stored as 1003 characters. A null message throws
     * NullPointerException.
     */
    public void saveClassLogs(String log , String tag){
        StringBuilder logs = new StringBuilder();

        if ( log.length() < 1000 ) {
            logs.append(log);
        } else {
            String sub = log.substring(0, 1000) + "...";
            logs.append(sub);
        }

        appendLog(logs.toString() , tag);
    }

    /**
     * Same truncation as saveClassLogs, always filed under the metrics tag whatever the log level.
     */
    public void saveMetricsLogs(String log ){
        StringBuilder logs = new StringBuilder();

        if ( log.length() < 1000 ) {
            logs.append(log);
        } else {
            String sub = log.substring(0, 1000) + "...";
            logs.append(sub);
        }

        appendLog(logs.toString() , METRICS_CLASS_NAME);
    }

    public void printRedirectorVerboseLogs(String message){
        saveRedirectorLogs(message);

        if(logLevel < BPLogLevel.BPLogLevelVerbose.getValue()) return;
        logRedirectorLog(message, BPLogType.BPVerbose);
    }

    public void printRedirectorDebugLogs(String message){
        saveRedirectorLogs(message);

        if(logLevel < BPLogLevel.BPLogLevelVerbose.getValue()) return;
        logRedirectorLog(message, BPLogType.BPDebug);
    }

    public void printRedirectorInfoLogs(String message){
        saveRedirectorLogs(message);

        if(logLevel <= BPLogLevel.BPLogLevelNone.getValue()) return;
        logRedirectorLog(message, BPLogType.BPInfo);
    }

    public void printRedirectorWarnLogs(String message){
        saveRedirectorLogs(message);

        if(logLevel <= BPLogLevel.BPLogLevelNone.getValue()) return;
        logRedirectorLog(message, BPLogType.BPWarn);
    }

    public void printRedirectorErrorLogs(String message){
        saveRedirectorLogs(message);

        if(logLevel <= BPLogLevel.BPLogLevelNone.getValue()) return;
        logRedirectorLog(message, BPLogType.BPError);
    }

    /**
     * Same truncation, filed under the redirector tag and called before any level check.
     */
    protected void saveRedirectorLogs(String log ){
        StringBuilder logs = new StringBuilder();

        if ( log.length() < 1000 ) {
            logs.append(log);
        } else {
            String sub = log.substring(0, 1000) + "...";
            logs.append(sub);
        }

        appendLog(logs.toString() , REDIRECTOR_CLASS_NAME);
    }

    /**
     * An entry looks like "05-03 14:07:09 : [tag] : text" plus a newline; the pattern holds no
     * year.
     */
    private synchronized void appendLog(String log , String tag) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM HH:mm:ss", Locale.FRANCE);

        String result = sdf.format(new Date()) + " : " + "[" + tag + "]" + " : " + log + '\n';

        // The size check runs before appending, so the buffer may end up past 40000 characters by
        // one entry. The next call then clears everything, not just the oldest lines.
        if (this.logBuffer.length() > 40000) {
            resetLogs();
        }
        this.logBuffer.append(result);
    }

    public synchronized String getLogs(){
        return logBuffer.toString();
    }

    public synchronized void resetLogs(){
        this.logBuffer.setLength(0);
    }

    /**
     * With no listener set, the method returns at once and the buffer is kept.
     */
    public synchronized void releaseLoggerManager(){
        if (listener == null) return;

        try {
            // The reflective lookup only gates the callback; if it throws NoSuchMethodException,
            // the trace is printed and the buffer is still cleared below.
            if (listener.getClass().getMethod("onSessionFinishedWithLogs", String.class) != null) {
                listener.onSessionFinishedWithLogs(logBuffer.toString());
            }
        } catch (NoSuchMethodException exception){
            exception.printStackTrace();
        }

        resetLogs();
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setLoggerManagerListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Tagged messages are dropped completely below Verbose. They are not logged or saved, unlike
     * metrics and redirector messages, which are saved at every level.
     */
    private void logWithTag (String tag , String message , BPLogType type){
        if(logLevel < BPLogLevel.BPLogLevelVerbose.getValue()) return;

        switch (type) {
            case BPVerbose:
                Log.v(tag, message +"\n");
                break;
            case BPDebug:
                Log.d(tag, message +'\n');
                break;
            case BPInfo:
                Log.i(tag, message +'\n');
                break;
            case BPWarn:
                Log.w(tag, message +'\n');
                break;
            case BPError:
                Log.e(tag, message +'\n');
                break;
        }

        // Runs after the logcat call, so the stored copy gets the timestamp and tag but not the
        // trailing newline added for logcat.
        saveClassLogs(message, tag);
    }

    /**
     * Called only after the caller has saved the message and checked the level, so it just maps
     * the type to the matching logcat priority under the metrics tag.
     */
    private void logMetricsLog (String message , BPLogType type){
        switch (type) {
            case BPVerbose:
                Log.v(METRICS_CLASS_NAME, message +"\n");
                break;
            case BPDebug:
                Log.d(METRICS_CLASS_NAME, message +'\n');
                break;
            case BPInfo:
                Log.i(METRICS_CLASS_NAME, message +'\n');
                break;
            case BPWarn:
                Log.w(METRICS_CLASS_NAME, message +'\n');
                break;
            case BPError:
                Log.e(METRICS_CLASS_NAME, message +'\n');
                break;
        }
    }

    /**
     * Mirror of logMetricsLog for the redirector tag.
     */
    private void logRedirectorLog (String message , BPLogType type){
        switch (type) {
            case BPVerbose:
                Log.v(REDIRECTOR_CLASS_NAME, message +"\n");
                break;
            case BPDebug:
                Log.d(REDIRECTOR_CLASS_NAME, message +'\n');
                break;
            case BPInfo:
                Log.i(REDIRECTOR_CLASS_NAME, message +'\n');
                break;
            case BPWarn:
                Log.w(REDIRECTOR_CLASS_NAME, message +'\n');
                break;
            case BPError:
                Log.e(REDIRECTOR_CLASS_NAME, message +'\n');
                break;
        }
    }

    /**
     * The numbers decrease as output shrinks, so the checks above use less-than comparisons
     * against 1 and -1.
     */
    public enum BPLogLevel {
        BPLogLevelVerbose (1),
        BPLogLevelBasic (0),
        BPLogLevelNone (-1);

        private int value;

        private BPLogLevel(int value) {
            this.value = value;
        }

        /**
         * Returns the number as decimal text, for example "-1" for None.
         */
        public String getStringValue () {
            return value + "";
        }

        public int getValue () {
            return value;
        }
    }

    /**
     * The shown code switches on these constants directly and never reads their numbers.
     */
    public enum BPLogType {
        BPVerbose (0) , BPDebug (1) , BPInfo (2) , BPWarn (3) , BPError (4);

        private int value;

        private BPLogType(int value) {
            this.value = value;
        }

        public String getStringValue () {
            return value + "";
        }

        public int getValue () {
            return value;
        }
    }

    /**
     * Receives the whole buffer once per releaseLoggerManager call, just before the buffer is
     * cleared.
     */
    public interface Listener {
        public void onSessionFinishedWithLogs(String logs);
    }
}
