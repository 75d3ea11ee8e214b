/*
 * Stand-in for the PAL nonce generator (an ad service SDK) that the analytics library loads by
 * name. Plain: generateNonce() answers at once through the registered callback with a nonce made
 * of the settings it was given (URL-safe Base64), so what reached it can be read back.
 */
package com.google.ads.interactivemedia.pal;

import android.content.Context;
import android.util.Base64;

public class NonceGenerator {

	public interface NonceGeneratorCallback {
		void onNonceGeneration(String nonce);

		void onNonceGenerationFailure(Exception error);
	}

	private NonceGeneratorCallback callback;
	private String ppid, playerType, playerVersion, omidPartner, omidVersion, descriptionUrl;
	private int videoPlayerWidth, videoPlayerHeight;
	private boolean willAdAutoPlay, willAdPlayMuted;

	public NonceGenerator(Context context) {
	}

	public void registerNonceGeneratorCallback(NonceGeneratorCallback callback) {
		this.callback = callback;
	}

	public void unregisterNonceGeneratorCallback(NonceGeneratorCallback callback) {
		if (this.callback == callback) {
			this.callback = null;
		}
	}

	public void generateNonce() {
		String settings = "ppid=" + ppid + ";player=" + playerType + "/" + playerVersion + ";omid=" + omidPartner
				+ "/" + omidVersion + ";url=" + descriptionUrl + ";size=" + videoPlayerWidth + "x" + videoPlayerHeight
				+ ";autoplay=" + willAdAutoPlay + ";muted=" + willAdPlayMuted;
		if (callback != null) {
			callback.onNonceGeneration(Base64.encodeToString(settings.getBytes(),
					Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
		}
	}

	public void reset() {
		ppid = playerType = playerVersion = omidPartner = omidVersion = descriptionUrl = null;
	}

	public void setDescriptionURL(String descriptionUrl) {
		this.descriptionUrl = descriptionUrl;
	}

	public void setOmidPartner(String name, String version) {
		this.omidPartner = name + " " + version;
	}

	public void setOmidVersion(String omidVersion) {
		this.omidVersion = omidVersion;
	}

	public void setPlayerType(String playerType) {
		this.playerType = playerType;
	}

	public void setPlayerVersion(String playerVersion) {
		this.playerVersion = playerVersion;
	}

	public void setPpid(String ppid) {
		this.ppid = ppid;
	}

	public void setVideoPlayerHeight(int videoPlayerHeight) {
		this.videoPlayerHeight = videoPlayerHeight;
	}

	public void setVideoPlayerWidth(int videoPlayerWidth) {
		this.videoPlayerWidth = videoPlayerWidth;
	}

	public void setWillAdAutoPlay(boolean willAdAutoPlay) {
		this.willAdAutoPlay = willAdAutoPlay;
	}

	public void setWillAdPlayMuted(boolean willAdPlayMuted) {
		this.willAdPlayMuted = willAdPlayMuted;
	}
}
