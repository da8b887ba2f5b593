/*
 * Stand-in for the maker's image library (not available): loads an image over HTTP off the main
 * thread, keeps it in MyFilesManager.getCacheImgDir and sets it on the view.
 */
package com.obnerel.android.core.models.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.obnerel.commonsurport.MLog;
import com.obnerel.commonsurport.imgload.ImgLoader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ImgCacheManager {

	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Bitmap mLoadingImage;
	private Bitmap mLoadfailImage;
	private boolean mIsScale;

	private ImgCacheManager(Context context) {
		mContext = context;
	}

	public static ImgCacheManager create(Context context) {
		return new ImgCacheManager(context);
	}

	public void configLoadingImage(Bitmap bitmap) {
		mLoadingImage = bitmap;
	}

	public void configLoadfailImage(Bitmap bitmap) {
		mLoadfailImage = bitmap;
	}

	/** Scales the image to the view's size. */
	public void configIsScale(boolean isScale) {
		mIsScale = isScale;
	}

	public void display(final ImageView view, final String url) {
		if (mLoadingImage != null) {
			view.setImageBitmap(mLoadingImage);
		}
		new Thread() {
			public void run() {
				final Bitmap bitmap = load(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Bitmap shown = bitmap == null ? mLoadfailImage : bitmap;
						if (shown != null && mIsScale && view.getWidth() > 0
								&& view.getHeight() > 0) {
							shown = Bitmap.createScaledBitmap(shown, view.getWidth(),
									view.getHeight(), true);
						}
						if (shown != null) {
							view.setImageBitmap(shown);
						}
					}
				});
			}
		}.start();
	}

	private Bitmap load(String url) {
		ImgLoader loader = ImgLoader.getInstance(mContext);
		Bitmap bitmap = loader.getCacheBmp(url);
		if (bitmap == null && url != null) {
			try (InputStream in = new URL(url).openStream()) {
				File tmp = File.createTempFile("img", null, new File(loader.getCachePath(url))
						.getParentFile());
				Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				tmp.renameTo(new File(loader.getCachePath(url)));
				bitmap = loader.getCacheBmp(url);
			} catch (Exception e) {
				MLog.e("ImgCacheManager", "load() " + url, e);
			}
		}
		return bitmap;
	}
}
