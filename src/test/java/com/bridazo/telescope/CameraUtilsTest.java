/*
 * Checks the geometry in CameraUtils and its capture gate on a Robolectric activity and camera 0,
 * with worked numbers for the zoom crop, the preview size choice and the turns at display
 * rotations 0 and 90.
 */
package com.bridazo.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final Camera camera = Camera.open(0);

	@Test
	public void zoomRegionIsTheWholeFrameAtZeroAndASmallerCentredOneBeyond() {
		final Camera.Size frame = camera.new Size(640, 480);
		final Rect region = new Rect();
		CameraUtils.UpdateZoomRegion(frame, 0, region);
		assertEquals(new Rect(0, 0, 640, 480), region);
		CameraUtils.UpdateZoomRegion(frame, 100, region);
		// At 100 the scale is 1 + 3 × 1 = 4: 640/4 = 160 by 480/4 = 120, placed at ((640 − 160)/2,
		// (480 − 120)/2) = (240, 180).
		assertEquals(new Rect(240, 180, 400, 300), region);
	}

	@Test
	public void optimalSizeMatchesTheAspectRatioBeforeTheSize() {
		final Camera.Size wide = camera.new Size(1280, 720);
		// The target ratio is 800/480 ≈ 1.67. 1280x720 is off by ≈ 0.11 and 800x600 by ≈ 0.33, so
		// the wide size wins, though its height is further from 480.
		assertSame(wide, CameraUtils.getOptimalPreviewSize(Arrays.asList(camera.new Size(800, 600), wide), new Point(800, 480)));
	}

	@Test
	public void turnsFollowTheDisplayRotationAndTheCameraFacing() {
		final Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.orientation = 90;
		front.orientation = 270;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// At rotation 0, back gives (90 − 0 + 360) % 360 = 90 and front gives (360 − 270 % 360) %
		// 360 = 90. 90 + 0 isn't a multiple of 180, so width and height swap.
		assertEquals(90, CameraUtils.getResultRotation(activity, back));
		assertEquals(90, CameraUtils.getResultRotation(activity, front));
		assertEquals(new Point(470, 320), CameraUtils.getRotatedDisplaySize(activity, new Point(320, 470), back.orientation));

		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// At rotation 90, back gives (90 − 90 + 360) % 360 = 0 and front gives (360 − 360 % 360) %
		// 360 = 0. 90 + 90 = 180, so the size stays as given.
		assertEquals(0, CameraUtils.getResultRotation(activity, back));
		assertEquals(0, CameraUtils.getResultRotation(activity, front));
		assertEquals(new Point(470, 320), CameraUtils.getRotatedDisplaySize(activity, new Point(470, 320), back.orientation));
	}

	@Test
	public void noSecondPictureWhileOneIsUnderWay() {
		final int[] shutters = { 0 };
		final Camera.ShutterCallback shutter = () -> shutters[0]++;
		final ImageView view = new ImageView(activity);
		activity.setContentView(view);
		assertFalse(CameraUtils.zrobZdjecie(camera, true, true, shutter, null, view, activity));
		// The first call closes the gate and posts one takePicture. The second, with the gate
		// closed, posts nothing, so idling fires the shutter once.
		assertFalse(CameraUtils.zrobZdjecie(camera, true, false, shutter, null, view, activity));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shutters[0]);
	}
}
