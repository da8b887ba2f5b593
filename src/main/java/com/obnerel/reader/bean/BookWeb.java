/*
 * Public-field record of one catalog book, filled field by field from server JSON or test data.
 */
package com.obnerel.reader.bean;

/** 书城服务器上的书 */
public class BookWeb {
	public int articleID;
	public int sortid;
	public int size;
	public String articlename;
	public String author;
	public String caption;
	public String lastchapter;
	public String intro;
	public String picUrl;
	public String shortname;
}
