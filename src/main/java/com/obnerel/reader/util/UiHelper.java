/*
 * Starts the chapter and reading screens. Reading always goes through startRead, which passes the
 * article id and chapter id as ActRead's two extras. The chapter screen instead takes its book
 * from MyApplication.
 */
package com.obnerel.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnerel.reader.MyApplication;
import com.obnerel.reader.bean.Book;
import com.obnerel.reader.bean.BookWeb;
import com.obnerel.reader.bean.Chapter;
import com.obnerel.reader.ui.ActChapter;
import com.obnerel.reader.ui.ActRead;

/** 界面跳转 */
public class UiHelper {

	/** 设置当前书籍并打开目录界面; 调用者可传入 application context, 故以新任务启动 */
	public static void startChapterActivity(Context context, BookWeb bookWeb) {
		((MyApplication) context.getApplicationContext()).setCurrentBook(bookWeb);
		Intent intent = new Intent(context, ActChapter.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void startReadWebBook(Activity activity, BookWeb bookWeb, int chapterId) {
		// A catalog book is keyed by its article id.
		startRead(activity, bookWeb.articleID, chapterId);
	}

	/** chapter 为 null 时从书籍保存的章节开始读 */
	public static void startReadLocalBook(Activity activity, Book book, Chapter chapter) {
		startRead(activity, book.id, chapter == null ? book.chapterID : chapter.chapterId);
	}

	/**
	 * Started from an Activity, so unlike startChapterActivity no new-task flag is needed.
	 */
	private static void startRead(Activity activity, int articleID, int chapterId) {
		Intent intent = new Intent(activity, ActRead.class);
		intent.putExtra(ActRead.EXTRA_ARTICLE_ID, articleID);
		intent.putExtra(ActRead.EXTRA_CHAPTER_ID, chapterId);
		activity.startActivity(intent);
	}

	/** 百度联盟 icon 广告: 广告服务的替身, 什么也不显示 */
	public static void showBaiDuIconAD(Activity activity) {
	}
}
