/*
 * Public-field record passed between the list, database rows and reader.
 */
package com.obnerel.reader.bean;

/** 章节, 对应 chaptersinfo 表; isRead 为 1 表示已读 */
public class Chapter {
	public int chapterId;
	public int bookId;
	public int isRead;
	public String chapterName;
}
