/*
 * Bridges an ExoPlayer instance to the shared metrics base class by turning player and
 * media-source callbacks into session events such as startup, pause, resume, buffering start and
 * end, layer change, jump and stop. initPlayer registers this object as the player's event
 * listener, and on a SimpleExoPlayer also as a metadata output. The first READY callback starts
 * ExoPlayerStateManager polling, and that poller reports seeks back through onSeek.
 * updatePlaybackState compares a tracked pair (playbackState, playWhenReady) with the live player
 * values to decide which transition happened. Load callbacks are forwarded to the object given to
 * initPlayerListener whenever it implements MediaSourceEventListener.
 */
package tv.zenmetor.analytics;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;

import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.logger.LoggerManager;

/**
 * One process-wide instance serves as player listener, media source listener and poller listener
 * at once, so every callback reads and changes the same fields.
 */
public class ExoPlayerMetricsManager extends MetricsManagerCmn implements Player.EventListener, MediaSourceEventListener, ExoPlayerStateManager.IListener
{
    // Static data

    private static ExoPlayerMetricsManager instance = null;



    /**
     * Loading the class is enough to build the singleton and call the inherited useMetricManager
     * on it, before any caller reaches getInstance.
     */
    static
    {
        ExoPlayerMetricsManager.getInstance().useMetricManager();
    }

    /**
     * Lazy creation is synchronized, although the static block has normally created the instance
     * already.
     */
    public static synchronized ExoPlayerMetricsManager getInstance()
    {
        if (instance == null)
        {
            instance = new ExoPlayerMetricsManager();
        }

        return instance;
    }

    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;

    // Private data

    private Object playerListener;

    /**
     * Tracker state as last seen by updatePlaybackState, compared against the live player values
     * on each call; reset to IDLE/false per session.
     */
    private int playbackState;
    private boolean playWhenReady;

    /**
     * Null means no player is attached: the position and duration getters then return 0, and
     * updatePlaybackState does nothing.
     */
    private ExoPlayer player;
    /**
     * Scratch object that getPeriod fills on each live-position calculation.
     */
    private Timeline.Period period = new Timeline.Period();


    /**
     * Registered only when the attached player is a SimpleExoPlayer, and removed again in
     * releasePlayer.
     */
    private ExoPlayerEventListener metadataListener;

    // Constructor
    private ExoPlayerMetricsManager()
    {
        metadataListener = new ExoPlayerEventListener();
    }

    /**
     * Returns the bitrate in kbps of the first selected track that looks like video, either
     * because its width is positive or because its MIME type starts with video/. For example, a
     * bitrate of 2500000 gives 2500. With no player, only audio selected, or an unknown bitrate
     * (Format.NO_VALUE, -1, which gives -1 / 1000 = 0 in integer division), the result is 0, and
     * callers take 0 to mean "no layer to report".
     */
    public int getCurrentLayer()
    {
        if(player != null)
        {
            for (TrackSelection selection : player.getCurrentTrackSelections().getAll())
            {
                // Renderers with no active selection leave null entries in the selection array, so
                // the null check is needed before reading the format.
                ExoTrackSelection trackSelection = (ExoTrackSelection) selection;
                if (trackSelection != null && trackSelection.getSelectedFormat() != null)
                {
                    int trackWidth = trackSelection.getSelectedFormat().width;
                    String mimetype = trackSelection.getSelectedFormat().sampleMimeType;

                    // The width test also catches video formats whose sampleMimeType is not set.
                    if(trackWidth>0 || (mimetype != null && mimetype.startsWith("video/")))
                        return (trackSelection.getSelectedFormat().bitrate / 1000);
                }
            }
        }

        return 0;
    }


    /**
     * For live (dynamic) windows, the period's offset inside the window is subtracted so the
     * position is measured from the window start. For example, 90000 ms with a 30000 ms offset
     * returns 60000.
     */
    @Override
    protected long getPlayerPosition()
    {
        if(player == null)
        {
            return 0;
        }
        else
        {
            // Position relative to the window start for dynamic content
            long position = player.getCurrentPosition();
            if (player.isCurrentWindowDynamic()) {
                Timeline timeline = player.getCurrentTimeline();
                // With an empty timeline there is no period to read, so the raw player position is
                // returned.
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
    }

    /**
     * Live content and a missing player both give 0; otherwise the player's own duration is
     * returned as it stands.
     */
    @Override
    protected long getPlayerTotalDuration()
    {
        if(player == null || player.isCurrentWindowDynamic())
        {
            return 0;//leave if live or no player is attached
        }

        return player.getDuration();
    }

    /**
     * Only ExoPlayer objects are accepted. Null throws NullPointerException and any other type
     * throws IllegalArgumentException, both before any state changes.
     */
    @Override
    public void initPlayer(Object player)
    {
        if(player == null)
            throw new NullPointerException("player must not be null");
        if(! (player instanceof ExoPlayer))
            throw new IllegalArgumentException("player object must be ExoPlayer type");

        this.player = ((ExoPlayer) player);
        this.player.addListener(this);

        if(this.player instanceof  SimpleExoPlayer)
        {
            LoggerManager.getInstance().printMetricsInfoLogs("ExoPlayer metadata output enabled");
            ((SimpleExoPlayer)this.player).addMetadataOutput((metadataListener));
            // The keepalive reads the player from its own thread, which ExoPlayer 2.9 allowed and
            // 2.14 refuses unless told not to.
            ((SimpleExoPlayer)this.player).setThrowsWhenUsingWrongThread(false);
        }
    }

    /**
     * Stored untyped; it is used only by the load callbacks, and only when it implements
     * MediaSourceEventListener.
     */
    @Override
    public void initPlayerListener(Object listener)
    {
        this.playerListener = listener;
    }

    /**
     * Resetting the tracker to IDLE/false makes the next READY callback take the startup branch of
     * updatePlaybackState.
     */
    @Override
    protected void initSessionPlayerObjects()
    {
        playWhenReady = false;
        playbackState = Player.STATE_IDLE;
    }

    @Override
    public boolean isPlayerAttached()
    {
        return player != null;
    }

    /**
     * Marks playback as running and stamps the start time in inherited fields.
     */
    @Override
    public void onInit(ExoPlayer player) {
        LoggerManager.getInstance().printMetricsDebugLogs("On player init");
        mPlayingStartDate = System.currentTimeMillis();
        mIsPlaying = true;
    }

    /**
     * The poller is stopped even when no player is attached. The listener reference is cleared
     * only when a player was attached.
     */
    @Override
    public void releasePlayer()
    {
        ExoPlayerStateManager.getInstance().destroy();
        if(player != null)
        {
            if(player instanceof SimpleExoPlayer)
            {
                ((SimpleExoPlayer)player).removeMetadataOutput(metadataListener);
            }
            player.removeListener(this);
            player = null;
            playerListener = null;
        }
    }

    /**
     * Ending a session stops position polling but leaves the player attached for the next session.
     */
    @Override
    protected void releaseSessionPlayerObjects()
    {
        ExoPlayerStateManager.getInstance().destroy();
    }


    /**
     * Reads VERSION by reflection, and keeps the literal fallback when the field cannot be read.
     */
    @Override
    protected String retrievePlayerVersion()
    {
        String exoPlayerVersion = "2.9.5";//fallback version when the library version cannot be read

        try
        {
            // Fetching default value from ExoPlayerLibraryInfo
            exoPlayerVersion = (String) (ExoPlayerLibraryInfo.class.getField("VERSION").get(ExoPlayerLibraryInfo.class));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return exoPlayerVersion;
    }

    @Override
    protected String retrievePlayerName() {
        return "ExoPlayer";
    }

    @Override
    public String getSDKVersion() {
        return "09";
    }

    // ExoPlayerStateManager.IListener implementation

    @Override
    public void onStateChange(ExoPlayer exoPlayer, int state, int reason)
    {
        // Method not used
    }

    @Override
    public void onUpdatePlayerPosition(ExoPlayer exoPlayer, long currentPositionMs)
    {
        // Method not used
    }

    /**
     * The poller's expected position and the position it observed become the from and to values of
     * the reported jump.
     */
    @Override
    public void onSeek(ExoPlayer exoplayer, long beforePositionMs, long afterPositionMs)
    {
        this.onJump(beforePositionMs, afterPositionMs);
    }


    // Player.EventListener implementation

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason)
    {
        // Method not used
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
    {
        //not used but called when different representation downloaded
    }

    @Override
    public void onLoadingChanged(boolean isLoading)
    {
        // Method not used
    }

    /**
     * Only the state value drives tracking; the playWhenReady argument is ignored and re-read from
     * the player inside updatePlaybackState.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        // BUFFERING counts only after startup, so buffering before the first READY is ignored.
        // READY always reaches updatePlaybackState, which performs startup on its first call. IDLE
        // only logs, and ENDED stops the session.
        switch (playbackState)
        {
            case Player.STATE_IDLE:
                LoggerManager.getInstance().printMetricsDebugLogs("exoPlayer is idling");
                break;
            case Player.STATE_BUFFERING:
                LoggerManager.getInstance().printMetricsDebugLogs("exoPlayer is buffering");
                if(mIsStarted) this.updatePlaybackState();
                break;
            case Player.STATE_READY:
                LoggerManager.getInstance().printMetricsDebugLogs("exoPlayer is ready");
                this.updatePlaybackState();
                break;
            case Player.STATE_ENDED:
                LoggerManager.getInstance().printMetricsDebugLogs("exoPlayer reached end of content");
                onStop();
                break;
            default:
                LoggerManager.getInstance().printMetricsErrorLogs("ERROR : unknown playback state : " + playbackState);
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode)
    {
        // Method not used
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
    {
        // Method not used
    }

    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        LoggerManager.getInstance().printMetricsErrorLogs("On player error : " + error);
        // The status code is set before onStop, so it is already in place when the stop is
        // handled.
        mStatusCode = Metric.BPStatusCode.BPDecodingError;
        this.onStop();
    }

    @Override
    public void onPositionDiscontinuity(int reason)
    {
        // Method not used
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
    {
        // Method not used
    }

    @Override
    public void onSeekProcessed()
    {
        //NOT USED
    }

    // MediaSourceEventListener implementation
    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId)
    {
        // Method not used
    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId)
    {
        // Method not used
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData)
    {
        // This and the other load callbacks pass events on unchanged to the registered listener
        // when it implements MediaSourceEventListener.
        if(playerListener instanceof MediaSourceEventListener)
            ((MediaSourceEventListener)playerListener).onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData)
    {
        if(playerListener instanceof MediaSourceEventListener)
            ((MediaSourceEventListener)playerListener).onLoadCompleted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData)
    {
        if(playerListener instanceof MediaSourceEventListener)
            ((MediaSourceEventListener)playerListener).onLoadCanceled(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled)
    {
        LoggerManager.getInstance().printMetricsErrorLogs("On load error : " + wasCanceled);
        // A canceled load maps to BPNetworkingError and any other load error maps to
        // BPSessionEndsNormally. Only the status is recorded here; the session is not stopped.
        if (wasCanceled)
        {
            mStatusCode = Metric.BPStatusCode.BPNetworkingError;
        }
        else
        {
            mStatusCode = Metric.BPStatusCode.BPSessionEndsNormally;
        }

        if(playerListener instanceof MediaSourceEventListener)
            ((MediaSourceEventListener)playerListener).onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled);
    }

    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId)
    {
        // Method not used
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData)
    {
        if(playerListener instanceof MediaSourceEventListener)
            ((MediaSourceEventListener)playerListener).onUpstreamDiscarded(windowIndex, mediaPeriodId, mediaLoadData);
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData)
    {
        // The layer is read again from the player's current selection rather than from
        // mediaLoadData, and 0 is skipped so audio-only format changes report nothing.
        int trackBitrate = getCurrentLayer();
        if (trackBitrate != 0)
        {
            onLayerChanged(trackBitrate);
        }
        if(playerListener instanceof MediaSourceEventListener)
            ((MediaSourceEventListener)playerListener).onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData);
    }


    // Private methods
    private void updatePlaybackState()
    {
        if(player == null)
        {
            // Player is not present, do nothing
            return;
        }

        // Startup runs on the first call after a session reset. It starts polling, reports the
        // initial video layer and calls onStartup. It then forces the tracker to READY/true
        // whatever the player's real state is.
        if(mIsStarted == false && playbackState == Player.STATE_IDLE)
        {
            // ExoPlayer initialization
            ExoPlayerStateManager.getInstance().init(player, this);

            // Check for video representation
            int trackBitrate = getCurrentLayer();
            if (trackBitrate != 0)
            {
                onLayerChanged(trackBitrate);
            }
            onStartup();

            playbackState = Player.STATE_READY;
            playWhenReady = true;

            return;
        }

        boolean currentPlayWhenReady = player.getPlayWhenReady();
        int currentPlaybackState = player.getPlaybackState();

        // Four branches, one for each tracked state/playWhenReady pair. Any live combination a
        // branch does not list leaves the tracker unchanged, so that transition is reported later
        // or never.
        if(playbackState == Player.STATE_BUFFERING && !playWhenReady)
        {
            if(currentPlaybackState == Player.STATE_READY && currentPlayWhenReady)
            {
                // Buffering stops and player does play
                this.onResume();
                // The tracker is set to BUFFERING/true rather than the live READY state. Trace:
                // after a pause while buffering, READY and playing gives onResume here, and the
                // next READY callback then takes the branch below and reports
                // onBufferingEnd(true).
                playbackState = Player.STATE_BUFFERING;
                playWhenReady = true;
            }
            else if(currentPlaybackState == Player.STATE_READY && !currentPlayWhenReady)
            {
                // Buffering stops and player does not play : force normal error
                mStatusCode = Metric.BPStatusCode.BPSessionEndsNormally;

                // Force a position poll
                ExoPlayerStateManager.getInstance().forcePollPlayerPosition();

                // The forced poll comes first so any jump made during buffering is reported before
                // the buffering end and the pause.
                this.onBufferingEnd(false);
                this.onPause();
                playbackState = currentPlaybackState;
                playWhenReady = currentPlayWhenReady;
            }
            else if(currentPlaybackState == Player.STATE_BUFFERING && currentPlayWhenReady)
            {
                // Continue buffering
                playbackState = currentPlaybackState;
                playWhenReady = currentPlayWhenReady;
            }
        }
        else if(playbackState == Player.STATE_BUFFERING && playWhenReady)
        {
            if(currentPlaybackState == Player.STATE_READY && currentPlayWhenReady)
            {
                // Force a position poll
                mStatusCode = Metric.BPStatusCode.BPSessionEndsNormally;
                // Forcing a poll before onBufferingEnd lets a seek that caused the stall be
                // reported as a jump first.
                ExoPlayerStateManager.getInstance().forcePollPlayerPosition();

                this.onBufferingEnd(true);
                playbackState = currentPlaybackState;
                playWhenReady = currentPlayWhenReady;
            }
            else if(currentPlaybackState == Player.STATE_READY && !currentPlayWhenReady)
            {
                // Pause

                this.onPause();
                // Keeping BUFFERING/false means a later READY and playing is handled by the first
                // branch as a resume.
                playbackState = Player.STATE_BUFFERING;
                playWhenReady = false;
            }
            else if(currentPlaybackState == Player.STATE_BUFFERING && !currentPlayWhenReady)
            {
                // Continue buffering
                playbackState = currentPlaybackState;
                playWhenReady = currentPlayWhenReady;
            }
        }
        else if(playbackState == Player.STATE_READY && !playWhenReady)
        {
            if(currentPlaybackState == Player.STATE_READY && currentPlayWhenReady)
            {
                // Continue playing
                this.onResume();
                playbackState = currentPlaybackState;
                playWhenReady = currentPlayWhenReady;
            }
            else if(currentPlaybackState == Player.STATE_BUFFERING && !currentPlayWhenReady)
            {
                // Buffering
                this.onStartBuffering();
                // Force a position poll
                ExoPlayerStateManager.getInstance().forcePollPlayerPosition();
                playbackState = currentPlaybackState;
                playWhenReady = currentPlayWhenReady;
            }
        }
        else if(playbackState == Player.STATE_READY && playWhenReady)
        {
            if(currentPlaybackState == Player.STATE_READY && !currentPlayWhenReady)
            {

                // A pause counts only after startup; otherwise the tracker stays READY/true.
                if (mIsStarted)
                {
                    // Pause
                    this.onPause();
                    playbackState = currentPlaybackState;
                    playWhenReady = currentPlayWhenReady;
                }
            }
            else if(currentPlaybackState == Player.STATE_BUFFERING && currentPlayWhenReady)
            {
                // Buffering
                this.onStartBuffering();
                // Force a position poll
                ExoPlayerStateManager.getInstance().forcePollPlayerPosition();
                // The tracker now holds BUFFERING/true, so the next READY and playing reports the
                // buffering end.
                playbackState = currentPlaybackState;
                playWhenReady = currentPlayWhenReady;
            }
        }

    }
}
