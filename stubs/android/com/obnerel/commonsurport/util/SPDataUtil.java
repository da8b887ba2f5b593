/* Stand-in for the maker's support library (not available): the app's default preferences. */
package com.obnerel.commonsurport.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SPDataUtil {

	private SharedPreferences mPreferences;

	public SPDataUtil(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getStringValue(String key) {
		return mPreferences.getString(key, "");
	}

	public boolean getBooleanValue(String key) {
		return mPreferences.getBoolean(key, false);
	}
}
