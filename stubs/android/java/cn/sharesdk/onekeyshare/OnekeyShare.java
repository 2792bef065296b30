/*
 * Stand-in for ShareSDK's one-key share page (a share service is not rebuilt here): show()
 * shares nowhere; it keeps what it was given and reports that to the callback as done.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare {
	private static HashMap<String, Object> lastShared;

	private final HashMap<String, Object> params = new HashMap<String, Object>();
	private PlatformActionListener callback;

	/** For tests and tries: what the last show() was given to share. */
	public static synchronized HashMap<String, Object> getLastShared() {
		return lastShared;
	}

	public void setNotification(int icon, String title) {
		params.put("notification", title);
	}

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setImagePath(String imagePath) {
		params.put("imagePath", imagePath);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setComment(String comment) {
		params.put("comment", comment);
	}

	public void setSite(String site) {
		params.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		params.put("siteUrl", siteUrl);
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	/** There is no editing page to skip here. */
	public void setSilent(boolean silent) {
	}

	public void show(Context context) {
		HashMap<String, Object> shared = new HashMap<String, Object>(params);
		synchronized (OnekeyShare.class) {
			lastShared = shared;
		}
		if (callback != null) {
			callback.onComplete(null, Platform.SHARE, shared);
		}
	}
}
