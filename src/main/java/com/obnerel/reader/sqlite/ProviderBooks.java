/*
 * Stores and reads book records through a content provider whose authority is built from the app's
 * package name, mapping each Book to a row in the bookinfo table and back. Every write goes
 * through book2ContentValues, which also encodes the cover image as PNG bytes. The row then goes
 * out as a single insert, an update, or a batched insert that insertBookListToDB runs on a new
 * thread. Reads rebuild Book objects column by column and decode the stored cover bytes back into
 * a Bitmap, and update, query and delete all match rows on the bookid column.
 */
package com.obnerel.reader.sqlite;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;

import com.obnerel.commonsurport.MLog;
import com.obnerel.commonsurport.imgload.ImgLoader;
import com.obnerel.reader.bean.Book;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProviderBooks {

	private static final String TAG = "BookProvider";
	private Context mContext;
	private ContentResolver mContentResolver;

	/**
	 * This and CONTENT_URI_BOOKINFO come from the same package-derived string, so applyBatch and
	 * the single-row calls reach the same provider.
	 */
	public String AUTHORITY;
	public Uri CONTENT_URI_BOOKINFO;

	public ProviderBooks(Context context) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		AUTHORITY = mContext.getPackageName() + ".provider";
		CONTENT_URI_BOOKINFO = Uri.parse("content://" + AUTHORITY
				+ "/bookinfo/");
	}

	private ContentValues book2ContentValues(Book book) {
		ContentValues values = new ContentValues();
		values.put("bookid", book.id);
		values.put("bookname", book.name);
		// Concatenating with "" turns a null path into the text "null" rather than a SQL NULL.
		values.put("filepath", "" + book.filePath);
		values.put("raw_filepath", "" + book.rawFilePath);
		values.put("iscollect", book.iscollect);
		values.put("readPercent", book.readPercent);
		values.put("chapterID", book.chapterID);
		values.put("bookpicurl", book.pic_url);
		values.put("bookintro", book.intro);
		values.put("author", book.author);
		values.put("booksize", book.bookSize);
		values.put("caption", book.caption);
		values.put("last_chapter", book.last_chapter);
		// The image loader's cache, keyed by pic_url, is tried first. A recycled bitmap can no
		// longer be compressed, so in that case, or on a cache miss, the Book's own book_pic is
		// used instead.
		Bitmap bmp = ImgLoader.getInstance(mContext).getCacheBmp(book.pic_url);
		if (bmp != null && !bmp.isRecycled()) {
			bmp2ContentValues(values, bmp);
		} else {
			bmp2ContentValues(values, book.book_pic);
		}
		return values;
	}

	/**
	 * Writes the bitmap as PNG under the "bookpic" key. A null bitmap still stores an empty byte
	 * array. If an IOException occurs, it is logged and the key is left unset.
	 */
	public void bmp2ContentValues(ContentValues initialValues, Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		try {
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			}
			// The flush must come before toByteArray, or bytes still held in the
			// BufferedOutputStream would be missing from the blob.
			bos.flush();
			initialValues.put("bookpic", baos.toByteArray());
		} catch (IOException e) {
			MLog.e(TAG, e.toString());
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				MLog.e(TAG, "", e);
			}
		}
	}

	/**
	 * Rewrites every column, cover included, of the rows whose bookid equals book.id. When nothing
	 * matches, no row is created and the caller is not told.
	 */
	public void updateBookToDB(Book book) {
		MLog.i(TAG, ":updateBookToDB()");
		ContentValues values = book2ContentValues(book);
		int result = mContentResolver.update(CONTENT_URI_BOOKINFO, values,
				"bookid = ?", new String[] { ""
						+ book.id });
		if (result != 0) {
			MLog.i(TAG, "updateBookToDB() success " + result);
		}
	}

	/**
	 * Returns true only when the provider hands back a URI for the new row.
	 */
	public boolean insertBookToDB(Book book) {
		MLog.i(TAG, ":insertBookToDB()");
		ContentValues values = book2ContentValues(book);
		Uri uri = mContentResolver.insert(CONTENT_URI_BOOKINFO, values);
		boolean result = false;
		if (uri != null) {
			result = true;
			MLog.i(TAG, "insertBookToDB() success " + uri.toString());
		}
		return result;
	}

	/**
	 * Returns at once and the insert runs on a new thread, so the caller gets no result or error
	 * back. The list is read on that thread, so changing it afterwards may race with the insert.
	 */
	public void insertBookListToDB(final List<Book> bookList, final int bookType) {
		MLog.i(TAG, ":insertBookListToDB()");
		new Thread() {
			@Override
			public void run() {
				batchInsertBookToDB(bookList, bookType);
			}
		}.start();
	}

	/**
	 * Synchronized on this instance, so batches started from the same ProviderBooks run one after
	 * another. A null list is ignored, each book becomes one insert operation, and any failure
	 * from applyBatch is only logged.
	 */
	public synchronized void batchInsertBookToDB(
			List<Book> bookList, int bookType) {
		MLog.i(TAG, ":batchInsertBookToDB()");
		if (bookList == null) {
			return;
		}
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Iterator<Book> iterator = bookList.iterator();
		while (iterator.hasNext()) {
			Book book = iterator.next();
			ContentValues values = book2ContentValues(book);
			operations.add(ContentProviderOperation
					.newInsert(CONTENT_URI_BOOKINFO).withValues(values).build());
		}
		try {
			mContentResolver.applyBatch(AUTHORITY, operations);
		} catch (RemoteException e) {
			MLog.e(TAG, "batchInsertBookToDB RemoteException:", e);
		} catch (Exception e) {
			MLog.e(TAG, "batchInsertBookToDB Exception:", e);
		}
	}

	/**
	 * Returns every row as a Book in the provider's order, or an empty list when the cursor is
	 * null or has no rows. Column indexes are looked up once, before the row loop.
	 */
	public ArrayList<Book> queryBookList() {
		ArrayList<Book> books = new ArrayList<Book>();
		Cursor c = mContentResolver.query(CONTENT_URI_BOOKINFO, null, null,
				null, null);
		if (c != null && c.moveToFirst()) {
			int bookIdIndex = c
					.getColumnIndex("bookid");
			int bookPathIndex = c
					.getColumnIndex("filepath");
			int bookRawPathIndex = c
					.getColumnIndex("raw_filepath");
			int bookNameIndex = c
					.getColumnIndex("bookname");
			int percentIndex = c
					.getColumnIndex("readPercent");
			int collectIndex = c
					.getColumnIndex("iscollect");
			int chapterIdIndex = c
					.getColumnIndex("chapterID");
			int bookPicIndex = c
					.getColumnIndex("bookpic");
			int bookpicurlIndex = c
					.getColumnIndex("bookpicurl");
			int bookIntroIndex = c
					.getColumnIndex("bookintro");
			int bookAuthorIndex = c
					.getColumnIndex("author");
			int bookSizeIndex = c
					.getColumnIndex("booksize");
			int captionIndex = c
					.getColumnIndex("caption");
			int last_chapterIndex = c
					.getColumnIndex("last_chapter");
			do {
				Book book = new Book();
				book.id = c.getInt(bookIdIndex);
				book.name = c.getString(bookNameIndex);
				book.filePath = c.getString(bookPathIndex);
				book.rawFilePath = c.getString(bookRawPathIndex);
				book.iscollect = c.getInt(collectIndex);
				book.readPercent = c.getInt(percentIndex);
				book.chapterID= c.getInt(chapterIdIndex);
				book.pic_url=c.getString(bookpicurlIndex);
				book.intro=c.getString(bookIntroIndex);
				book.author=c.getString(bookAuthorIndex);
				book.bookSize=c.getInt(bookSizeIndex);
				book.caption=c.getString(captionIndex);
				book.last_chapter=c.getString(last_chapterIndex);
				// An empty blob, stored when no bitmap was available, cannot be decoded, so
				// BitmapFactory gives back null for it.
				byte[] by = c.getBlob(bookPicIndex);
				if (by != null) {
					book.book_pic = BitmapFactory.decodeByteArray(by, 0, by.length);
				}
				books.add(book);
			} while (c.moveToNext());
		}
		if (null != c) {
			c.close();
		}
		return books;
	}

	/**
	 * Never returns null. When no row matches, the new Book is returned with its default field
	 * values. Only the first matching row is read.
	 */
	public Book queryBook(int bookid) {
		Book book = new Book();
		Cursor c = mContentResolver.query(CONTENT_URI_BOOKINFO, null,
				"bookid = ?" , new String[]{""
						+ bookid}, null);
		if (c != null && c.moveToFirst()) {
			int bookIdIndex = c
					.getColumnIndex("bookid");
			int bookPathIndex = c
					.getColumnIndex("filepath");
			int bookRawPathIndex = c
					.getColumnIndex("raw_filepath");
			int bookNameIndex = c
					.getColumnIndex("bookname");
			int percentIndex = c
					.getColumnIndex("readPercent");
			int collectIndex = c
					.getColumnIndex("iscollect");
			int chapterIdIndex = c
					.getColumnIndex("chapterID");
			int bookPicIndex = c
					.getColumnIndex("bookpic");
			int bookpicurlIndex = c
					.getColumnIndex("bookpicurl");
			int bookIntroIndex = c
					.getColumnIndex("bookintro");
			int bookAuthorIndex = c
					.getColumnIndex("author");
			int bookSizeIndex = c
					.getColumnIndex("booksize");
			int captionIndex = c
					.getColumnIndex("caption");
			int last_chapterIndex = c
					.getColumnIndex("last_chapter");
			book.id = c.getInt(bookIdIndex);
			book.name = c.getString(bookNameIndex);
			book.filePath = c.getString(bookPathIndex);
			book.rawFilePath = c.getString(bookRawPathIndex);
			book.iscollect = c.getInt(collectIndex);
			book.readPercent = c.getInt(percentIndex);
			book.chapterID= c.getInt(chapterIdIndex);
			book.pic_url=c.getString(bookpicurlIndex);
			book.intro=c.getString(bookIntroIndex);
			book.author=c.getString(bookAuthorIndex);
			book.bookSize=c.getInt(bookSizeIndex);
			book.caption=c.getString(captionIndex);
			book.last_chapter=c.getString(last_chapterIndex);
			byte[] by = c.getBlob(bookPicIndex);
			if (by != null) {
				book.book_pic = BitmapFactory.decodeByteArray(by, 0, by.length);
			}
		}
		if (null != c) {
			c.close();
		}
		return book;
	}
	
	/**
	 * Returns the number of rows removed. Any exception from the provider is logged and reported
	 * as 0.
	 */
	public int deleteBook(String id) {
		MLog.i(TAG, "deleteBook() id=" + id);
		int rowCount = 0;
		try {
			rowCount = mContentResolver
					.delete(CONTENT_URI_BOOKINFO, "bookid = ?", new String[] {
							"" + id });
		} catch (Exception e) {
			MLog.e(TAG, "", e);
		}
		return rowCount;
	}
}
