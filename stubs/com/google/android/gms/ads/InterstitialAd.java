// Stands in for the ad service's interstitial: no registry here serves it. loadAd loads at once
// with no network; show shows nothing and uses the loaded ad up.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * setAdUnitId is ignored; the real loadAd needs an id first.
 */
public class InterstitialAd {

	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
	}
}
