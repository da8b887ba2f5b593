/*
 * Uses ServerTest's helpers in sequence: it starts the chapter screen, claims and resumes it, and
 * polls until the list shows. It then gives the comment and related-book loads a fixed second
 * before reading views. Drawing the decor view into an ARGB_8888 bitmap yields real pixels only
 * because of NATIVE graphics mode.
 */
package com.obnerel.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cc.appmaker.A619.R;

import com.obnerel.reader.bean.Chapter;
import com.obnerel.reader.ui.ActChapter;
import com.obnerel.reader.util.UiHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app: the stub book server and ActChapter for the stub book -Dbook (default 1), then
 * prints what the screen shows and saves it to target/act_chapter.png. Not part of the test run:
 * mvn -B test -Dtest=StartApp -Dbook=1
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {

	@Test
	public void start() throws Exception {
		System.out.println("book server at " + sServer.getUrl());
		UiHelper.startChapterActivity(RuntimeEnvironment.getApplication(),
				stubBook(Integer.getInteger("book", 1)));
		ActChapter act = startedActivity(ActChapter.class).get();
		ListView chapters = act.findViewById(R.id.chapter_listview);
		ViewGroup comments = act.findViewById(R.id.comment_parent_layout);
		ViewGroup related = act.findViewById(R.id.recommend_parent_layout);
		// The list turns visible once chapters load. Comments and related books arrive separately,
		// hence the fixed wait and a final idle to run what they posted.
		waitFor(() -> chapters.getVisibility() == View.VISIBLE);
		Thread.sleep(1000);
		waitFor(() -> true);

		for (int id : new int[] { R.id.head_content_TV, R.id.book_author_TV, R.id.book_size_TV,
				R.id.class_TV, R.id.state_TV, R.id.book_desc_TV }) {
			System.out.println(((TextView) act.findViewById(id)).getText());
		}
		System.out.println("目录:");
		for (int i = 0; i < chapters.getCount(); i++) {
			System.out.println("  " + ((Chapter) chapters.getItemAtPosition(i)).chapterName);
		}
		System.out.println("书评:");
		print(comments, R.id.comment_author_TV, R.id.comment_time_TV, R.id.comment_content_TV);
		System.out.println("相关书籍:");
		print(related, R.id.book_name_TV, R.id.author_name_TV, R.id.book_class_TV, R.id.brief_TV);

		View screen = act.getWindow().getDecorView();
		// The bitmap takes the laid-out window's size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// try-with-resources closes the file even if compress fails; the target directory must
		// already exist.
		try (FileOutputStream out = new FileOutputStream("target/act_chapter.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/act_chapter.png");
	}

	/**
	 * Prints one line per child row, joining the given TextViews' texts with spaces. Every row
	 * must contain every id, or findViewById returns null and the text call throws.
	 */
	private static void print(ViewGroup rows, int... ids) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			StringBuilder line = new StringBuilder(" ");
			for (int id : ids) {
				line.append(' ').append(((TextView) rows.getChildAt(i).findViewById(id)).getText());
			}
			System.out.println(line);
		}
	}
}
