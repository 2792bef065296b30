/*
 * Stand-in for a ShareSDK platform (see ShareSDK): showUser reports the account that was handed
 * to the stand-in for this platform, or onCancel when there is none.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	public static final int ACTION_USER_INFOR = 8;
	public static final int SHARE = 9;

	private final String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void showUser(String account) {
		HashMap<String, Object> user = ShareSDK.accountOf(name);
		if (user == null) {
			listener.onCancel(this, ACTION_USER_INFOR);
		} else {
			listener.onComplete(this, ACTION_USER_INFOR, user);
		}
	}
}
