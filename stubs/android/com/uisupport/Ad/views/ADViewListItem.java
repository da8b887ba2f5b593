/* Stand-in for the ad service (not rebuilt): an empty list-row ad view. */
package com.uisupport.Ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ADViewListItem extends View {

	public ADViewListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
