/*
 * Fetches the book server's JSON and text. get() returns a 200 body as UTF-8 text and throws
 * otherwise. getList() turns a JSON array into beans through a per-call Parser lambda, so the
 * public methods only build the query string and the field mapping. All calls block, so they must
 * run off the main thread.
 */
package com.obnerel.reader.util;

import android.content.Context;
import android.net.Uri;

import com.obnerel.commonsurport.MLog;
import com.obnerel.reader.bean.BookWeb;
import com.obnerel.reader.bean.Chapter;
import com.obnerel.reader.bean.CommentBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** 书城服务器的请求; 列表从不为 null, 失败时为空 */
public class NetDataUtil {

	private static final String TAG = "NetDataUtil";

	/**
	 * A silent server ends in an IOException after 5 s to connect or 10 s per read, rather than
	 * hanging the caller's thread.
	 */
	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try {
			// Any status but 200 becomes an error carrying the URL and the code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Each public method supplies its own field mapping; a missing or mistyped key throws
	 * JSONException.
	 */
	private interface Parser<T> {
		T parse(JSONObject json) throws JSONException;
	}

	/** The JSON array at url, one bean per object; empty on any failure. */
	private static <T> ArrayList<T> getList(String url, Parser<T> parser) {
		ArrayList<T> list = new ArrayList<T>();
		try {
			JSONArray array = new JSONArray(get(url));
			for (int i = 0; i < array.length(); i++) {
				list.add(parser.parse(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			MLog.e(TAG, "getList() " + url, e);
			// Parsing is all or nothing. If the third of five objects lacks a key, the two already
			// parsed are dropped and the caller gets an empty list.
			list.clear();
		}
		return list;
	}

	public static ArrayList<Chapter> getChapters(Context context, String url,
			final int articleID) {
		// bookId comes from the request, not the JSON, and isRead stays 0 for fresh server
		// chapters.
		return getList(url + "?articleid=" + articleID, json -> {
			Chapter chapter = new Chapter();
			chapter.bookId = articleID;
			chapter.chapterId = json.getInt("chapterid");
			chapter.chapterName = json.getString("chaptername");
			return chapter;
		});
	}

	public static ArrayList<CommentBean> getBookComments(Context context, String url,
			String articleID) {
		// The id is a string here, so it is percent-encoded; null becomes an empty parameter.
		return getList(url + "?articleid=" + encode(articleID), json -> {
			CommentBean comment = new CommentBean();
			comment.poster = json.getString("poster");
			comment.posttext = json.getString("posttext");
			comment.picUrl = json.getString("picurl");
			comment.posttime = json.getLong("posttime");
			return comment;
		});
	}

	public static ArrayList<BookWeb> getGuess(Context context, String url, String userId,
			String articleID, int sortID, int page) {
		return getList(url + "?userid=" + encode(userId) + "&articleid=" + encode(articleID)
				+ "&sortid=" + sortID + "&page=" + page, json -> {
			BookWeb book = new BookWeb();
			book.articleID = json.getInt("articleid");
			book.sortid = json.getInt("sortid");
			book.size = json.getInt("size");
			book.articlename = json.getString("articlename");
			book.author = json.getString("author");
			book.caption = json.getString("caption");
			book.lastchapter = json.getString("lastchapter");
			book.intro = json.getString("intro");
			book.picUrl = json.getString("picurl");
			book.shortname = json.getString("shortname");
			return book;
		});
	}

	private static String encode(String value) {
		// Escaping keeps a value like "a&b" from adding a parameter of its own.
		return value == null ? "" : Uri.encode(value);
	}

	/** 章节内容; 失败时为 null */
	public static String getBookContents(Context context, String url, int articleID,
			int chapterId) {
		// Returns the raw body, not JSON; only IOException is caught.
		try {
			return get(url + "?articleid=" + articleID + "&chapterid=" + chapterId);
		} catch (IOException e) {
			MLog.e(TAG, "getBookContents() " + url, e);
			return null;
		}
	}
}
