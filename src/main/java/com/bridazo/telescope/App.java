/*
 * Keeps the static state and helpers that the app's activities share: one interstitial ad, one
 * tracked dialog, permission checks and requests, immersive full-screen flags, display sizes and
 * the photo file. The ad needs createAd before loadAd, while showAdWhenLoaded also copes with no
 * ad at all. Every dialog goes through pokaz, which records it in the shared field so that onPause
 * can hide it with dialogDismiss and onResume can bring it back with dialogShow; dismissing it
 * clears the field.
 */
package com.bridazo.telescope;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;

/**
 * Helpers shared by Splash and Zoomer: the ad, permissions, dialogs, screen sizes and the photo
 * folder.
 */
public class App {
	static final String debugTAG = "ZOOMIN+";
	/**
	 * Null until createAd runs; loadAd uses it without a check, so it must come after createAd.
	 */
	static InterstitialAd interstitial;
	/**
	 * True once waiting for the ad is over; Splash's timer thread sets it too.
	 */
	static volatile boolean interstitialCanceled;
	/**
	 * The dialog on screen, hidden by onPause and shown again by onResume until the user closes
	 * it.
	 */
	private static AlertDialog dialog;

	static void createAd(final Activity activity) {
		interstitial = new InterstitialAd(activity);
	}

	static void loadAd() {
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	static void showAdWhenLoaded() {
		if (interstitial == null) // Zoomer restored without Splash
			return;
		// A loaded ad shows at once; otherwise a listener shows it when loading ends, replacing
		// any listener set on the ad before.
		if (interstitial.isLoaded()) {
			interstitial.show();
		} else {
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					interstitial.show();
				}
			});
		}
	}

	/**
	 * The answer reaches the activity's onRequestPermissionsResult with this requestCode, which is
	 * how it tells the camera from storage.
	 */
	static void zapytajOuprawnienia(final Activity activity, final String permission, final int requestCode) {
		ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
	}

	static boolean czyPrzyznanoUprawnienia(final Context context, final String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * With "never ask again" checked only the app's settings page can grant the permission;
	 * otherwise it is asked again with the request code its activity handles.
	 */
	static void showRationale(final Activity activity, final String permission, final int messageId, final boolean neverAskAgain) {
		pokaz(activity, new AlertDialog.Builder(activity).setMessage(messageId)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface d, final int which) {
						if (neverAskAgain) {
							activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", activity.getPackageName(), null)));
						} else {
							// 101 for the camera and 102 for any other permission, the codes
							// SplashTest and ZoomerTest look for.
							zapytajOuprawnienia(activity, permission, Manifest.permission.CAMERA.equals(permission) ? 101 : 102);
						}
					}
				}));
	}

	static void showExitDialog(final Activity activity, final String title) {
		pokaz(activity, new AlertDialog.Builder(activity).setTitle(title).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface d, final int which) {
						activity.finish();
					}
				}));
	}

	static void showSorryDialog(final Activity activity, final String message, final DialogInterface.OnClickListener clickListener) {
		pokaz(activity, new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, clickListener));
	}

	private static void pokaz(final Activity activity, final AlertDialog.Builder builder) {
		dialog = builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface d) {
				// Clears the field only if it still holds this dialog, so a dialog dismissed after
				// a newer one was shown leaves the newer one tracked.
				if (dialog == d)
					dialog = null;
			}
		}).create();
		// dialogShow reads the owner to skip activities that are finishing.
		dialog.setOwnerActivity(activity);
		dialog.show();
	}

	static void dialogDismiss() {
		// hide, not dismiss: the dismiss listener doesn't run, so the field keeps the dialog for
		// dialogShow.
		if (dialog != null)
			dialog.hide();
	}

	static void dialogShow() {
		// A dialog whose activity is finishing, as after OK in the exit dialog, stays hidden.
		if (dialog != null && !dialog.getOwnerActivity().isFinishing())
			dialog.show();
	}

	static BitmapFactory.Options setUpBitmapOptions() {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565; // camera frames have no alpha
		return options;
	}

	static void hideSystemUI(final Window window, final View.OnSystemUiVisibilityChangeListener listener) {
		final View decorView = window.getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		decorView.setOnSystemUiVisibilityChangeListener(listener);
	}

	static Point getWindowResolution(final Activity activity) {
		final Point size = new Point();
		// getSize leaves out the area of system decorations such as the navigation bar;
		// getScreenResolution's getRealSize counts the whole display.
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	static Point getScreenResolution(final Activity activity) {
		final Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(size);
		return size;
	}

	/**
	 * A new, unique .jpg in Pictures/folder, or null when it can't be made.
	 */
	static File getOutputMediaFile(final Context context, final String folder) {
		final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
		try {
			// An existing folder is used as it is, and a failed mkdirs gives null; createTempFile
			// puts a random number between "IMG_" and ".jpg", so names don't clash.
			if (dir.isDirectory() || dir.mkdirs())
				return File.createTempFile("IMG_", ".jpg", dir);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	static void OpenGallery(final Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
	}
}
