/* Stand-in for the maker's analytics service (not rebuilt): records nothing. */
package com.obnerel.commonsurport.componet.postreport.util;

import android.app.Activity;

public class YJRAnalysis {

	public static void addActBegin() {
	}

	public static void addActEnd(Activity activity) {
	}
}
