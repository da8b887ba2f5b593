/* Stand-in for the maker's support library (not available). */
package com.obnerel.commonsurport.util;

import com.obnerel.commonsurport.MLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

	public static void saveAsFile(String content, String path) {
		try {
			Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			MLog.e("FileUtil", "saveAsFile() " + path, e);
		}
	}
}
