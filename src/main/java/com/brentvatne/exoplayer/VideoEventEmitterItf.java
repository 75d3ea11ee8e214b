/*
 * Declares the callbacks a video player reports through: state changes, loading, progress,
 * seeking, audio focus, bandwidth, errors and fullscreen transitions, plus the view id the events
 * belong to.
 */
package com.brentvatne.exoplayer;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;

public interface VideoEventEmitterItf {

    void idle();

    void buffering(final boolean isBuffering);

    void ready();

    void playbackRateChange(float playbackRate);

    /**
     * Carries position, duration and video size together with three separate track group arrays,
     * named for general, audio and text tracks.
     */
    void load(double currentPosition, double duration, int videoWidth, int videoHeight, TrackGroupArray trackGroups, TrackGroupArray audioTrackGroups, TrackGroupArray textTrackGroups);

    void loadStart();

    void timedMetadata(Metadata metadata);

    void progressChanged(double currentPosition, double bufferedDuration, double seekableDuration);

    /**
     * Seek positions are longs, while progress values are doubles.
     */
    void seek(long currentPosition, long seekTime);

    void end();

    void audioBecomingNoisy();

    void audioFocusChanged(boolean hasAudioFocus);

    void bandwidthReport(double bitrate);

    void error(String errorString, Exception exception);

    void fullscreenWillPresent();

    void fullscreenDidPresent();

    void fullscreenWillDismiss();

    void fullscreenDidDismiss();

    void setViewId(int viewId);

}
