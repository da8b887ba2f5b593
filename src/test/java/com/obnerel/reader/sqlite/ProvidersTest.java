/*
 * Round-trips books and chapters through ProviderBooks and ProviderChapters on a database that
 * Robolectric gives each test fresh. book() and chapter() fill every field so a stored copy can be
 * compared column by column. Asynchronous list inserts are polled with ServerTest.waitFor,
 * although no server is involved.
 */
package com.obnerel.reader.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.obnerel.commonsurport.imgload.ImgLoader;
import com.obnerel.reader.ServerTest;
import com.obnerel.reader.bean.Book;
import com.obnerel.reader.bean.Chapter;
import com.obnerel.reader.bean.FirstEndChapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Real bitmaps, so that covers are stored and decoded as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private Context mContext = RuntimeEnvironment.getApplication();
	private ProviderBooks mBooks = new ProviderBooks(mContext);
	private ProviderChapters mChapters = new ProviderChapters(mContext);

	/**
	 * Each field gets a distinct value (40, 5, 1234) so a column written to the wrong place fails
	 * the comparison. The 7-by-7 bitmap serves as the fallback cover.
	 */
	private static Book book(int id, String picUrl) {
		Book book = new Book();
		book.id = id;
		book.name = "书" + id;
		book.filePath = "/f" + id;
		book.rawFilePath = "/r" + id;
		book.iscollect = 1;
		book.readPercent = 40;
		book.chapterID = 5;
		book.pic_url = picUrl;
		book.intro = "简介";
		book.author = "作者";
		book.bookSize = 1234;
		book.caption = "玄幻";
		book.last_chapter = "第五章";
		book.book_pic = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
		return book;
	}

	private static Chapter chapter(int bookId, int chapterId) {
		Chapter chapter = new Chapter();
		chapter.bookId = bookId;
		chapter.chapterId = chapterId;
		chapter.chapterName = "第" + chapterId + "章";
		return chapter;
	}

	@Test
	public void storesBooksWithTheirCovers() throws Exception {
		// The cover is copied to the path the image loader derives for this URL, so book 1 has a
		// cached cover without any network.
		String url = "http://127.0.0.1/cover.png";
		Files.copy(new File("stubs/server/data/cover.png").toPath(),
				new File(ImgLoader.getInstance(mContext).getCachePath(url)).toPath());
		assertTrue(mBooks.insertBookToDB(book(1, url)));
		Book noCover = book(2, null);
		noCover.book_pic = null;
		assertTrue(mBooks.insertBookToDB(noCover));
		// bookid is UNIQUE in bookinfo, so the second row for book 1 is refused.
		assertFalse("a second row for a bookid is refused", mBooks.insertBookToDB(book(1, url)));

		Book stored = mBooks.queryBook(1);
		assertEquals(Arrays.asList(1, "书1", "/f1", "/r1", 1, 40, 5, url, "简介", "作者", 1234, "玄幻", "第五章"),
				Arrays.asList(stored.id, stored.name, stored.filePath, stored.rawFilePath, stored.iscollect,
						stored.readPercent, stored.chapterID, stored.pic_url, stored.intro, stored.author,
						stored.bookSize, stored.caption, stored.last_chapter));
		// The expected 60 is the copied file's width, against 7 for book_pic.
		assertEquals("the cached cover wins over book_pic", 60, stored.book_pic.getWidth());
		assertNull(mBooks.queryBook(2).book_pic);
		// An absent book still yields an object, with id left at 0, rather than null.
		assertEquals(0, mBooks.queryBook(3).id);

		stored.intro = "新简介";
		mBooks.updateBookToDB(stored);
		assertEquals("新简介", mBooks.queryBook(1).intro);
		// The id is passed as a string. One row is removed, leaving only book 1.
		assertEquals(1, mBooks.deleteBook("2"));
		assertEquals(1, mBooks.queryBookList().size());
	}

	@Test
	public void insertsBookLists() throws Exception {
		assertTrue(mBooks.queryBookList().isEmpty());
		// A null list is accepted without error.
		mBooks.batchInsertBookToDB(null, 0);
		mBooks.batchInsertBookToDB(Arrays.asList(book(1, null), book(2, null)), 0);
		mBooks.insertBookListToDB(Arrays.asList(book(3, null)), 0);
		// The inserts finish in the background, so the count is polled.
		ServerTest.waitFor(() -> mBooks.queryBookList().size() == 3);
		assertEquals(2, mBooks.queryBookList().get(1).id);
	}

	@Test
	public void storesChapters() throws Exception {
		// Book 1 gets chapters 3 and 5 from the list inserts and 8 directly, listed as 3, 5, 8;
		// book 2 gets only 4.
		mChapters.batchInsertChapterToDB(Arrays.asList(chapter(1, 3), chapter(2, 4)));
		mChapters.insertChapterListToDB(Arrays.asList(chapter(1, 5)));
		ServerTest.waitFor(() -> mChapters.queryChapterList(1).size() == 2);
		assertTrue(mChapters.insertChapterToDB(chapter(1, 8)));
		assertEquals(8, mChapters.queryChapterList(1).get(2).chapterId);

		Chapter read = mChapters.queryChapter(1, 5);
		assertEquals("第5章", read.chapterName);
		read.isRead = 1;
		mChapters.updateChapterToDB(read);
		assertEquals(1, mChapters.queryReadedChaptersCount(1));
		assertEquals(0, mChapters.queryReadedChaptersCount(2));

		FirstEndChapter firstEnd = mChapters.queryFirstEndChapter(1);
		assertEquals(Arrays.asList(3, 8), Arrays.asList(firstEnd.firstChapterId, firstEnd.endChapterId));
		// Neighbours follow the order 3, 5, 8: before 8 and after 3 is 5, and stepping past either
		// end gives 0.
		assertEquals(Arrays.asList(5, 5, 0, 0), Arrays.asList(mChapters.queryPreChapterId(1, 8),
				mChapters.queryNextChapterId(1, 3), mChapters.queryPreChapterId(1, 3),
				mChapters.queryNextChapterId(1, 8)));

		// Deleting chapter 5 removes one row. The book-wide delete then removes 3 and 8, leaving
		// book 2's chapter.
		assertEquals(1, mChapters.deleteChapter(read));
		assertEquals(2, mChapters.deleteBookChapters(1));
		assertEquals(1, mChapters.queryChapterList(2).size());
	}
}
