// Stands in for the ad service's banner view: no registry here serves it. It inflates from a
// layout and shows no ad; no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Only the layout constructor exists here, with no listener or size setters.
 */
public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
