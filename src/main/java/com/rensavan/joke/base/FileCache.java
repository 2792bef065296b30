/*
 * Keeps one file per URL in an images folder of the app cache, named by ComFunc.md5(url), and can
 * delete every file in that folder.
 */
package com.rensavan.joke.base;

import android.content.Context;

import java.io.File;

/**
 * 图片缓存目录，每个url对应一个文件
 */
public class FileCache {
	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, ComFunc.md5(url));
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
