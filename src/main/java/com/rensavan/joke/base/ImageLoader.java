/*
 * Loads images for ImageSource requests. A cached file is decoded at once. Otherwise one
 * background thread downloads the file into the cache, and progress and the final state go to the
 * ResourceCallBack on the main thread. Each ImageSource carries its own state, Bitmap and progress
 * stream; the worker writes them and the callback reads them. One source sees LOADING, zero or
 * more progress reports, then SUCCESS or FAILED.
 */
package com.rensavan.joke.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.rensavan.joke.data.Const;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片：图片保存在 FileCache 中，加载的状态和结果在主线程中交给 ResourceCallBack
 */
public class ImageLoader {

	public interface ResourceCallBack {
		void resourceChanged(ImageSource s);
	}

	/**
	 * 一次加载：url、显示它的 view、笑话类型，加载的状态（Const.IMG_STATUS_*）和加载完成的 Bitmap（tag）
	 */
	public static class ImageSource {
		private final String url;
		private final View view;
		private final int type;
		private volatile int state = Const.IMG_STATUS_LOADING;
		private volatile Object tag;
		private volatile ProgressInputStream progress;

		public ImageSource(String url, View view) {
			this(url, view, Const.JOKE_TYPE_NONE);
		}

		public ImageSource(String url, View view, int type) {
			this.url = url;
			this.view = view;
			this.type = type;
		}

		public String getUrl() {
			return url;
		}

		public View getView() {
			return view;
		}

		public int getType() {
			return type;
		}

		public int getState() {
			return state;
		}

		public Object getTag() {
			return tag;
		}

		/**
		 * Before a download starts, progress is null and this gives 0. The value is capped at 100
		 * in case more bytes arrive than the declared length.
		 */
		public int getPercentage() {
			if (state == Const.IMG_STATUS_SUCCESS) {
				return 100;
			}
			ProgressInputStream p = progress;
			return p == null ? 0 : Math.min(100, p.getProgress());
		}
	}

	private static final String TAG = "ImageLoader";
	/**
	 * A progress report is sent only after the percentage rises by at least this much, so a
	 * download gives about ten reports rather than one per buffer.
	 */
	private static final int PROGRESS_STEP = 10;

	private final FileCache fileCache;
	private final ResourceCallBack callBack;
	private final Handler handler = new Handler(Looper.getMainLooper());
	// 一个线程按请求的顺序下载，一篇故事的多张图片按顺序到达
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public ImageLoader(Context context, ResourceCallBack callBack) {
		this.fileCache = new FileCache(context);
		this.callBack = callBack;
	}

	/**
	 * 缓存中已有的图片立即返回；否则先报告加载中，再在后台下载
	 */
	public void displayImage(final ImageSource s) {
		final File file = fileCache.getFile(s.url);
		// A cached file that fails to decode is treated as missing and downloaded again.
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap != null) {
			s.tag = bitmap;
			s.state = Const.IMG_STATUS_SUCCESS;
			report(s);
			return;
		}
		s.state = Const.IMG_STATUS_LOADING;
		report(s);
		// Downloads run one at a time, in request order, on the single executor thread.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(s, file);
				// 状态在主线程中改变，之前投递的进度报告仍为加载中
				handler.post(new Runnable() {
					@Override
					public void run() {
						s.tag = bitmap;
						// A null Bitmap from download, whether from a non-200 status, an exception
						// or an undecodable file, becomes FAILED.
						s.state = bitmap == null ? Const.IMG_STATUS_FAILED : Const.IMG_STATUS_SUCCESS;
						callBack.resourceChanged(s);
					}
				});
			}
		});
	}

	public File getFile(String url) {
		return fileCache.getFile(url);
	}

	public void clearCache() {
		fileCache.clear();
	}

	/**
	 * 图片原样保存到缓存文件，返回解码后的 Bitmap，失败时返回 null
	 */
	private Bitmap download(ImageSource s, File file) {
		File part = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(s.url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream body = new BufferedInputStream(conn.getInputStream());
			// A missing content length, reported as -1, is raised to 1 before it reaches
			// ProgressInputStream.
			ProgressInputStream in = new ProgressInputStream(body, Math.max(1, conn.getContentLength()));
			s.progress = in;
			// The body goes to a temporary file in the cache folder first. The cached name only
			// appears once a complete, decodable image has been renamed onto it.
			part = File.createTempFile("part", null, file.getParentFile());
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[Const.NET_BUFFER_LENGTH];
			int reported = 0;
			int len;
			try {
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					// Example with a step of 10: reports go out near 10, 20 and so on. A jump from
					// 3 to 27 sends one report, and the next waits for 37.
					if (s.getPercentage() >= reported + PROGRESS_STEP) {
						reported = s.getPercentage();
						report(s);
					}
				}
			} finally {
				out.close();
				body.close();
			}
			Bitmap bitmap = BitmapFactory.decodeFile(part.getPath());
			if (bitmap != null && part.renameTo(file)) {
				return bitmap;
			}
		} catch (Exception e) {
			Log.w(TAG, s.url, e);
		} finally {
			if (part != null) {
				// After a successful rename the temporary path no longer exists, so this delete
				// only removes leftovers of failed downloads.
				part.delete();
			}
		}
		return null;
	}

	/**
	 * 在主线程中交给 callBack
	 */
	private void report(final ImageSource s) {
		// On the main thread the callback runs at once; from the worker it is posted to the main
		// looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callBack.resourceChanged(s);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callBack.resourceChanged(s);
				}
			});
		}
	}
}
