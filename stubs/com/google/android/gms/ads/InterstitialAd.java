/*
 * Stand-in for the ad service's interstitial: the ad service is not rebuilt here. It never fills:
 * a second after loadAd, as an answer from the ad server might come, it reports onAdFailedToLoad
 * (no fill) on the main thread; isLoading is true until then and isLoaded stays false.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private AdListener listener = new AdListener() {
	};
	private boolean loading;

	public InterstitialAd(final Context context) {
	}

	public void setAdListener(final AdListener adListener) {
		listener = adListener;
	}

	public void loadAd(final AdRequest request) {
		loading = true;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				loading = false;
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		}, 1000);
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
