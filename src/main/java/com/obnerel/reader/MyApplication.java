/*
 * Keeps one shared BookWeb object, set before the chapter screen starts, so it can reach that
 * screen without an intent extra.
 */
package com.obnerel.reader;

import android.app.Application;

import com.obnerel.reader.bean.BookWeb;

public class MyApplication extends Application {

	/** 当前打开的书, 由 UiHelper 在启动目录界面前设置 */
	private BookWeb mCurrentBook;

	public BookWeb getCurrentBook() {
		return mCurrentBook;
	}

	public void setCurrentBook(BookWeb book) {
		mCurrentBook = book;
	}
}
