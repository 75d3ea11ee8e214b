/*
 * Polls the attached player's position every 200 ms on the main thread and reports each sample,
 * and any detected seek, to a single listener. init stores the player and listener, records the
 * starting expected position and runs the first poll at once on the calling thread. Each later
 * poll reposts itself through the main-looper Handler until destroy removes the pending callback
 * and clears player and listener. A seek is reported when the sampled position is more than 400 ms
 * away from the expected position, which is the previous sample plus 200 ms.
 */
package tv.zenmetor.analytics;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;

import tv.zenmetor.logger.LoggerManager;

class ExoPlayerStateManager
{
    // Static data
    private static ExoPlayerStateManager instance = null;

    // Private data
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private ExoPlayer player;
    private long expectedPosition;
    private long lastPollTime;
    private Timeline.Period period;
    private IListener listener;
    private Runnable pollRunnable;

    // Constructor
    private ExoPlayerStateManager()
    {
        // Void
    }

    // Public methods
    public static synchronized ExoPlayerStateManager getInstance()
    {
        if (instance == null)
        {
            instance = new ExoPlayerStateManager();
        }

        return instance;
    }

    /**
     * Locks on the same monitor as pollPlayerPosition, so a running poll never sees player or
     * listener half cleared. Later polls then return early.
     */
    protected void destroy()
    {
        LoggerManager.getInstance().printMetricsDebugLogs("Destroying player state manager");
        synchronized (this)
        {
            mainHandler.removeCallbacks(pollRunnable);
            pollRunnable = null;
            player = null;
            listener = null;
        }
    }

    /**
     * Moves the expected position forward by the real time elapsed minus one poll interval before
     * sampling. For example, 10200 expected with 120 ms since the last poll gives 10120.
     */
    public void forcePollPlayerPosition()
    {
        long timeSinceLastPoll = System.currentTimeMillis() - lastPollTime;
        expectedPosition = expectedPosition + timeSinceLastPoll - 200L;
        this.pollPlayerPosition();
    }

    /**
     * The first poll runs synchronously here and sets lastPollTime; later polls run from the main
     * looper.
     */
    protected void init(ExoPlayer player, IListener listener)
    {
        this.player = player;
        this.period = new Timeline.Period();
        this.expectedPosition = getAdjustedPosition();
        this.lastPollTime = 0;
        this.listener = listener;
        pollRunnable = () -> {
            scheduleNextPoll();
        };
        pollRunnable.run();
    }

    // Private methods

    private long getAdjustedPosition()
    {
        long position = player.getCurrentPosition();

        if (player.isCurrentWindowDynamic()) {
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                long positionOffsetMs =
                        timeline
                                .getPeriod(/* periodIndex= */ player.getCurrentPeriodIndex(), period)
                                .getPositionInWindowMs();

                position -= positionOffsetMs;
            }
        }

        return position;
    }

    private void scheduleNextPoll()
    {
        this.pollPlayerPosition();
        // The runnable reposts itself, which keeps polling going until destroy removes it.
        mainHandler.postDelayed(pollRunnable, 200L);
    }

    private void pollPlayerPosition()
    {
        synchronized (this) {
            if (player == null) {
                // Do nothing
                return;
            }

            // Check for seek
            this.checkForSeek();
        }

        lastPollTime = System.currentTimeMillis();
    }

    private void checkForSeek()
    {
        if(player != null && listener != null)
        {
            long currentPositionMs = getAdjustedPosition();

            if(listener != null)
            {
                listener.onUpdatePlayerPosition(player, currentPositionMs);
            }

            // Tolerance of ±400 ms around the expected position. For example, expecting 10200 and
            // reading 10700 exceeds 10600, so a forward jump from 10200 to 10700 is reported.
            long thresholdMin = expectedPosition - 400L;
            long thresholdMax = expectedPosition + 400L;
            if(currentPositionMs < thresholdMin || currentPositionMs > thresholdMax)
            {
                if(listener != null)
                {
                    listener.onSeek(player, expectedPosition, currentPositionMs);
                }

                if(currentPositionMs < thresholdMin)
                {
                    // Backward seek
                    LoggerManager.getInstance().printMetricsDebugLogs("backward seek...beginning : " + this.expectedPosition + "....end : " + currentPositionMs);
                }
                else if(currentPositionMs > thresholdMax)
                {
                    // Forward seek
                    LoggerManager.getInstance().printMetricsDebugLogs("forward seek...beginning : " + this.expectedPosition + "....end : " + currentPositionMs);
                }
            }

            // Expected position at the next poll
            expectedPosition = getAdjustedPosition() + 200L;
        }
    }

    /**
     * Callbacks the poller and its owner use; the metrics manager implements all four.
     */
    public interface IListener
    {
        void onInit(ExoPlayer player);
        void onStateChange(ExoPlayer player, int state, int reason);
        void onUpdatePlayerPosition(ExoPlayer player, long currentPositionMs);
        void onSeek(ExoPlayer exoplayer, long beforePositionMs, long afterPositionMs);
    }
}
