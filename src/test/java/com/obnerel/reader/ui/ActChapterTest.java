package com.obnerel.reader.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import cc.appmaker.A619.R;

import com.obnerel.reader.ServerTest;
import com.obnerel.reader.bean.Chapter;
import com.obnerel.reader.util.UiHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ActChapterTest extends ServerTest {

	private ActChapter open(int bookId) throws Exception {
		UiHelper.startChapterActivity(RuntimeEnvironment.getApplication(), stubBook(bookId));
		return startedActivity(ActChapter.class).get();
	}

	@Test
	public void showsTheBookAndItsChapters() throws Exception {
		ActChapter act = open(1);
		assertEquals("山海行记", ((TextView) act.findViewById(R.id.head_content_TV)).getText().toString());
		ListView list = act.findViewById(R.id.chapter_listview);
		waitFor(() -> list.getCount() == 3);
		assertEquals("第一章 出山", ((Chapter) list.getItemAtPosition(0)).chapterName);
	}
}
