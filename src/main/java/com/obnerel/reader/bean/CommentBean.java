/*
 * Public-field record filled from one object of the comments JSON.
 */
package com.obnerel.reader.bean;

/** 书评; posttime 以秒计 */
public class CommentBean {
	public String poster;
	public String posttext;
	public String picUrl;
	public long posttime;
}
