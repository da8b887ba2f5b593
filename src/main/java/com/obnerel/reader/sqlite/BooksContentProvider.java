/*
 * Serves two SQLite tables through one provider. onCreate registers each table name under the
 * package's ".provider" authority. Every operation resolves its URI back to a table name through
 * table() and then passes the call to a single SQLiteOpenHelper. Selection, projection and sort
 * order reach SQLite unchanged.
 */
package com.obnerel.reader.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The bookinfo and chaptersinfo tables behind ProviderBooks and ProviderChapters, on the
 * authority packageName + ".provider".
 */
public class BooksContentProvider extends ContentProvider {

	/**
	 * A table's index here is its UriMatcher code, so reordering entries changes which table a
	 * code names.
	 */
	private static final String[] TABLES = { "bookinfo", "chaptersinfo" };

	private UriMatcher mUriMatcher;
	private DBHelper mDBHelper;

	@Override
	public boolean onCreate() {
		String authority = getContext().getPackageName() + ".provider";
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		for (int i = 0; i < TABLES.length; i++) {
			mUriMatcher.addURI(authority, TABLES[i], i);
		}
		mDBHelper = new DBHelper(getContext());
		return true;
	}

	/**
	 * All operations share this, so any other URI fails with IllegalArgumentException before the
	 * database is opened.
	 */
	private String table(Uri uri) {
		int match = mUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mDBHelper.getReadableDatabase().query(table(uri), projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/" + table(uri);
	}

	/** Returns null when the row is refused, for example a second row with the same bookid. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDBHelper.getWritableDatabase().insert(table(uri), null, values);
		// SQLiteDatabase.insert yields -1 when the row is not stored, such as on a UNIQUE conflict
		// on bookid. Otherwise the new row id is appended to the request URI.
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDBHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return mDBHelper.getWritableDatabase().update(table(uri), values, selection,
				selectionArgs);
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			// Version 1 of reader.db; raising the number makes onUpgrade run on existing installs.
			super(context, "reader.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE bookinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " bookid INTEGER UNIQUE, bookname TEXT, filepath TEXT, raw_filepath TEXT,"
					+ " iscollect INTEGER, readPercent INTEGER, chapterID INTEGER, bookpic BLOB,"
					+ " bookpicurl TEXT, bookintro TEXT, author TEXT, booksize INTEGER,"
					+ " caption TEXT, last_chapter TEXT)");
			db.execSQL("CREATE TABLE chaptersinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " chapterid INTEGER, chaptername TEXT, bookid INTEGER, isread INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every shelved book and chapter, then recreates empty tables.
			db.execSQL("DROP TABLE IF EXISTS bookinfo");
			db.execSQL("DROP TABLE IF EXISTS chaptersinfo");
			onCreate(db);
		}
	}
}
