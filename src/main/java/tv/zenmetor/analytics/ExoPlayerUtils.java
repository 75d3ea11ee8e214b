/*
 * Converts status-code enum values and integer playback states into fixed display strings, through
 * a lazily created singleton.
 */
package tv.zenmetor.analytics;

import com.google.android.exoplayer2.Player;

import tv.zenmetor.analytics.model.Metric;

class ExoPlayerUtils
{
    // Static data

    private static ExoPlayerUtils instance = null;

    // Public methods

    public static synchronized ExoPlayerUtils getInstance()
    {
        if (instance == null)
        {
            instance = new ExoPlayerUtils();
        }

        return instance;
    }

    // Constructor
    private ExoPlayerUtils()
    {
        // Void
    }

    // Public methods
    protected String convertStatusCodeEnumToString(Metric.BPStatusCode statusCode)
    {
        String statusCodeStr = null;

        // Switching on a null enum throws NullPointerException, so callers must pass a non-null
        // code.
        switch (statusCode)
        {
            case BPSessionEndsNormally:
                statusCodeStr = "BPSessionEndsNormally";
                break;
            case BPFormatNotSupportedError:
                statusCodeStr = "BPFormatNotSupportedError";
                break;
            case BPAccessRightError:
                statusCodeStr = "BPAccessRightError";
                break;
            case BPDecodingError:
                statusCodeStr = "BPDecodingError";
                break;
            case BPNetworkingError:
                statusCodeStr = "BPNetworkingError";
                break;
            case BPUnspecifiedError:
                statusCodeStr = "BPUnspecifiedError";
                break;
            // Covers any enum constant not listed above.
            default:
                statusCodeStr = "BPUndefinedError";
                break;
        }

        return statusCodeStr;
    }

    /**
     * Unknown state values map to STATE_UNKNOWN rather than failing.
     */
    public String getPlaybackStateString(int state)
    {
        String stateStr = "";
        switch (state)
        {
            case Player.STATE_BUFFERING:
                stateStr = "STATE_BUFFERING";
                break;
            case Player.STATE_ENDED:
                stateStr = "STATE_ENDED";
                break;
            case Player.STATE_IDLE:
                stateStr = "STATE_IDLE";
                break;
            case Player.STATE_READY:
                stateStr = "STATE_READY";
                break;
            default:
                stateStr = "STATE_UNKNOWN";
                break;
        }
        return stateStr;
    }
}
