/*
 * Backs the chapter ListView with the list the caller hands in. Each chapter gets one platform
 * single-line row showing its name, tinted by its read flag. Rows are reused through convertView,
 * and a row's position doubles as its item id.
 */
package com.obnerel.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnerel.reader.bean.Chapter;

import java.util.ArrayList;

/** 目录列表; 已读章节显示为灰色 */
public class ChapterAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * This is the caller's own list, not a copy, so changes the owner makes show up once it calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<Chapter> mChapters;

	public ChapterAdapter(Context context, ArrayList<Chapter> chapters) {
		mInflater = LayoutInflater.from(context);
		mChapters = chapters;
	}

	@Override
	public int getCount() {
		return mChapters.size();
	}

	@Override
	public Object getItem(int position) {
		return mChapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The platform layout's root is a single TextView, which is why the row view itself is
			// cast below.
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		Chapter chapter = mChapters.get(position);
		TextView nameTV = (TextView) convertView;
		nameTV.setText(chapter.chapterName);
		// Only isRead == 1 counts as read; 0 or any other value is drawn black.
		nameTV.setTextColor(chapter.isRead == 1 ? Color.GRAY : Color.BLACK);
		return convertView;
	}
}
