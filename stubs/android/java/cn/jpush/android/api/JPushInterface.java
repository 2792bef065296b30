/*
 * Stand-in for the JPush push service's client (a service that can't be had here): it sends and
 * receives no pushes; setAlias reports the call as done (code 0) to its callback.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		callback.gotResult(0, alias, null);
	}
}
