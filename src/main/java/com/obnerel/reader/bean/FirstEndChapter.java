/*
 * Two-int result; for stored chapters 3, 5 and 8 the tests expect 3 and 8.
 */
package com.obnerel.reader.bean;

/** 一本书的第一章和最后一章 */
public class FirstEndChapter {
	public int firstChapterId;
	public int endChapterId;
}
