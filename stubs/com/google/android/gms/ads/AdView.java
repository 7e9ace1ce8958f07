// Stand-in for Google Mobile Ads' AdView, which no registry here serves: a plain view that keeps
// the banner's slot in the layouts and shows no ad. It makes no network call.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Empty here, while the real AdView requests and shows an ad.
	 */
	public void loadAd(AdRequest adRequest) {
	}
}
