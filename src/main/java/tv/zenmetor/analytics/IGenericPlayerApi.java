/*
 * Read-only queries a player integration exposes: version, position, duration, name, bitrate.
 */
package tv.zenmetor.analytics;

public interface IGenericPlayerApi
{
    String getVersion();
    long getCurrentPosition();
    long getTotalDuration();
    String getPlayerName();
    int getCurrentBitrate();
}
