/*
 * Implements the video event interface with empty bodies, so every playback, buffering, seek,
 * fullscreen and error callback sent here is discarded. Callers can hold it where an emitter is
 * required, with nothing sent on.
 */
package com.brentvatne.exoplayer;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;

class VideoEventEmitterAndroid implements VideoEventEmitterItf {

    @Override
    public void idle() {
    }

    @Override
    public void load(double currentPosition, double duration, int videoWidth, int videoHeight, TrackGroupArray trackGroups, TrackGroupArray audioTrackGroups, TrackGroupArray textTrackGroups) {
    }

    /**
     * This no-argument load() is an extra overload, not part of the interface. Like the
     * seven-argument version, it does nothing.
     */
    public void load() {
    }

    @Override
    public void loadStart() {
    }

    @Override
    public void progressChanged(double currentPosition, double bufferedDuration, double seekableDuration) {
    }

    @Override
    public void seek(long currentPosition, long seekTime) {
    }

    @Override
    public void end() {
    }

    @Override
    public void audioBecomingNoisy() {
    }

    @Override
    public void audioFocusChanged(boolean hasAudioFocus) {
    }

    @Override
    public void buffering(boolean isBuffering) {
    }

    @Override
    public void ready() {
    }

    /**
     * The view id is not stored, so no later event could be tied to a view.
     */
    @Override
    public void setViewId(int viewId) {
    }

    @Override
    public void playbackRateChange(float playbackRate) {
    }

    @Override
    public void timedMetadata(Metadata metadata) {
    }

    @Override
    public void bandwidthReport(double bitrate) {
    }

    @Override
    public void fullscreenWillPresent() {
    }

    @Override
    public void fullscreenDidPresent() {
    }

    @Override
    public void fullscreenWillDismiss() {
    }

    @Override
    public void fullscreenDidDismiss() {
    }

    /**
     * Both the message and the exception are dropped: nothing is logged or rethrown.
     */
    @Override
    public void error(String errorString, Exception exception) {
    }
}
