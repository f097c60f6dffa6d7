// Stand-in for the legacy AdMob SDK's AdRequest: the ad network can't be had, nothing is asked.
package com.google.ads;

public class AdRequest {

	/**
	 * The id is ignored here; the real AdRequest marks that device for test ads.
	 */
	public AdRequest addTestDevice(String deviceId) {
		return this;
	}
}
