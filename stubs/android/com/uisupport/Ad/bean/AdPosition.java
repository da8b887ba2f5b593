/* Stand-in for the ad service (not rebuilt): an ad position. */
package com.uisupport.Ad.bean;

public class AdPosition {

	private String mShowAdId;

	public AdPosition(String showAdId) {
		mShowAdId = showAdId;
	}

	public String getPositionShowAdId() {
		return mShowAdId;
	}
}
