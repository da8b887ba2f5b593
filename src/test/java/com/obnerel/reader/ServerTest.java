/*
 * Base for Robolectric tests that need the book server. It starts one BookServer shared through a
 * static field and publishes its URL as reader.server. It also offers helpers to build a book from
 * the server's data file, claim and build the activity the app just started, and pump the main
 * looper until background work lands.
 */
package com.obnerel.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obnerel.reader.bean.BookWeb;

import bookserver.BookServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Runs the stub book server on a free port and points NetWorkSetting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected static BookServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started only once, because NetWorkSetting fixes its URLs the first time it loads, and a
		// second server on another port would never be asked.
		if (sServer == null) {
			sServer = new BookServer(0);
			System.setProperty("reader.server", sServer.getUrl());
		}
	}

	/** A book of the stub server's data, as the book list would hand it on. */
	public static BookWeb stubBook(int id) throws Exception {
		// The path is relative, so tests run from the project root. Columns are tab-separated: id,
		// sortid, size, name, author, caption, last chapter, shortname, cover file, intro.
		for (String line : Files.readAllLines(Paths.get("stubs/server/data/books.tsv"))) {
			String[] r = line.split("\t");
			if (r[0].equals("" + id)) {
				BookWeb book = new BookWeb();
				book.articleID = id;
				book.sortid = Integer.parseInt(r[1]);
				book.size = Integer.parseInt(r[2]);
				book.articlename = r[3];
				book.author = r[4];
				book.caption = r[5];
				book.lastchapter = r[6];
				book.shortname = r[7];
				// The port is picked per run, so the cover URL is built from the live server.
				book.picUrl = sServer.getUrl() + "/img/" + r[8];
				book.intro = r[9];
				return book;
			}
		}
		throw new IllegalArgumentException("no stub book " + id);
	}

	/** Builds the activity that the app last started, as Android would. */
	public static <T extends Activity> ActivityController<T> startedActivity(Class<T> type) {
		// Takes the intent off the queue, so each start can be claimed once; a null intent or
		// another class fails the assertion.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("started " + intent, intent != null
				&& type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Runs the main looper until background work makes done true. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each idle runs what worker threads posted to the main looper. The check follows each
		// idle, with 20 ms sleeps for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
