/*
 * Checks that IFSExoPlayer2SimpleView snaps a requested rectangle that is within a few pixels of
 * the screen to the exact screen size. It also checks that muting hides the video surface and
 * keeps a shrunk layout, and that restoreViewLayout after unmuting brings back the last requested
 * position and size.
 */
package com.raltario.common;

import static org.junit.Assert.assertEquals;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IFSExoPlayer2SimpleViewTest {

	@Test
	public void nearFullScreenSnapsToTheScreenAndMuteHidesTheVideo() {
		AppTestSupport.newProcess();
		IFSNativeActivityImpl activity = AppTestSupport.startApp();
		IFSExoPlayer2SimpleView view = new IFSExoPlayer2SimpleView(activity);
		activity.<FrameLayout>findViewById(R.id.surface_container).addView(view);
		DisplayMetrics screen = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(screen);

		// The rectangle from x 1 to width-1 and y 0 to height+2 is 2 px narrower and 2 px taller
		// than the screen; both sizes snap to the screen while the left margin stays 1.
		view.resizeView(1, 0, screen.widthPixels - 1, screen.heightPixels + 2);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		assertEquals(screen.widthPixels, params.width);
		assertEquals(screen.heightPixels, params.height);
		assertEquals(1, params.leftMargin);

		// From 100,50 to 740,410 gives 740-100 = 640 wide and 410-50 = 360 high, far from the
		// screen size, so it is kept as requested.
		view.resizeView(100, 50, 740, 410);
		assertEquals(640, view.getLayoutParams().width);
		assertEquals(360, view.getLayoutParams().height);
		view.muteVideo();
		assertEquals(View.INVISIBLE, view.getVideoSurfaceView().getVisibility());
		// While muted, restoring the layout gives a width of 1, so the view stays shrunk until
		// unmuteVideo.
		view.restoreViewLayout();
		assertEquals(1, view.getLayoutParams().width);
		view.unmuteVideo();
		assertEquals(View.VISIBLE, view.getVideoSurfaceView().getVisibility());
		view.restoreViewLayout();
		params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		assertEquals(640, params.width);
		assertEquals(360, params.height);
		assertEquals(100, params.leftMargin);
		assertEquals(50, params.topMargin);
	}
}
