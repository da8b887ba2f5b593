/* Stand-in for the maker's support library (not available). */
package com.obnerel.commonsurport.imgload;

import android.content.Context;

import java.io.File;

public class MyFilesManager {

	/** The app's image cache folder, made if missing; ends with a separator. */
	public static String getCacheImgDir(Context context) {
		File dir = new File(context.getCacheDir(), "img");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
