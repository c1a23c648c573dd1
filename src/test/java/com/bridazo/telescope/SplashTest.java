/*
 * Drives the start-up of Splash under Robolectric. The camera is asked for first, with request
 * code 101, and storage next, with 102. Zoomer starts and Splash finishes only once both answers
 * are in and waitForTheAd has given the focus back and let a second pass. A refused camera leads
 * to the rationale dialog, whose OK either asks again or opens the app's settings page.
 */
package com.bridazo.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	/**
	 * setup runs the activity through create, start and resume, so the camera request has already
	 * been made.
	 */
	private final ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
	private final Splash splash = controller.get();

	private void assertOpensZoomer() {
		final Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Zoomer.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void cameraThenStorageAllowedOpensZoomer() {
		StartApp.waitForTheAd(controller);
		assertEquals(101, shadowOf(splash).getLastRequestedPermission().requestCode);
		StartApp.answer(splash, true);
		final ShadowActivity.PermissionsRequest storage = shadowOf(splash).getLastRequestedPermission();
		assertEquals(102, storage.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		StartApp.answer(splash, true);
		assertOpensZoomer();
	}

	@Test
	public void storageAnswerWhileTheAdLoadsWaitsForTheAd() {
		// Both grants come before the ad wait; Splash stays open until waitForTheAd.
		StartApp.answer(splash, true);
		StartApp.answer(splash, true);
		assertFalse(splash.isFinishing());
		StartApp.waitForTheAd(controller);
		assertOpensZoomer();
	}

	@Test
	public void refusedCameraShowsTheRationale() {
		// With a rationale due, the refusal is an ordinary one, so OK asks again rather than going
		// to settings.
		shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		final ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		StartApp.answer(splash, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.permission_denied_camera), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // asks again
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(asked, shadowOf(splash).getLastRequestedPermission());
		assertEquals(101, shadowOf(splash).getLastRequestedPermission().requestCode);

		// With no rationale due after a refusal, the refusal counts as "never ask again", and OK
		// opens the application details settings.
		shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
		StartApp.answer(splash, false); // "never ask again"
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
	}
}
