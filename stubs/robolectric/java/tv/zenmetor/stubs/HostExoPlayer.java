/*
 * Stand-in for the media under the host's ExoPlayer: a real SimpleExoPlayer (listeners, metadata
 * outputs) with no media source, since nothing is loaded or decoded here. It reports the playback
 * state, position, duration and selected video format that the host sets, as ExoPlayer reports
 * them while it plays a stream; the host then delivers the matching events.
 */
package tv.zenmetor.stubs;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.MimeTypes;

public class HostExoPlayer extends SimpleExoPlayer {

	private int state = STATE_IDLE;
	private boolean playWhenReady;
	private long position;
	private long duration = C.TIME_UNSET;
	private TrackSelectionArray selections = new TrackSelectionArray();

	public HostExoPlayer(Context context) {
		super(new SimpleExoPlayer.Builder(context));
	}

	public void setState(int state, boolean playWhenReady) {
		// ExoPlayer notifies listeners on a state change; this setter notifies none.
		this.state = state;
		this.playWhenReady = playWhenReady;
	}

	public void setPosition(long positionMs) {
		this.position = positionMs;
	}

	public void setDuration(long durationMs) {
		this.duration = durationMs;
	}

	/** Selects a 720p H.264 video track of that bitrate (bps) and returns its format. */
	public Format selectVideo(int bitrate) {
		Format format = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(1280).setHeight(720)
				.setAverageBitrate(bitrate).build();
		selections = new TrackSelectionArray(new FixedTrackSelection(new TrackGroup(format), 0));
		return format;
	}

	@Override
	public int getPlaybackState() {
		return state;
	}

	@Override
	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	@Override
	public long getCurrentPosition() {
		// Stays where set; ExoPlayer's position advances while it plays.
		return position;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public TrackSelectionArray getCurrentTrackSelections() {
		return selections;
	}
}
