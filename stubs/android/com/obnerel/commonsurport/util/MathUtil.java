/* Stand-in for the maker's support library (not available). */
package com.obnerel.commonsurport.util;

import java.util.Random;

public class MathUtil {

	private static final Random RANDOM = new Random();

	/** 0 .. n-1 */
	public static int getRandomInt(int n) {
		return RANDOM.nextInt(n);
	}
}
