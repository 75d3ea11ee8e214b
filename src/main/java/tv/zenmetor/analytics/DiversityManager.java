/*
 * Singleton around the native Diversity library, which starts that library and sends matching
 * stream URLs to the local port it returns. init creates the Diversity object and starts it with
 * options built from the static logLevel, nbConnection and rcvTimeoutMs, then stores the returned
 * port. Every other method treats a positive port as "active". rewriteUrl, getStats and
 * getJobStats use the library only after init has succeeded, and release stops it and resets port,
 * so init can run again.
 */
package tv.zenmetor.analytics;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import tv.zenmetor.Diversity;

public class DiversityManager {
    public static final String LOGCAT_TAG = "BpkMultipathAndroid";
    public static final String LOGCAT_DIVERSITY_TAG = "Multipath";

    public static final int MULTIPATH_LOG_LEVEL_PANIC = 1;

    public static final int MULTIPATH_LOG_LEVEL_FATAL = 2;

    public static final int MULTIPATH_LOG_LEVEL_ERROR = 3;

    public static final int MULTIPATH_LOG_LEVEL_WARN = 4;

    public static final int MULTIPATH_LOG_LEVEL_NOTICE = 5;

    public static final int MULTIPATH_LOG_LEVEL_INFO = 6;

    public static final int MULTIPATH_LOG_LEVEL_DEBUG = 7;

    public static final int MULTIPATH_STATS_PERIODIC = 0;

    public static final int MULTIPATH_STATS_SINCE_START = 1;

    /**
     * These settings are static and init reads them when it builds the start options, so
     * setRcvTimeoutMs only affects the next init; setLogLevel and setNbConnection also push the
     * new value into a running library.
     */
    private static int logLevel = MULTIPATH_LOG_LEVEL_ERROR;

    private static int nbConnection = 0;

    private static int rcvTimeoutMs = 2000;

    private static Diversity diversity;
    private static int port = 0;
    private static DiversityManager sharedInstance = null;
    private static String cdnHost;
    /**
     * Grows without limit by one timestamped line per saveDiversityStats call; nothing here clears
     * it.
     */
    private String  diversityStats = "";

    private DiversityManager() {
    }

    public static synchronized DiversityManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new DiversityManager();
        }
        return sharedInstance;
    }

    public String getDiversityStats() {
        return diversityStats;
    }

    public String getJobStats(String cdn, int id) {
        String stats = "";
        if (diversity != null && port > 0) {
            // An empty cdn is replaced with the host captured by the latest rewriteUrl call, if
            // there is one.
            if (cdn.equals("") && cdnHost != null) {
                cdn = cdnHost;
            }
            stats = diversity.getJobStats(cdn, id);
        }
        // When the library is inactive or returns nothing, a JSON object with zero counters and
        // the requested id is returned, so id 3 gives {"id":3,"Bytes":0,...}.
        if (stats == null || stats.equals("")) {
            stats = "{\"id\":" + id + ",\"Bytes\":0,\"DurationMs\":0,\"Bitratebps\":0,\"ResponseTimeMs\":0,\"Cdn\":[] }";
        }
        return stats;
    }

    public int getNbConnection() {
        return nbConnection;
    }

    public String getStats(String cdn, int type) {
        String stats = "";
        if (diversity != null && port > 0) {
            stats = diversity.getStats(cdn, type);
        } else if (diversity != null){
            Log.d(LOGCAT_TAG, "diversity not detected, don't get diversity stat");
        }
        return stats;
    }

    public String getVersion() {
        String version = "";
        if (diversity != null) {
            version = diversity.getVersion();
        }
        return version;
    }

    public synchronized void init() {
        // The guard checks port, not diversity, so a failed start can be retried: a non-positive
        // port makes the next call create a fresh Diversity.
        if (port <= 0) {
            diversity = new Diversity();
            String version = diversity.getVersion();

            if (version == null) {
                version = "multipath get version not working";
            }

            diversity.setNbConnection(nbConnection);

            Log.i(LOGCAT_TAG, version);
            Log.i(LOGCAT_TAG, "nbconn:" + nbConnection);
            port = diversity.startLib("--lan-if lo --log-level " + logLevel + " --blacklist_timeout_cdn 200 --rcv_timeout_cdn " + rcvTimeoutMs);

            if (port <= 0) {
                String errorLabel = "";

                switch (port) {
                case -3:
                    errorLabel = "options parsing error";
                    break;
                case -2:
                    errorLabel = "problem to launch modules";
                    break;
                case -1:
                    errorLabel = "can't get a valid port";
                    break;
                default:
                    errorLabel = port + "";
                    break;
                }

                Log.e(LOGCAT_TAG, "Init lib multipath failed, status:" + errorLabel);
            } else {
                Log.i(LOGCAT_TAG, "Init lib multipath Successfull, port:" + port);
            }
        }
    }

    public boolean isActive() {
        return diversity != null && port > 0;
    }

    public void printLogs(String url) {
    }

    public void release() {
        if (diversity != null) {
            diversity.stopLib();
            diversity = null;
            port = 0;
        }
    }

    public String rewriteUrl(String url) {
        String rewrittenUrl = url;
        if (port > 0) {
            int cdnHostStart = url.indexOf("[");
            int cdnHostStop = url.indexOf("]");
            // The text between the first "[" and the first "]" is kept as cdnHost; a "[" at index
            // 0 is not accepted.
            if (cdnHostStart > 0 && cdnHostStop > 0) cdnHost = "" + url.subSequence(cdnHostStart + 1, cdnHostStop);
            // Only URLs that carry a us parameter, either plain or with "=" encoded as %3D, are
            // redirected. The first ":18080/" is replaced with the library port, so port 5000
            // turns ":18080/" into ":5000/".
            if (url.matches("(.*)[?&]us=(.*)") || url.matches("(.*)[?&]us%3[dD](.*)")) {
                rewrittenUrl = rewrittenUrl.replaceFirst(":18080/", ":" + port + "/");
            }
        }
        return rewrittenUrl;
    }

    public void saveDiversityStats(String stats) {
        String time = new SimpleDateFormat("dd-MM HH:mm:ss").format(new Date());
        diversityStats += time + ";" + stats + "\n";
    }

    public void setLogLevel(int level) {
        logLevel = level;
        if (diversity != null) {
            diversity.setLogLevel(logLevel);
        }
    }

    public void setNbConnection(int nb) {
        nbConnection = nb;

        if (diversity != null) {
            diversity.setNbConnection(nbConnection);
        }
    }

    public void setRcvTimeoutMs(int timeout) {
        rcvTimeoutMs = timeout;
    }
}
