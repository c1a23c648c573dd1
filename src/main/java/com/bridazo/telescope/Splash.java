/*
 * Shows a splash screen while an interstitial ad loads and the camera and storage permissions are
 * obtained, then opens Zoomer and finishes. Camera permission is requested first and storage
 * second; each answer arrives in onRequestPermissionsResult, which either runs the check again or
 * decides how to continue. Once both permissions are held, an eight-second Timer starts. Zoomer is
 * launched through uruchom by whichever comes first: the timer expiring, the ad loading or
 * failing, or a return to the foreground after the ad. App.interstitialCanceled is the shared flag
 * that marks the wait as over, and the lifecycle methods set it so that onResume can launch at
 * once.
 */
package com.bridazo.telescope;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class Splash extends Activity {
	/**
	 * The countdown timer fires 8000 ms after it is scheduled, which is eight seconds.
	 */
	private final int czas = 8000;
	/**
	 * These cache the storage (pozwolenieZapis) and camera (pozwolenie) permission checks,
	 * refreshed by sprawdzUprawnienia; the ad callbacks read the first and uruchom reads the
	 * second.
	 */
	private boolean pozwolenieZapis, pozwolenie;
	private InterstitialAd interstitial;
	private Timer waitTimer;
	/**
	 * Holds this so that the anonymous ad listener can call hasWindowFocus on the activity.
	 */
	private Splash activity;
	private final boolean debugLogs = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		if (debugLogs) {
			Log.e("Solash", " onCreate");
		}

		setContentView(R.layout.splash);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Reset so that a new splash waits again; a true value left from an earlier run would make
		// onResume launch Zoomer immediately.
		App.interstitialCanceled = false;


		waitTimer = new Timer();

		App.createAd(this);
		App.loadAd();
		interstitial = App.interstitial; //ułatwia pisanie kodu
		// Both load outcomes launch Zoomer only while the wait is still open, storage access is
		// held and the splash has window focus; otherwise the timer or onResume takes over.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (debugLogs) Log.w("\tSplash", " onAdLoaded");
				if (!App.interstitialCanceled && pozwolenieZapis) { //jeżeli czas odliczania sie nie skonczyl i jest pozwolenie na zapis
					if (activity.hasWindowFocus()) { //uruchom tylko, gdy activity jest na pierwszym planie
						uruchom();
					}
				}
			}

			@Override
			public void onAdFailedToLoad(final int errorCode) {
				if (debugLogs) Log.w("\tSplash", " onAdFailedToLoad");
				if (!App.interstitialCanceled && pozwolenieZapis) {
					if (activity.hasWindowFocus()) {
						uruchom();
					}
				}
			}

			@Override
			public void onAdClosed() {
				// Marks the wait as over, so the onResume that follows when the splash reappears
				// after the ad launches Zoomer.
				App.interstitialCanceled = true;
				if (debugLogs) Log.w("Solash", " onAdClosed");
			}
		});

		sprawdzUprawnienia();

	}

	private void sprawdzUprawnienia() {

		if (debugLogs) Log.e("Solash", " sprawdzUprawnienia \t(Activity)context:" + toString());
		pozwolenieZapis = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		pozwolenie = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		if (debugLogs) Log.e("Solash", " \tpozwolenie:" + pozwolenie + " \tpozwolenieZapis:" + pozwolenieZapis);

		// Only one permission is requested per call: camera first with code 101, then storage with
		// code 102 once camera is held.
		if (!pozwolenie) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 101); //Note callback onRequestPermissionsResult();
		} else if (!pozwolenieZapis) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
		}

		// The countdown starts here only when both permissions are already granted; otherwise it
		// starts later from a permission result.
		if (pozwolenie && pozwolenieZapis) {
			rozpocznijOdliczanieSplash();
		}
	}

	private void rozpocznijOdliczanieSplash() {

		// A fresh Timer is needed each time: onPause and uruchom cancel the old one, and a
		// cancelled Timer throws IllegalStateException on schedule. The old one is cancelled here
		// too, so that its thread ends.
		waitTimer.cancel();
		waitTimer = new Timer();

		try {
			if (debugLogs) Log.e("Solash", " TIMER  \tschedule \tnew TimerTask()");
			// The task runs on the Timer's own thread, so it only sets the flag there and posts
			// the launch to the UI thread, where startActivity and finish are called. Scheduled at
			// t=0, it fires at t=8000 ms.
			waitTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (debugLogs) Log.e("Solash", " TIMER  \tschedule \trun()");
					App.interstitialCanceled = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (debugLogs) Log.e("Solash", " TIMER  \trunOnUiThread \trun()");
							uruchom();
						}
					});

				}
			}, czas);
		} catch (final IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void uruchom() {
		// Without camera permission nothing happens and the splash stays. Cancelling the timer
		// first stops a pending countdown from starting Zoomer a second time.
		if (pozwolenie) {
			waitTimer.cancel();
			final Intent i = new Intent(this, Zoomer.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onPause() {
		if (debugLogs) Log.e("Solash", " onPause");
		// A paused splash must not open Zoomer from the timer; after that, launching depends on
		// interstitialCanceled being checked in onResume.
		waitTimer.cancel();
		App.dialogDismiss();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (debugLogs) Log.e("Solash", " onResume");
		interstitial.isLoaded();

		// This is set when the countdown expired, the ad closed, the splash was stopped, or an ad
		// was ready at onStart, so coming back launches Zoomer directly.
		if (App.interstitialCanceled) {
			uruchom();
		}

		App.dialogShow();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (debugLogs) Log.e("Solash", " onStart");
		final boolean gotowyWyborReklamy = interstitial.isLoaded();
		// An ad that is already loaded at start counts as the end of the wait, so the following
		// onResume launches Zoomer.
		if (gotowyWyborReklamy) {
			App.interstitialCanceled = true;
		}
	}

	@Override
	public void onStop() {
		// Leaving the foreground without finishing, for example while the interstitial covers the
		// splash, ends the wait so that the next onResume launches.
		if (!activity.isFinishing()) {
			App.interstitialCanceled = true;
		}
		super.onStop();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 101: {
			// An empty result array means the request was interrupted; only a log entry follows
			// and no new request is made.
			if (grantResults.length > 0) {

				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Running the check again either requests storage next or, if storage is
					// already held, starts the countdown.
					sprawdzUprawnienia();
				} else {
					final boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
					if (debugLogs) Log.e("Solash", " onRequestPermissionsResult \tshowRationale:" + showRationale);
					// The last argument tells App.showRationale which of the two denial cases it
					// is handling.
					if (!showRationale) {// "never ask again" is checked
						App.showRationale(activity, permissions[0], R.string.permission_denied_camera, true);
					} else {// "never ask again" is NOT checked
						App.showRationale(activity, permissions[0], R.string.permission_denied_camera, false);
					}
				}
			} else {
				if (debugLogs) Log.e("Solash", " onRequestPermissionsResult \tCANCELLED:");
			}
			return;
		}

		case 102: {
			if (debugLogs) Log.e("Solash", " onRequestPermissionsResult \t WRITE UPRAWNIENIA_PAMIEC:");
			// The storage answer is not read here; the splash moves on either way. It launches at
			// once if the ad is ready or not loading. While the ad is still loading, a new
			// countdown starts, and setting pozwolenieZapis lets onAdLoaded or onAdFailedToLoad
			// launch before the countdown ends.
			if (interstitial.isLoaded()) {
				if (debugLogs) Log.e("Solash", " \tinterstitial.isLoaded() \turuchom()");
				uruchom();
			} else if (interstitial.isLoading()) { //Reklama sie ładuje, czekamy na koniec odliczania
				if (debugLogs) Log.e("Solash", " \tinterstitial.isLoading() \tpozwolenieZapis=true \trozpocznijOdliczanieSplash()");
				pozwolenieZapis = true;
				rozpocznijOdliczanieSplash();
			} else {
				if (debugLogs) Log.e("Solash", " \tinterstitial.isLoading() NOT \tinterstitial.isLoaded() NOT \turuchom()");
				uruchom();
			}
		}
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		// OnWindowFocusChanged event. Called when the current Window of the
		// activity gains or loses focus.
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (debugLogs) Log.e("ZOOMIN+", "\t\t SPLASH newConfig.orientation");
		}
	}
}
