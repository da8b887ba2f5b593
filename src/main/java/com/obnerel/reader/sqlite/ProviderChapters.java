/*
 * Stores and reads chapter rows in the chaptersinfo table of the same package-derived content
 * provider, keyed by the pair of bookid and chapterid. chapters2contentValues maps a Chapter to a
 * row for single inserts, updates, and the batch insert that insertChapterListToDB runs on a new
 * thread. The query methods turn the cursor back into Chapter objects, counts, or neighbouring
 * chapter ids. First, last, previous and next are taken from cursor position, so they rely on the
 * order in which the provider returns rows.
 */
package com.obnerel.reader.sqlite;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.obnerel.commonsurport.MLog;
import com.obnerel.reader.bean.Chapter;
import com.obnerel.reader.bean.FirstEndChapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProviderChapters {
	private static final String TAG = "ProviderChapters";
	private Context mContext;
	private ContentResolver mContentResolver;

	public String AUTHORITY;
	public Uri CONTENT_URI_CHAPTER;

	public ProviderChapters(Context context) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		AUTHORITY = mContext.getPackageName() + ".provider";
		CONTENT_URI_CHAPTER = Uri.parse("content://" + AUTHORITY
				+ "/chaptersinfo/");
	}

	private ContentValues chapters2contentValues(Chapter chapter) {
		ContentValues values = new ContentValues();
		values.put("chapterid", chapter.chapterId);
		values.put("chaptername", chapter.chapterName);
		values.put("bookid", chapter.bookId);
		values.put("isread", chapter.isRead);
		return values;
	}

	/**
	 * Matches a row by the bookid and chapterid pair, the same key that queryChapter and
	 * deleteChapter use. Nothing is written when no row matches.
	 */
	public void updateChapterToDB(Chapter chapter) {
		MLog.i(TAG, ":updateChapterToDB()");
		ContentValues values = chapters2contentValues(chapter);
		int result = mContentResolver.update(CONTENT_URI_CHAPTER, values,
				"bookid = ? and chapterid=?",
				new String[] { "" + chapter.bookId, "" + chapter.chapterId });
		if (result != 0) {
			MLog.i(TAG, "updateChapterToDB() success " + result);
		}
	}

	public boolean insertChapterToDB(Chapter chapter) {
		MLog.i(TAG, ":insertChapterToDB()");
		ContentValues values = chapters2contentValues(chapter);
		Uri uri = mContentResolver.insert(CONTENT_URI_CHAPTER, values);
		boolean result = false;
		if (uri != null) {
			result = true;
			MLog.i(TAG, "insertChapterToDB() success " + uri.toString());
		}
		return result;
	}

	/**
	 * Returns before the insert runs. The batch is done on a new thread and its outcome is only
	 * logged.
	 */
	public void insertChapterListToDB(final List<Chapter> chapterList) {
		MLog.i(TAG, ":insertChapterListToDB()");
		new Thread() {
			@Override
			public void run() {
				batchInsertChapterToDB(chapterList);
			}
		}.start();
	}

	/**
	 * Synchronized on this instance, so batches from the same ProviderChapters do not interleave.
	 * A null list is ignored; otherwise each chapter becomes one insert, and the whole list goes
	 * to applyBatch in a single call.
	 */
	public synchronized void batchInsertChapterToDB(
			List<Chapter> chapterList) {
		MLog.i(TAG, ":batchInsertChapterToDB()");
		if (chapterList == null) {
			return;
		}
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Iterator<Chapter> iterator = chapterList.iterator();
		while (iterator.hasNext()) {
			Chapter chapter = iterator.next();
			ContentValues values = chapters2contentValues(chapter);
			operations.add(ContentProviderOperation
					.newInsert(CONTENT_URI_CHAPTER).withValues(values).build());
		}
		try {
			mContentResolver.applyBatch(AUTHORITY, operations);
		} catch (RemoteException e) {
			MLog.e(TAG, "batchInsertChapterToDB RemoteException:", e);
		} catch (Exception e) {
			MLog.e(TAG, "batchInsertChapterToDB Exception:", e);
		}
	}

	/**
	 * Returns all chapters of one book in the provider's row order, or an empty list when the
	 * cursor is null or has no rows.
	 */
	public ArrayList<Chapter> queryChapterList(int bookid) {
		ArrayList<Chapter> chapters = new ArrayList<Chapter>();
		Cursor c = mContentResolver
				.query(CONTENT_URI_CHAPTER, null,
						"bookid = ? ",
						new String[] { "" + bookid }, null);
		if (c != null && c.moveToFirst()) {
			int chapterIdIndex = c
					.getColumnIndex("chapterid");
			int chapterNameIndex = c
					.getColumnIndex("chaptername");
			int bookidIndex = c
					.getColumnIndex("bookid");
			int isReadIndex = c.getColumnIndex("isread");
			do {
				Chapter chapter = new Chapter();
				chapter.chapterId = c.getInt(chapterIdIndex);
				chapter.chapterName = c.getString(chapterNameIndex);
				chapter.bookId = c.getInt(bookidIndex);
				chapter.isRead = c.getInt(isReadIndex);
				chapters.add(chapter);
			} while (c.moveToNext());
		}
		if (null != c) {
			c.close();
		}
		return chapters;
	}

	/**
	 * Counts the book's chapters whose isread is 1 by taking the row count of the filtered cursor.
	 * Returns 0 when the cursor is null or empty.
	 */
	public int queryReadedChaptersCount(int bookid) {
		Cursor c = mContentResolver.query(CONTENT_URI_CHAPTER, null,
				"bookid = ?  and isread=1", new String[] { ""
						+ bookid }, null);
		int chapterCount = 0;
		if (c != null && c.moveToFirst()) {
			chapterCount = c.getCount();
		}
		if (null != c) {
			c.close();
		}
		return chapterCount;
	}

	/**
	 * Returns null only when the query gives no cursor. Otherwise the first and last rows set
	 * firstChapterId and endChapterId, so for chapters returned as 3, 4, 9 the result is 3 and 9.
	 * With no rows, both fields keep the values FirstEndChapter was constructed with.
	 */
	public FirstEndChapter queryFirstEndChapter(int bookid) {
		FirstEndChapter firstEndChapter=null;
		Cursor c = mContentResolver
				.query(CONTENT_URI_CHAPTER, null,
						"bookid = ? ",
						new String[] { "" + bookid }, null);
		
		if (c != null) {
			int chapterIdIndex = c
					.getColumnIndex("chapterid");
			firstEndChapter = new FirstEndChapter();
			if (c.moveToFirst()) {
				firstEndChapter.firstChapterId = c.getInt(chapterIdIndex);
			}if (c.moveToLast()) {
				firstEndChapter.endChapterId = c.getInt(chapterIdIndex);
			}if (null != c) {
				c.close();
			}
		}
		return firstEndChapter;
	}

	public Chapter queryChapter(int bid, int chapterid) {
		// Never returns null. When the book has no such chapter, the new Chapter is returned with
		// its default fields.
		Chapter chapter = new Chapter();
		Cursor c = mContentResolver
				.query(CONTENT_URI_CHAPTER,
						null,
						"bookid = ? and chapterid=?",
						new String[] { "" + bid, "" + chapterid }, null);
		if (c != null && c.moveToFirst()) {
			int chapterNameIndex = c
					.getColumnIndex("chaptername");
			int chapterIdIndex = c
					.getColumnIndex("chapterid");
			int bookidIndex = c
					.getColumnIndex("bookid");
			int isReadIndex = c.getColumnIndex("isread");
			chapter.chapterId = c.getInt(chapterIdIndex);
			chapter.chapterName = c.getString(chapterNameIndex);
			chapter.bookId = c.getInt(bookidIndex);
			chapter.isRead = c.getInt(isReadIndex);
		}
		if (null != c) {
			c.close();
		}
		return chapter;
	}

	public int deleteChapter(Chapter chapter) {
		// Deletes by the bookid and chapterid pair and returns the row count. Exceptions are
		// logged and give 0.
		MLog.i(TAG, "deleteChapter() id=" + chapter.chapterId);
		int rowCount = 0;
		try {
			rowCount = mContentResolver
					.delete(CONTENT_URI_CHAPTER, "bookid = ? and chapterid=?",
							new String[] { "" + chapter.bookId,
							"" + chapter.chapterId });
		} catch (Exception e) {
			MLog.e(TAG, "", e);
		}
		return rowCount;
	}

	public int deleteBookChapters(int bookID) {
		// Removes every chapter of one book and returns the count. Failures are logged as warnings
		// and give 0.
		MLog.i(TAG, "deleteBookChapters() id=" + bookID);
		int rowCount = 0;
		try {
			rowCount = mContentResolver.delete(CONTENT_URI_CHAPTER,
					"bookid = ? ",
					new String[] { "" + bookID });
		} catch (Exception e) {
			MLog.w(TAG, "", e);
		}
		return rowCount;
	}

	/**
	 * 查询某一章节的上一章
	 */
	public int queryPreChapterId(int bid, int chapterid) {
		// Takes the last of the book's rows with a smaller chapterid. For chapters 1, 2, 5, 7 and
		// chapterid 5, this yields 2 when rows come back in ascending id order. A result of 0
		// means no earlier chapter was found.
		Cursor c = mContentResolver
				.query(CONTENT_URI_CHAPTER,
						null,
						"bookid = ? and chapterid <?",
						new String[] { "" + bid, "" + chapterid }, null);
		int pre_chapterid = 0;
		if (c != null && c.moveToLast()) {
			int chapterIdIndex = c
					.getColumnIndex("chapterid");
			pre_chapterid = c.getInt(chapterIdIndex);
		}
		if (null != c) {
			c.close();
		}
		return pre_chapterid;
	}

	/**
	 * 查询某一章节的下一章
	 */
	public int queryNextChapterId(int bid, int chapterid) {
		// Takes the first row with a larger chapterid. For chapters 1, 2, 5, 7 and chapterid 5,
		// this yields 7 under ascending order. A result of 0 means no later chapter was found.
		Cursor c = mContentResolver
				.query(CONTENT_URI_CHAPTER,
						null,
						"bookid = ? and chapterid >?",
						new String[] { "" + bid, "" + chapterid }, null);
		int nextchapter_id = 0;
		if (c != null && c.moveToFirst()) {
			int chapterIdIndex = c
					.getColumnIndex("chapterid");
			nextchapter_id = c.getInt(chapterIdIndex);
		}
		if (null != c) {
			c.close();
		}
		return nextchapter_id;
	}
}
