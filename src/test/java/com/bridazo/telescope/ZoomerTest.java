/*
 * Drives Zoomer under Robolectric with the surface shadow from StartApp, a back camera turned 90
 * and, on request, hardware zoom. By default AsyncTasks run on the calling thread, so cropping and
 * saving finish inside the call that starts them. Each helper idles the main looper, so posted
 * work such as takePicture runs before the asserts. The tests cover zoom by slider and volume
 * keys, the live and cropped views, saving photos, the storage prompt, the gallery, the exit
 * dialog across pause and resume, the no-camera dialog, screen rotation and the ad.
 */
package com.bridazo.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.Surface.class)
public class ZoomerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<Zoomer> controller;
	private Zoomer zoomer;
	private Camera camera;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage is granted before Zoomer starts; the refusal test denies it again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void start(final boolean hardwareZoom) {
		StartApp.addBackCamera();
		if (hardwareZoom) {
			final Camera.Parameters parameters = Camera.open(0).getParameters();
			// Advertises zoom with 30 steps, so slider progress 50 should give zoom 15 and
			// progress 100 the full 30.
			parameters.set("zoom-supported", "true");
			parameters.set("max-zoom", "30");
		}
		controller = StartApp.startWithSurface(Zoomer.class, null);
		zoomer = controller.get();
		// The camera the preview holds, the one Zoomer opened.
		camera = StartApp.preview(zoomer).mCamera;
	}

	/** Hands Zoomer a preview frame with every byte 1 and returns the buffer, which the camera gets back. */
	private byte[] frame() {
		// An NV21 frame holds width × height luma bytes and half as many chroma bytes, e.g. 640 ×
		// 480 × 3 / 2 = 460800.
		final byte[] buffer = new byte[Zoomer.csize.width * Zoomer.csize.height * 3 / 2];
		Arrays.fill(buffer, (byte) 1);
		shadowOf(camera).invokePreviewCallback(buffer);
		shadowOf(Looper.getMainLooper()).idle();
		return buffer;
	}

	private void press(final int keyCode) {
		zoomer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(final int id) {
		zoomer.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickOk(final AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sliderAndVolumeKeysSetTheHardwareZoom() {
		start(true);
		assertNotNull(shadowOf(camera).getPreviewDisplay());
		final SeekBar slider = zoomer.findViewById(R.id.seekBar1);
		slider.setProgress(50);
		assertEquals(15, camera.getParameters().getZoom());
		slider.setProgress(90);
		// From 90, volume up ends at the slider's maximum, 100, and at hardware zoom 30.
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(100, slider.getProgress());
		assertEquals(30, camera.getParameters().getZoom());
		slider.setProgress(10);
		press(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0, camera.getParameters().getZoom());
	}

	/** The host's JPEG encoder for preview frames; it keeps a copy of the frame that it was given. */
	@Implements(YuvImage.class)
	public static class Encoder {
		/**
		 * Static so that the assert can read it after the task has run.
		 */
		static byte[] frame;
		@RealObject
		private YuvImage image;

		@Implementation
		protected boolean compressToJpeg(final Rect rectangle, final int quality, final OutputStream stream) {
			// Cloning records the bytes as they were when the encoder read them, not as the buffer
			// holds them later.
			frame = image.getYuvData().clone();
			return true;
		}
	}

	@Test
	@Config(shadows = { StartApp.Surface.class, Encoder.class })
	public void theCropTaskKeepsItsFrameWhenTheCameraRefillsTheBuffer() {
		final List<Runnable> tasks = new ArrayList<>();
		// Tasks are queued instead of run, so the buffer can be refilled before the crop task
		// reads it.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		start(false);
		Arrays.fill(frame(), (byte) 2); // the camera writes its next frame into the buffer handed back
		tasks.forEach(Runnable::run);
		// 1, not 2, means the task must work on a copy of the frame that was taken before the
		// buffer went back to the camera.
		assertEquals(1, Encoder.frame[0]);
	}

	@Test
	public void checkBoxSwitchesBetweenLiveAndCroppedView() {
		start(true);
		final ImageView cropped = StartApp.preview(zoomer).imageV;
		// With hardware zoom the cropped view starts hidden, and the check box toggles it.
		assertEquals(View.INVISIBLE, cropped.getVisibility());
		click(R.id.checkBox1);
		assertEquals(View.VISIBLE, cropped.getVisibility());
		click(R.id.checkBox1);
		assertEquals(View.INVISIBLE, cropped.getVisibility());
	}

	@Test
	public void withoutHardwareZoomEachFrameIsCroppedIntoTheImageView() {
		start(false);
		// Without hardware zoom the check box is hidden and the cropped view always shows.
		assertEquals(View.INVISIBLE, zoomer.findViewById(R.id.checkBox1).getVisibility());
		final ImageView cropped = StartApp.preview(zoomer).imageV;
		assertEquals(View.VISIBLE, cropped.getVisibility());
		frame();
		assertNotNull(cropped.getDrawable());
	}

	@Test
	public void cameraKeyAndShutterSavePhotosInLiveAndCroppedView() {
		start(true);
		press(KeyEvent.KEYCODE_CAMERA);
		click(R.id.checkBox1);
		frame();
		click(R.id.imageView1);
		// One photo comes from the camera key in the live view and one from the shutter in the
		// cropped view. Both are scanned, are not empty and sit in a Telescope folder.
		assertEquals(2, ShadowMediaScannerConnection.getSavedPaths().size());
		for (final String path : ShadowMediaScannerConnection.getSavedPaths())
			assertTrue(new File(path).length() > 0 && path.contains("/Telescope/"));
	}

	@Test
	public void withoutStorageTheShutterAsksForItAndExplainsARefusal() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start(false);
		click(R.id.imageView1);
		// 102 is the storage request code, as in App.showRationale.
		assertEquals(102, shadowOf(zoomer).getLastRequestedPermission().requestCode);
		StartApp.answer(zoomer, false);
		assertEquals(context.getString(R.string.permission_denied_storage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After a refusal the rationale is shown, and nothing is saved or scanned.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
	}

	@Test
	public void folderOpensTheGallery() {
		start(false);
		click(R.id.imageView2);
		final Intent intent = shadowOf(zoomer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, intent.getData());
	}

	@Test
	public void backAsksBeforeClosingAndPauseKeepsTheDialog() {
		start(false);
		zoomer.onBackPressed();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Closing Telescope", shadowOf(dialog).getTitle());
		// Pausing hides the dialog and releases the camera; resuming shows the same dialog again
		// and opens a new camera.
		controller.pause();
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(camera).isReleased());
		controller.resume();
		assertTrue(dialog.isShowing());
		assertFalse(StartApp.preview(zoomer).mCamera == camera);
		clickOk(dialog);
		assertTrue(zoomer.isFinishing());
	}

	@Test
	public void withoutACameraTheSorryDialogClosesZoomer() {
		// No camera is added, so Zoomer finds none and shows the sorry dialog, whose OK finishes
		// it.
		controller = StartApp.startWithSurface(Zoomer.class, null);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.no_cam), shadowOf(dialog).getMessage());
		clickOk(dialog);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void turningTheScreenTurnsTheCameraImage() {
		start(false);
		// A back camera at 90 gives (90 − 0 + 360) % 360 = 90 at rotation 0; after rotation 90 it
		// is (90 − 90 + 360) % 360 = 0.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		shadowOf(zoomer.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		final Configuration landscape = new Configuration(zoomer.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertEquals(0, shadowOf(camera).getDisplayOrientation());
	}

	@Test
	public void zoomerShowsTheAdOnceLoaded() {
		final boolean[] shown = { false };
		// This ad reports itself loaded, so showAdWhenLoaded shows it as soon as Zoomer starts.
		App.interstitial = new InterstitialAd(context) {
			@Override
			public boolean isLoaded() {
				return true;
			}

			@Override
			public void show() {
				shown[0] = true;
			}
		};
		start(false);
		assertTrue(shown[0]);
	}
}
