/* Stand-in for the maker's support library (not available). */
package com.obnerel.commonsurport.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

	/** 字数: 12345 -> "1.2万字", 800 -> "800字" */
	public static String formatBookSize(int size) {
		if (size < 10000) {
			return size + "字";
		}
		return String.format(Locale.US, "%.1f万字", size / 10000f);
	}

	public static String getFormatDateTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
	}
}
