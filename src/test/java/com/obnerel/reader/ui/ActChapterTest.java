/*
 * Drives ActChapter end to end against the shared BookServer. Each test opens the screen through
 * UiHelper as the app would, claims the started activity, and polls the main looper until server
 * results have been posted back. mBooks and mChapters seed or inspect what the screen stores.
 * Lifecycle steps are run by hand where a test depends on load timing.
 */
package com.obnerel.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.appmaker.A619.R;

import com.obnerel.commonsurport.imgload.MyFilesManager;
import com.obnerel.commonsurport.util.FileUtil;
import com.obnerel.commonsurport.util.StringUtil;
import com.obnerel.reader.MyApplication;
import com.obnerel.reader.ServerTest;
import com.obnerel.reader.bean.Book;
import com.obnerel.reader.bean.BookWeb;
import com.obnerel.reader.bean.Chapter;
import com.obnerel.reader.sqlite.ProviderBooks;
import com.obnerel.reader.sqlite.ProviderChapters;
import com.obnerel.reader.util.UiHelper;
import com.uisupport.Ad.AdStroeDatas;
import com.uisupport.Ad.bean.AdPosition;
import com.uisupport.widget.TextProgressBar;

import bookserver.BookServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

public class ActChapterTest extends ServerTest {

	private Application mApp = RuntimeEnvironment.getApplication();
	private ProviderBooks mBooks = new ProviderBooks(mApp);
	private ProviderChapters mChapters = new ProviderChapters(mApp);

	/**
	 * The activity is fully resumed, so the chapter load has begun by the time this returns.
	 */
	private ActivityController<ActChapter> open(BookWeb book) {
		UiHelper.startChapterActivity(mApp, book);
		return startedActivity(ActChapter.class);
	}

	/** Created and started, not yet resumed: its chapters have not been asked for. */
	private ActivityController<ActChapter> openUnresumed(BookWeb book) {
		UiHelper.startChapterActivity(mApp, book);
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		// The intent is taken straight from the shadow, skipping setup(), so clicks can happen
		// before onResume.
		return Robolectric.buildActivity(ActChapter.class, intent).create().start();
	}

	/**
	 * Tests use the list turning visible as the signal that chapters are shown.
	 */
	private static ListView list(ActChapter act) throws Exception {
		ListView list = act.findViewById(R.id.chapter_listview);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		return list;
	}

	/**
	 * Joining texts with "|" lets one assertEquals check several views and report them all on
	 * failure.
	 */
	private static String text(View parent, int... ids) {
		return Arrays.stream(ids).mapToObj(id -> ((TextView) parent.findViewById(id)).getText().toString())
				.collect(Collectors.joining("|"));
	}

	/**
	 * These rows come from posted background results, so the container is polled until it holds
	 * exactly count rows.
	 */
	private static ViewGroup rows(Activity act, int id, int count) throws Exception {
		ViewGroup rows = act.findViewById(id);
		waitFor(() -> rows.getChildCount() == count);
		return rows;
	}

	/**
	 * Claims the next started ActRead and waits for its background content before reading title
	 * and content.
	 */
	private static String readerText() throws Exception {
		ActRead reader = startedActivity(ActRead.class).get();
		TextView content = reader.findViewById(R.id.read_content_TV);
		waitFor(() -> content.length() > 0);
		return text(reader.getWindow().getDecorView(), R.id.read_title_TV, R.id.read_content_TV);
	}

	@Test
	public void showsTheBookAndItsChapters() throws Exception {
		ActChapter act = open(stubBook(1)).get();
		assertEquals("山海行记", text(act.getWindow().getDecorView(), R.id.head_content_TV));
		ListView list = list(act);
		assertEquals(3, list.getCount());
		assertEquals("第一章 出山", ((Chapter) list.getItemAtPosition(0)).chapterName);
	}

	@Test
	public void showsDetailsAndCover() throws Exception {
		View screen = open(stubBook(1)).get().getWindow().getDecorView();
		// Each detail carries its label after a leading tab; the size is shown in units of 万字.
		assertEquals("\t作者：林远|\t字数：12.3万字|\t类别：玄幻|\t最新：第三章 风起|少年离家，走遍山海。",
				text(screen, R.id.book_author_TV, R.id.book_size_TV, R.id.class_TV, R.id.state_TV,
						R.id.book_desc_TV));
		ImageView cover = screen.findViewById(R.id.book_img);
		// The cover loads asynchronously, so only a non-null drawable is awaited.
		waitFor(() -> cover.getDrawable() != null);

		// commit() writes synchronously, so the next screen sees the flag. With the flag on, the
		// cover falls back to book_cover_no.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putBoolean("PREFERENCE_SAVE_FLUX", true).commit();
		ImageView noCover = open(stubBook(1)).get().findViewById(R.id.book_img);
		assertEquals(R.drawable.book_cover_no, shadowOf(noCover.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void fillsMissingDetailsFromTheStoredBookAndNeedsABook() throws Exception {
		// With no current book set, the screen finishes itself during create.
		assertTrue(Robolectric.buildActivity(ActChapter.class).create().get().isFinishing());
		Book stored = new Book();
		stored.id = 2;
		stored.author = "苏晚";
		stored.intro = "存着的简介";
		// The stored row supplies the author and intro that the bare BookWeb, holding only an id
		// and a name, lacks.
		mBooks.insertBookToDB(stored);
		BookWeb bare = new BookWeb();
		bare.articleID = 2;
		bare.articlename = "青灯夜话";
		View screen = open(bare).get().getWindow().getDecorView();
		assertEquals("\t作者：苏晚", text(screen, R.id.book_author_TV));
		assertEquals("存着的简介", text(screen, R.id.book_desc_TV));
	}

	@Test
	public void storesServerChaptersAndReadsThemBack() throws Exception {
		// The first open stores the server's three chapters; the stored copy is then edited so it
		// can be told apart.
		list(open(stubBook(1)).get());
		waitFor(() -> mChapters.queryChapterList(1).size() == 3);
		Chapter first = mChapters.queryChapter(1, 3);
		first.chapterName = "存着的第一章";
		first.isRead = 1;
		mChapters.updateChapterToDB(first);

		// The second open shows the edited name, so stored chapters take precedence over the
		// server's.
		ListView list = list(open(stubBook(1)).get());
		assertEquals("存着的第一章", ((Chapter) list.getItemAtPosition(0)).chapterName);
		TextView read = (TextView) list.getAdapter().getView(0, null, list);
		TextView unread = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals("第二章 渡河", unread.getText().toString());
		assertNotEquals(read.getCurrentTextColor(), unread.getCurrentTextColor());

		// Book 3 has no chapters on the server or in this test's database, so the no-catalog toast
		// appears.
		list(open(stubBook(3)).get());
		assertEquals("对不起，暂没有目录信息!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scrollsToTheLastReadChapter() throws Exception {
		// Thirty stored chapters for book 3, of which 0 to 11 are read, give the list room to
		// scroll without the server.
		for (int i = 0; i < 30; i++) {
			Chapter chapter = new Chapter();
			chapter.bookId = 3;
			chapter.chapterId = i;
			chapter.isRead = i < 12 ? 1 : 0;
			mChapters.insertChapterToDB(chapter);
		}
		ActivityController<ActChapter> controller = open(stubBook(3));
		list(controller.get());
		controller.get().findViewById(R.id.context_btn).performClick();
		// Robolectric leaves touch mode after the first frame, which drops a selection made in it.
		controller.pause().resume();
		ListView list = list(controller.get());
		// With chapters 0 to 11 read, the list settles with row 9 at the top.
		waitFor(() -> list.getFirstVisiblePosition() == 9);
		// Tapping position 20 marks it read; after returning, the top row becomes 17.
		list.performItemClick(null, 20, 20);
		controller.pause().resume();
		list(controller.get());
		waitFor(() -> list.getFirstVisiblePosition() == 17);
	}

	@Test
	public void returningWhileChaptersLoadKeepsOneCopy() throws Exception {
		ActivityController<ActChapter> controller = openUnresumed(stubBook(1));
		ListView list = controller.get().findViewById(R.id.chapter_listview);
		int[] loads = { 0 };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				loads[0]++;
			}
		});
		// This asks for chapters twice while the first load may still run. Two notifications and a
		// count of 3 rather than 6 show the second load replaced the first instead of appending to
		// it.
		controller.resume().pause().resume();
		waitFor(() -> loads[0] == 2);
		assertEquals(3, list.getCount());
	}

	@Test
	public void backLeavesTheChapterPartFirst() throws Exception {
		ActChapter act = open(stubBook(1)).get();
		View details = act.findViewById(R.id.chapter_scrollview);
		View chapters = act.findViewById(R.id.context_layout);
		act.findViewById(R.id.context_btn).performClick();
		assertEquals(View.GONE, details.getVisibility());
		assertEquals(View.VISIBLE, chapters.getVisibility());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back while chapters show is consumed and brings the details back.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(View.VISIBLE, details.getVisibility());
		act.findViewById(R.id.context_btn).performClick();
		// After the header button hides the chapters, back is no longer consumed and the activity
		// finishes.
		act.findViewById(R.id.head_recomment_Btn).performClick();
		assertEquals(View.GONE, chapters.getVisibility());
		assertFalse(act.isFinishing());
		assertFalse(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(act.isFinishing());
	}

	@Test
	public void tappedChapterIsReadAndMarked() throws Exception {
		ListView list = list(open(stubBook(1)).get());
		waitFor(() -> mChapters.queryChapterList(1).size() == 3);
		// Tapping marks the item read at once and opens the reader with that chapter's text. The
		// reader's own update leaves one read chapter stored.
		list.performItemClick(null, 0, 0);
		assertEquals(1, ((Chapter) list.getItemAtPosition(0)).isRead);
		assertEquals("第一章 出山|天刚亮，少年背起行囊走出了山门。", readerText());
		assertEquals(1, mChapters.queryReadedChaptersCount(1));
	}

	@Test
	public void readButtonWaitsForChaptersThenOpensTheFirst() throws Exception {
		ActivityController<ActChapter> controller = openUnresumed(stubBook(2));
		// Clicked before resume, when no chapters exist yet, so a waiting dialog shows instead of
		// the reader.
		controller.get().findViewById(R.id.reader_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		controller.resume();
		// Resuming loads the chapters. Once the reader has started, the dialog must be closed and
		// the first chapter open.
		waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("第一章 灯下|灯油将尽，老人讲起了第一个故事。", readerText());
	}

	@Test
	public void storedBookReadsItsChapterAndIsUpdatedOnLeaving() throws Exception {
		Book stored = new Book();
		stored.id = 1;
		stored.chapterID = 5;
		stored.intro = "旧简介";
		// Stored book 1 remembers chapter 5 while only chapter 3 is stored.
		mBooks.insertBookToDB(stored);
		Chapter first = new Chapter();
		first.bookId = 1;
		first.chapterId = 3;
		mChapters.insertChapterToDB(first);
		ActivityController<ActChapter> controller = open(stubBook(1));
		// The single stored chapter is listed instead of the server's three.
		assertEquals(1, list(controller.get()).getCount());
		controller.get().findViewById(R.id.reader_btn).performClick();
		// The read button resumes at the saved chapter 5, not at the first listed chapter.
		assertEquals(5, shadowOf(mApp).getNextStartedActivity().getIntExtra("chapter_id", 0));

		// Leaving writes the server's intro over the stored one and replaces the chapters with the
		// server's three.
		controller.pause().stop().destroy();
		assertEquals("少年离家，走遍山海。", mBooks.queryBook(1).intro);
		waitFor(() -> mChapters.queryChapterList(1).size() == 3);
	}

	@Test
	public void downloadsTheWholeBook() throws Exception {
		String dir = MyFilesManager.getCacheImgDir(mApp);
		// A file already present for book 1, chapter 3 ("1" + "3") must survive the download
		// unchanged.
		FileUtil.saveAsFile("已下载的第一章", dir + "13.txt");
		ActivityController<ActChapter> controller = openUnresumed(stubBook(1));
		Button download = controller.get().findViewById(R.id.download_book_btn);
		download.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		controller.resume();
		waitFor(() -> "全本下载\"山海行记\"完成!".equals(ShadowToast.getTextOfLatestToast()));
		TextProgressBar bar = controller.get().findViewById(R.id.download_progressBar);
		// After finishing, the label is restored and the bar stays VISIBLE (0) at 3 of 3.
		assertEquals("全本下载|3|3|0", download.getText() + "|" + bar.getProgress() + "|" + bar.getMax() + "|"
				+ bar.getVisibility());
		assertEquals("已下载的第一章", new String(Files.readAllBytes(Paths.get(dir + "13.txt")), "UTF-8"));
		Book stored = mBooks.queryBook(1);
		// The stored book now points at the first chapter's file and at chapter 3.
		assertEquals(dir + "13.txt|3", stored.filePath + "|" + stored.chapterID);
		download.performClick();
		// The second click starts another download; the third stops it, restoring the label and
		// hiding the bar (8 is GONE).
		assertEquals("停止下载", download.getText());
		download.performClick();
		assertEquals("全本下载|8", download.getText() + "|" + bar.getVisibility());

		// The port after the last colon is kept so the server can be restarted where
		// NetWorkSetting's fixed URLs point.
		int port = Integer.parseInt(sServer.getUrl().replaceAll(".*:", ""));
		sServer.stop();
		try {
			waitFor(() -> mChapters.queryChapterList(1).size() == 3);
			// With the server down, chapter 2 can only come from the downloaded file.
			list(controller.get()).performItemClick(null, 1, 1);
			assertEquals("第二章 渡河|河水很急，渡船只有一条。", readerText());
		} finally {
			// Restarted even when the test fails, because later tests share sServer and the URLs.
			sServer = new BookServer(port);
		}
	}

	@Test
	public void showsCommentsAndOpensMore() throws Exception {
		ActChapter act = open(stubBook(1)).get();
		View row = rows(act, R.id.comment_parent_layout, 5).getChildAt(0);
		// The server's posttime in seconds is expected as StringUtil's rendering of the same
		// instant in milliseconds.
		assertEquals("书虫甲|" + StringUtil.getFormatDateTime(1700000000000L) + "|开头很好看。",
				text(row, R.id.comment_author_TV, R.id.comment_time_TV, R.id.comment_content_TV));
		waitFor(() -> ((ImageView) row.findViewById(R.id.comment_icon)).getDrawable() != null);

		// The comment header passes the book's article id. The more button then opens a screen
		// listing six comments, against five here.
		act.findViewById(R.id.comment_TV).performClick();
		assertEquals(1, startedActivity(ActBookComment.class).getIntent().getIntExtra("book_article_Id", 0));
		act.findViewById(R.id.more_comment_btn).performClick();
		ActBookComment more = startedActivity(ActBookComment.class).get();
		View last = rows(more, R.id.comment_list_layout, 6).getChildAt(5);
		assertEquals("山海行记", text(more.getWindow().getDecorView(), R.id.comment_book_name_TV));
		assertEquals("青衫", text(last, R.id.comment_author_TV));
	}

	@Test
	public void opensARelatedBook() throws Exception {
		ActChapter act = open(stubBook(1)).get();
		View row = rows(act, R.id.recommend_parent_layout, 5).getChildAt(1);
		assertEquals("云上城|周默|[玄幻]|一座飘在云上的城。",
				text(row, R.id.book_name_TV, R.id.author_name_TV, R.id.book_class_TV, R.id.brief_TV));
		waitFor(() -> ((ImageView) row.findViewById(R.id.book_cover_img)).getDrawable() != null);
		// Opening a related book finishes this screen, makes book 3 current and starts a fresh
		// chapter screen for it.
		row.performClick();
		assertTrue(act.isFinishing());
		assertEquals(3, ((MyApplication) mApp).getCurrentBook().articleID);
		assertEquals("云上城", text(startedActivity(ActChapter.class).get().getWindow().getDecorView(),
				R.id.head_content_TV));
	}

	@Test
	public void showsTheBottomAdOnlyWhenTheStoreHasOne() throws Exception {
		assertEquals(View.GONE, open(stubBook(1)).get().findViewById(R.id.ad_banner_layout).getVisibility());
		// The ad list is static, so it is cleared in finally to keep other tests ad-free.
		AdStroeDatas.getBottomAds().add(new AdPosition("ad7"));
		try {
			View banner = open(stubBook(1)).get().findViewById(R.id.ad_banner_layout);
			assertEquals(View.VISIBLE, banner.getVisibility());
			// The ad's id becomes the banner's tag.
			assertEquals("ad7", banner.getTag());
		} finally {
			AdStroeDatas.getBottomAds().clear();
		}
	}
}
