/*
 * Opens one chapter for reading. onCreate reads the ids from the intent, shows the stored
 * chapter's title and saves it as read. A background thread then fetches the text and posts it to
 * the content view. loadContent prefers a previously downloaded file in the image-cache directory
 * and falls back to the server.
 */
package com.obnerel.reader.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import cc.appmaker.A619.R;

import com.obnerel.commonsurport.MLog;
import com.obnerel.commonsurport.imgload.MyFilesManager;
import com.obnerel.reader.bean.Chapter;
import com.obnerel.reader.sqlite.ProviderChapters;
import com.obnerel.reader.util.NetDataUtil;
import com.obnerel.reader.util.NetWorkSetting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** 阅读界面: 显示一章的标题和内容, 并标记为已读 */
public class ActRead extends Activity {

	private static final String TAG = "ActRead";
	public static final String EXTRA_ARTICLE_ID = "book_article_Id";
	public static final String EXTRA_CHAPTER_ID = "chapter_id";

	private Handler mHandler = new Handler();
	private int mArticleID;
	private int mChapterId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_read);
		mArticleID = getIntent().getIntExtra(EXTRA_ARTICLE_ID, 0);
		mChapterId = getIntent().getIntExtra(EXTRA_CHAPTER_ID, 0);

		ProviderChapters providerChapters = new ProviderChapters(getApplicationContext());
		// The chapter must already be stored for this book. The read flag is written before any
		// text loads, so merely opening a chapter marks it read.
		Chapter chapter = providerChapters.queryChapter(mArticleID, mChapterId);
		((TextView) findViewById(R.id.read_title_TV)).setText(chapter.chapterName);
		chapter.isRead = 1;
		providerChapters.updateChapterToDB(chapter);

		// File and network access stay off the main thread; only setText is posted back.
		new Thread() {
			public void run() {
				final String content = loadContent();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						((TextView) findViewById(R.id.read_content_TV)).setText(content);
					}
				});
			}
		}.start();
	}

	/** 先读全本下载的文件, 没有则从网上取 */
	private String loadContent() {
		// The name joins both ids as decimal text, so article 1, chapter 3 gives "13.txt" in the
		// cache directory.
		File file = new File(MyFilesManager.getCacheImgDir(getApplicationContext())
				+ mArticleID + mChapterId + ".txt");
		// A file of five bytes or fewer is ignored and fetched instead. A read error also falls
		// through to the network.
		if (file.exists() && file.length() > 5) {
			try {
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				MLog.e(TAG, "loadContent() " + file, e);
			}
		}
		// Returns null when the request fails, and the content view then shows nothing.
		return NetDataUtil.getBookContents(getApplicationContext(),
				NetWorkSetting.CHAPTER_CONTENT_URL, mArticleID, mChapterId);
	}
}
