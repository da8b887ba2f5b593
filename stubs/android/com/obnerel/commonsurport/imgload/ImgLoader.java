/* Stand-in for the maker's support library (not available): reads the cache ImgCacheManager fills. */
package com.obnerel.commonsurport.imgload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImgLoader {

	private Context mContext;

	private ImgLoader(Context context) {
		mContext = context.getApplicationContext();
	}

	public static ImgLoader getInstance(Context context) {
		return new ImgLoader(context);
	}

	/** The file an image URL is cached in. */
	public String getCachePath(String url) {
		return MyFilesManager.getCacheImgDir(mContext) + Integer.toHexString(url.hashCode())
				+ ".img";
	}

	/** The cached image for a URL, or null. */
	public Bitmap getCacheBmp(String url) {
		return url == null ? null : BitmapFactory.decodeFile(getCachePath(url));
	}
}
