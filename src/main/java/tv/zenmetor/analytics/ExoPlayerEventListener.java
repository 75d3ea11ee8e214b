/*
 * Receives ExoPlayer timed metadata and forwards each DASH event message with scheme
 * "urn:mpeg:dash:event:callback:2015" to InternalAdManager as a string; all other metadata entries
 * are ignored.
 */
package tv.zenmetor.analytics;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import tv.zenmetor.analytics.ad.InternalAdManager;
import tv.zenmetor.logger.LoggerManager;

public class ExoPlayerEventListener implements MetadataOutput {

    private static String logTag = "BpkExoPlayerEventListener";

    @Override
    public void onMetadata(Metadata metadata) {
        LoggerManager.getInstance().printDebugLogs(logTag, "Event received");
        for (int i = 0; i < metadata.length(); i++) {
            if (metadata.get(i) instanceof EventMessage) {
                EventMessage msg = (EventMessage) metadata.get(i);
                if (msg.schemeIdUri.equals("urn:mpeg:dash:event:callback:2015")) {
                    // The payload bytes are decoded with the platform default charset before being
                    // passed on as the ad event.
                    String adMsg = new String (msg.messageData);
                    InternalAdManager.getInstance().onAdEvent(adMsg);
                }
            }
        }
    }

}
