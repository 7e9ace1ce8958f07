// Stand-in for Google Mobile Ads' AdRequest, which no registry here serves: a plain request that
// AdHelper builds and hands to the AdView stand-in. Nothing is requested from anywhere.
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	public static class Builder {
		/**
		 * Ignores the id, which the real builder registers as a test device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
