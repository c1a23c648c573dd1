/*
 * Stand-in for the ad service's request: it carries nothing, since the stand-in never asks a server.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
