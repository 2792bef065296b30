/*
 * Counts the bytes pulled through a wrapped stream so progress can be reported as a percentage of
 * an expected total.
 */
package com.rensavan.joke.base;

import java.io.IOException;
import java.io.InputStream;

// 统计已读取的字节数，用于计算进度
public class ProgressInputStream extends InputStream {
	
	private InputStream wrappedStream;
	private int totalSize;
	private int count = 0;

	// creates class instance
	public ProgressInputStream(InputStream wrappedStream, int totalSize) {

		if (wrappedStream == null) {
			throw new NullPointerException();
		}

		if (totalSize == 0) {
			throw new IllegalArgumentException("totalSize argument cannot be zero");
		}

		this.wrappedStream = wrappedStream;
		this.totalSize = totalSize;
	}

	public int read() throws IOException {
		count++;
		return wrappedStream.read();
	}

	// 获取百分比进度 count*100/totalSize
	public int getProgress() {
		// Multiplying as a long prevents int overflow on large counts; for example, 512 of 2048
		// bytes gives 25.
		return (int) (count * 100L / totalSize);
	}

	public void close() throws IOException {
		wrappedStream.close();
	}
}
