/* Stand-in for the ad service (not rebuilt): holds no ads unless a test's own call adds one. */
package com.uisupport.Ad;

import com.uisupport.Ad.bean.AdPosition;

import java.util.ArrayList;

public class AdStroeDatas {

	private static ArrayList<AdPosition> sBottomAds = new ArrayList<AdPosition>();

	public static ArrayList<AdPosition> getBottomAds() {
		return sBottomAds;
	}
}
