/*
 * Reads and writes single values and batches in the app's private preferences file
 * Const.PREF_NAME. Every change is committed synchronously before the method returns.
 */
package com.rensavan.joke.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.rensavan.joke.data.Const;

import java.util.Map;

/**
 * 读写程序的配置文件 Const.PREF_NAME
 */
public class SharedPrefUtil {

	private static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(Const.PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		// commit blocks until the value is written; its success flag is ignored.
		pref(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return pref(context).getString(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		pref(context).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		return pref(context).getInt(key, defValue);
	}

	/**
	 * 整数和布尔值按原类型保存，其他值保存为字符串
	 */
	public static void putMap(Context context, Map<String, Object> values) {
		SharedPreferences.Editor editor = pref(context).edit();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else {
				// Other types such as Long or Float are stored as their toString text. A null
				// value removes the key, as Editor.putString does with null.
				editor.putString(entry.getKey(), value == null ? null : value.toString());
			}
		}
		// All entries are written by a single commit.
		editor.commit();
	}
}
