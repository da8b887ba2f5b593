/* Stand-in for the ad service (not rebuilt): shows no ad, only keeps the id it was given as its tag. */
package com.uisupport.Ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.uisupport.Ad.bean.AdInfo;

public class ADViewGallery extends LinearLayout {

	public ADViewGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showAd(Context context, AdInfo adInfo, String position) {
		setTag(adInfo.adid);
	}
}
