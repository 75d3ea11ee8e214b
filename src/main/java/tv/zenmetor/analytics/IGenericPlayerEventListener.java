package tv.zenmetor.analytics;

/**
 * Used to notify specific events in the player life cycle.
 */
public interface IGenericPlayerEventListener
{
    /**
     * Callbacks a generic player integration calls to report lifecycle events.
     */
    void onSessionStart();
    void onStallStart();
    void onStallEnd(boolean isPlaying);
    void onSeek(long fromPosition, long toPosition);
    void onSeek(long toPosition);
    void onLayerSwitch();
    void onLayerSwitch(float bitrate);
    void onSessionPause();
    void onSessionResume();

}
