/*
 * Builds an ad request that marks the emulator and one listed device as test devices, then loads
 * it into the given banner view.
 */
package com.obtato.propertymanagement.helper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdHelper {
	public static void loadBannerAd(AdView adView) {
		AdRequest adRequest = new AdRequest
			.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("356567052289749") 
			.build();
		adView.loadAd(adRequest);
	} 
}
