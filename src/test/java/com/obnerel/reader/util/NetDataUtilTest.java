/*
 * Exercises NetDataUtil's four fetches (chapter lists, chapter text, comments and related books)
 * against the URLs in NetWorkSetting, checking the list sizes and chosen fields of the parsed
 * beans. It also checks that every fetch gives an empty list, or null for chapter text, when
 * nothing listens at the URL. A last test shows a cover through ImgCacheManager and checks that
 * the loaded image ends up in the ImgLoader cache.
 */
package com.obnerel.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.obnerel.android.core.models.imgcache.ImgCacheManager;
import com.obnerel.commonsurport.imgload.ImgLoader;
import com.obnerel.reader.ServerTest;
import com.obnerel.reader.bean.BookWeb;
import com.obnerel.reader.bean.Chapter;
import com.obnerel.reader.bean.CommentBean;

import bookserver.BookServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class NetDataUtilTest extends ServerTest {

	private Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void getsChaptersAndTheirTexts() {
		ArrayList<Chapter> chapters = NetDataUtil.getChapters(mContext, NetWorkSetting.CHAPTER_URL, 2);
		assertEquals(2, chapters.size());
		assertEquals("第二章 夜雨", chapters.get(1).chapterName);
		assertEquals(2, chapters.get(1).bookId);
		assertEquals(8, NetDataUtil.getChapters(mContext, NetWorkSetting.CHAPTER_URL, 1).get(2).chapterId);
		assertEquals("河水很急，渡船只有一条。", NetDataUtil.getBookContents(mContext,
				NetWorkSetting.CHAPTER_CONTENT_URL, 1, 5));
		// A chapter that is not found gives null rather than an empty string.
		assertNull(NetDataUtil.getBookContents(mContext, NetWorkSetting.CHAPTER_CONTENT_URL, 2, 5));
	}

	@Test
	public void getsCommentsAndRelatedBooks() {
		ArrayList<CommentBean> comments = NetDataUtil.getBookComments(mContext,
				NetWorkSetting.GET_COMMENT_URL, "2");
		assertEquals(1, comments.size());
		assertEquals("听雨", comments.get(0).poster);
		assertEquals(1700020000L, comments.get(0).posttime);
		assertEquals(6, NetDataUtil.getBookComments(mContext, NetWorkSetting.GET_COMMENT_URL, "1").size());

		ArrayList<BookWeb> related = NetDataUtil.getGuess(mContext, NetWorkSetting.GUESS_URL, "u1", "2", 1, 0);
		assertEquals(6, related.size());
		assertEquals("山海行记", related.get(0).articlename);
		assertEquals(7, related.get(5).articleID);
		assertTrue(NetDataUtil.getGuess(mContext, NetWorkSetting.GUESS_URL, "u1", "8", 2, 0).isEmpty());
	}

	@Test
	public void answersEmptyWhenTheServerIsDown() throws Exception {
		// Port 0 takes any free port, and stopping at once leaves a URL on which nothing answers,
		// so every request below fails to connect.
		BookServer down = new BookServer(0);
		down.stop();
		assertTrue(NetDataUtil.getChapters(mContext, down.getUrl() + "/chapters", 1).isEmpty());
		assertTrue(NetDataUtil.getBookComments(mContext, down.getUrl() + "/comments", "1").isEmpty());
		assertTrue(NetDataUtil.getGuess(mContext, down.getUrl() + "/guess", "", "1", 1, 0).isEmpty());
		assertNull(NetDataUtil.getBookContents(mContext, down.getUrl() + "/content", 1, 3));
	}

	@Test
	public void aDisplayedCoverIsCached() throws Exception {
		String url = stubBook(1).picUrl;
		ImageView view = new ImageView(mContext);
		ImgCacheManager.create(mContext).display(view, url);
		// display loads on its own thread and sets the bitmap through a main-looper handler, so
		// the drawable appears only after the test has waited.
		waitFor(() -> view.getDrawable() != null);
		// getInstance makes a new loader on each call, so this passes only because the cache is a
		// file named from the URL's hash, which display wrote before it set the view.
		assertNotNull(ImgLoader.getInstance(mContext).getCacheBmp(url));
	}
}
