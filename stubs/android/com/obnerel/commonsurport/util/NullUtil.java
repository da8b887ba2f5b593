/* Stand-in for the maker's support library (not available). */
package com.obnerel.commonsurport.util;

import java.util.Collection;

public class NullUtil {

	/** null or empty */
	public static boolean isNull(String value) {
		return value == null || value.length() == 0;
	}

	/** null or empty */
	public static boolean isNull(Collection<?> value) {
		return value == null || value.isEmpty();
	}
}
