/*
 * Stand-in for the ShareSDK share and sign-in service (a sign-in service is not rebuilt here).
 * It signs nobody in: a platform's showUser reports onCancel unless a test's or a try's own call
 * handed this stand-in that platform's account with giveAccount first.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, HashMap<String, Object>> accounts = new HashMap<String, HashMap<String, Object>>();

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(name);
	}

	/** For tests and tries only: the user info that the named platform's sign-in then reports. */
	public static synchronized void giveAccount(String platformName, HashMap<String, Object> userInfo) {
		accounts.put(platformName, userInfo);
	}

	static synchronized HashMap<String, Object> accountOf(String platformName) {
		HashMap<String, Object> account = accounts.get(platformName);
		return account == null ? null : new HashMap<String, Object>(account);
	}
}
