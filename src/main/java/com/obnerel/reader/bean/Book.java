/*
 * Public-field record of one shelved book, mirroring the bookinfo columns, with the cover held as
 * a decoded Bitmap rather than bytes.
 */
package com.obnerel.reader.bean;

import android.graphics.Bitmap;

/** 本地书架上的书, 对应 bookinfo 表 */
public class Book {
	public int id;
	public String name;
	public String filePath;
	public String rawFilePath;
	public int iscollect;
	public int readPercent;
	public int chapterID;
	public String pic_url;
	public String intro;
	public String author;
	public int bookSize;
	public String caption;
	public String last_chapter;
	public Bitmap book_pic;
	public boolean isAddBtn;
}
