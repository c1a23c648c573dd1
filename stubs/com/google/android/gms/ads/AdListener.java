/*
 * Stand-in for the ad service's listener: the ad service is not part of this app and is not
 * rebuilt here. Only the callbacks that the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(final int errorCode) {
	}

	public void onAdClosed() {
	}
}
