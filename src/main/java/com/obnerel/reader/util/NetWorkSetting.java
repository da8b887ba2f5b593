/*
 * Builds the endpoint URLs once, when the class is first used, from the reader.server system
 * property.
 */
package com.obnerel.reader.util;

/**
 * The book server's addresses. The server is the system property "reader.server", by default
 * this machine.
 */
public class NetWorkSetting {

	/**
	 * This is read during class initialization, so the property must be set before anything
	 * touches this class; later changes have no effect.
	 */
	private static final String SERVER = System.getProperty("reader.server",
			"http://127.0.0.1:8080");

	/** 目录: ?articleid= */
	public static final String CHAPTER_URL = SERVER + "/chapters";
	/** 书评: ?articleid= */
	public static final String GET_COMMENT_URL = SERVER + "/comments";
	/** 猜你喜欢: ?userid=&articleid=&sortid=&page= */
	public static final String GUESS_URL = SERVER + "/guess";
	/** 章节内容: ?articleid=&chapterid= */
	public static final String CHAPTER_CONTENT_URL = SERVER + "/content";
}
