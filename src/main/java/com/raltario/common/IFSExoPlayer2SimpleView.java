/*
 * A RelativeLayout that shows ExoPlayer video on a SurfaceView inside an aspect-ratio frame, with
 * a subtitle view drawn above it. setPlayer hooks an inner listener into the player, so video size
 * changes set the frame's aspect ratio and subtitle cues reach the subtitle view. resizeView
 * records the view's bounds and turns them into margins and a size, snapping to the screen size
 * when close to it. onLayout then lays out children with those recorded bounds. muteVideo hides
 * the surface, and restoreViewLayout shrinks the view to 1x1 while muted but keeps the real bounds
 * for later.
 */
package com.raltario.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.List;

/**
 * A {@link RelativeLayout} holding a {@link SurfaceView} inside an aspect ratio frame, and a subtitle view.
 * {@link SimpleExoPlayer} instances can set themselves on this view to render video to it.
 */
@TargetApi(16)
public final class IFSExoPlayer2SimpleView extends RelativeLayout {
    private SimpleExoPlayer player;
    private final IFSExoplayer2AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final SubtitleView subtitleView;

    private final ComponentListener componentListener;
    /**
     * Bounds from the last resizeView call; all zero until it is first called.
     */
    private int m_iLeft;
    private int m_iRight;
    private int m_iBottom;
    private int m_iTop;
    private boolean m_bIsMuted = false;
    /**
     * Placeholder screen size, replaced in the constructor with the display's real metrics.
     */
    private int m_iScreenHeight = 1080;
    private int m_iScreenWidth = 1920;
    /**
     * For a 1920x1080 screen, a size between 1918 and 1922 wide and between 1078 and 1082 high is
     * treated as full screen (the comparisons are strict).
     */
    private int m_iScreenDimentionAcceptedGapInPx = 3;//gap of 3px is accepted rounding error  on screen resolution

    private final static String TAG = "IFSExoPlayer2SimpleView";

    public IFSExoPlayer2SimpleView(Context context) {
        this(context, null);
    }

    public IFSExoPlayer2SimpleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public IFSExoPlayer2SimpleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.ifs_exo_simple_player_view, this);

        componentListener = new ComponentListener();

        contentFrame = findViewById(R.id.exo_content_frame);
        // Fit mode shrinks the frame's width or height to keep the video's ratio.
        setResizeModeRaw(contentFrame, IFSExoplayer2AspectRatioFrameLayout.RESIZE_MODE_FIT);
        if (contentFrame != null) {
            surfaceView = new SurfaceView(context);
            // Inserted at index 0 so the surface sits beneath the frame's other children.
            contentFrame.addView(surfaceView, 0);
        } else {
            surfaceView = null;
        }

        subtitleView =  findViewById(R.id.exo_subtitles);
        if (subtitleView != null) {
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
            // Moves the subtitle view to the top of this layout's z-order, above the video.
            subtitleView.bringToFront();
            subtitleView.requestFocus();

            IFSLog.d(TAG, "Subttile bring to front !!!");
        }
        else {
            IFSLog.e(TAG, "No Subtitle View");
        }

        // Needs IFSNativeActivityImpl's instance to exist when the view is built.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = IFSNativeActivityImpl.getInstance().getWindowManager();
        wm.getDefaultDisplay().getMetrics(metrics);
        m_iScreenHeight = metrics.heightPixels;
        m_iScreenWidth = metrics.widthPixels;
    }

    /**
     * Returns the player currently set on this view, or null if no player is set.
     */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * Set the {@link SimpleExoPlayer} to use. The listeners of this view are removed from the previous
     * player and added to the new one, which renders to this view's surface.
     *
     * @param player The {@link SimpleExoPlayer} to use.
     */
    public void setPlayer(SimpleExoPlayer player) {
        // Setting the same player again is a no-op, which avoids detaching and reattaching the
        // listeners.
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeTextOutput(componentListener);
            this.player.removeVideoListener(componentListener);
            this.player.removeListener(componentListener);
            // Detaches the old player from this view's surface before the new one claims it.
            this.player.setVideoSurface((Surface) null);
        }
        this.player = player;
        if (player != null) {
            player.setVideoSurfaceView(surfaceView);
            player.addVideoListener(componentListener);
            player.addListener(componentListener);
            player.addTextOutput(componentListener);

            // Raised again so the subtitles stay above the surface the new player renders to.
            subtitleView.bringToFront();
            subtitleView.requestFocus();
        }

        // A new player starts unmuted, its surface shown again.
        m_bIsMuted = false;
        surfaceView.setVisibility(View.VISIBLE);
    }

    public SurfaceView getVideoSurfaceView() {
        return surfaceView;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public IFSExoplayer2AspectRatioFrameLayout getContentView() {
        return contentFrame;
    }

    @SuppressWarnings("ResourceType")
    private static void setResizeModeRaw(IFSExoplayer2AspectRatioFrameLayout aspectRatioFrame,
                                         int resizeMode) {
        aspectRatioFrame.setResizeMode(resizeMode);
    }

    public void onVideoSizeChanged(int width, int height) {
        IFSLog.d(TAG, "onVideoSizeChanged");
        // A zero height falls back to a ratio of 1; for example 1280x720 gives about 1.78.
        contentFrame.setAspectRatio(height == 0 ? 1 : (float) width / height);
    }

    private final class ComponentListener implements VideoListener, TextOutput, Player.EventListener {

        // TextOutput implementation

        @Override
        public void onCues(List<Cue> cues) {
            IFSLog.d(TAG, "onCue Received !");
            if (subtitleView != null) {
                IFSLog.d(TAG, "onCue sent !");
                subtitleView.onCues(cues);
            }
        }

        // VideoListener implementation

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                       float pixelWidthHeightRatio) {
            IFSLog.d(TAG, "onVideoSizeChanged");
            // The ratio accounts for non-square pixels: 720x576 with a pixel ratio of about 1.42
            // gives about 1024/576, or 1.78.
            contentFrame.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
        }

        @Override
        public void onRenderedFirstFrame() {

        }

        // Player.EventListener implementation

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onSeekProcessed() {

        }

        @Override
        public void onTracksChanged(TrackGroupArray tracks, TrackSelectionArray selections) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }
    }

    /**
     * Debug logging of the surface's and frame's current bounds.
     */
    private void displayLayouts(String _strFuncName) {
        SurfaceView  videoSurfaceView = getVideoSurfaceView();
        IFSLog.d(TAG,_strFuncName + " video (l:" + videoSurfaceView.getLeft()
                            + " r: " + videoSurfaceView.getRight()
                            + " t: " + videoSurfaceView.getTop()
                            + " b: " + videoSurfaceView.getBottom()
                            + ")" +
                            "contentFrame : (l:"
                            + contentFrame.getLeft() + " r: " + contentFrame.getRight()
                            + " t: " + contentFrame.getTop() + " bottom: " + contentFrame.getBottom() + ")");
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        displayLayouts("onLayout");
        // Ignores the bounds it is given and lays out children with the ones stored by resizeView.
        super.onLayout(changed, m_iLeft, m_iTop, m_iRight, m_iBottom);
    }

    /**
     * While muted, the view is shrunk to 1x1 at the top-left corner, then the stored fields are
     * put back, because resizeView overwrote them. A later unmute followed by restoreViewLayout
     * then returns the view to its real size.
     */
    public void restoreViewLayout() {
        if(m_iLeft == -1 || m_iTop == -1 || m_iRight == -1 || m_iBottom == -1) {
            return;
        }
        if(m_bIsMuted) {
            int left = m_iLeft, top = m_iTop, right = m_iRight, bottom = m_iBottom;
            resizeView(0,0,1,1);
            m_iLeft = left; m_iTop = top; m_iRight = right; m_iBottom = bottom;
        }
        else {
            resizeView(m_iLeft,m_iTop,m_iRight,m_iBottom);
        }
    }

    /**
     * Example: 0,0,1921,1080 on a 1920x1080 screen falls within the 3px tolerance, so the layout
     * params become exactly 1920x1080.
     */
    public void resizeView(int Left, int Top, int Right, int Bottom) {
        m_iTop = Top;
        m_iLeft = Left;
        m_iBottom = Bottom;
        m_iRight = Right;

        displayLayouts("resize");

        int iVideoViewWidth = Right - Left;
        int iVideoViewHeight = Bottom - Top;

        FrameLayout.LayoutParams params;
        if(iVideoViewWidth > m_iScreenWidth - m_iScreenDimentionAcceptedGapInPx &&  iVideoViewHeight > m_iScreenHeight - m_iScreenDimentionAcceptedGapInPx &&
                iVideoViewWidth < m_iScreenWidth + m_iScreenDimentionAcceptedGapInPx && iVideoViewHeight < m_iScreenHeight + m_iScreenDimentionAcceptedGapInPx) {
            IFSLog.d(TAG, "force screen size");
            params = new FrameLayout.LayoutParams(m_iScreenWidth, m_iScreenHeight);
            // The frame's aspect ratio is taken from the target size, not from the video.
            onVideoSizeChanged(m_iScreenWidth, m_iScreenHeight);//todo change aspect ratio
        } else {
            params = new FrameLayout.LayoutParams(iVideoViewWidth, iVideoViewHeight);
            onVideoSizeChanged(iVideoViewWidth, iVideoViewHeight);
        }

        // Position comes from the margins; the size comes from the width and height above.
        params.topMargin = Top;
        params.leftMargin = Left;
        setLayoutParams(params);

    }
    public void muteVideo() {
        m_bIsMuted = true;
        // INVISIBLE hides the video but keeps its layout space.
        surfaceView.setVisibility(View.INVISIBLE);
    }
    public void unmuteVideo() {
        m_bIsMuted = false;
        surfaceView.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Returning false leaves trackball events unconsumed by this view.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events are likewise left unconsumed.
        return false;
    }
}
