// Stands in for the ad service's AdRequest: no registry here serves it. Holds nothing; no network.
package com.google.android.gms.ads;

/**
 * Builder here has no targeting setters.
 */
public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
