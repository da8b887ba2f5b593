/* Stand-in for the maker's support library (not available). */
package com.obnerel.commonsurport.util;

import android.content.Context;
import android.widget.Toast;

public class UIUtil {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
