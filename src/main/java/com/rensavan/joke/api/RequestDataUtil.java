/*
 * Fetches server replies through HTTPUtil.connServerForData and unpacks them into a
 * ResponseMessage, ConfigInfo or ThirdUserInfo supplied by the caller. The typed request methods
 * pick a JSONUtil parser by method name. requestResultMessage instead takes a parser the caller
 * may have left in msg.obj. Both routes end in fill. Every exception is caught and logged, so a
 * failed request never throws and the target object keeps what it had.
 */
package com.rensavan.joke.api;

import android.util.Log;

import com.rensavan.joke.base.HTTPUtil;
import com.rensavan.joke.base.JSONUtil;
import com.rensavan.joke.data.ConfigInfo;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.data.ThirdUserInfo;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 向服务器请求数据。服务器的回复为 {"status":1,"msg":"...","data":...}，
 * status、msg 写入 ResponseMessage；data 经解析方法后放入 obj。
 * 请求失败时 ResponseMessage 保持调用者给出的内容。
 */
public class RequestDataUtil {
	private static final String TAG = "RequestDataUtil";

	public static void requestDataInfo(String url, ResponseMessage msg) {
		requestData(url, msg, "parseJSONIntoJokeList");
	}

	public static void requestCommentInfo(String url, ResponseMessage msg) {
		requestData(url, msg, "parseJSONIntoCommentList");
	}

	public static void requestStoryInfo(String url, ResponseMessage msg) {
		requestData(url, msg, "parseJSONIntoCategoryList");
	}

	/**
	 * Uses the same category parser as requestStoryInfo, so the items come back as JokeCategory[].
	 */
	public static void requestStoryItem(String url, ResponseMessage msg) {
		requestData(url, msg, "parseJSONIntoCategoryList");
	}

	public static void requestStoryDetail(String url, ResponseMessage msg) {
		requestData(url, msg, "parseJSONIntoJoke");
	}

	public static void requestConfig(String url, ConfigInfo info) {
		try {
			JSONObject reply = new JSONObject(HTTPUtil.connServerForData(url));
			// The config is applied only when status is 1; any other status leaves info unchanged.
			if (reply.optInt("status") == 1) {
				JSONUtil.parseJSONIntoConfig(reply.getString("data"), info);
			}
		} catch (Exception e) {
			Log.w(TAG, url, e);
		}
	}

	/**
	 * 注册第三方用户，成功时用服务器给出的账号填写 tui
	 */
	public static void requestThirdRegMessage(String url, HashMap<String, Object> postSet, ThirdUserInfo tui) {
		try {
			// Sent as a POST with postSet; tui is filled only when status is 1, otherwise it keeps
			// what the caller gave.
			JSONObject reply = new JSONObject(HTTPUtil.connServerForData(url, postSet));
			if (reply.optInt("status") == 1) {
				JSONUtil.fillThirdUser(reply.getString("data"), tui);
			}
		} catch (Exception e) {
			Log.w(TAG, url, e);
		}
	}

	// GET
	public static void requestResultMessage(String url, ResponseMessage msg) {
		try {
			fill(HTTPUtil.connServerForData(url), msg, parserIn(msg));
		} catch (Exception e) {
			Log.w(TAG, url, e);
		}
	}

	// POST 表单
	public static void requestResultMessage(String url, ResponseMessage msg, HashMap<String, Object> postSet) {
		try {
			fill(HTTPUtil.connServerForData(url, postSet), msg, parserIn(msg));
		} catch (Exception e) {
			Log.w(TAG, url, e);
		}
	}

	// POST 表单及图片文件
	public static void requestResultMessage(String url, ResponseMessage msg, HashMap<String, Object> postSet,
			File file) {
		try {
			fill(HTTPUtil.connServerForData(url, postSet, file), msg, parserIn(msg));
		} catch (Exception e) {
			Log.w(TAG, url, e);
		}
	}

	// POST 表单及图片数据
	public static void requestResultMessage(String url, ResponseMessage msg, HashMap<String, Object> postSet,
			byte[] data) {
		try {
			fill(HTTPUtil.connServerForData(url, postSet, data), msg, parserIn(msg));
		} catch (Exception e) {
			Log.w(TAG, url, e);
		}
	}

	/**
	 * The name is looked up as a public static JSONUtil method taking one String. A misspelled
	 * name throws NoSuchMethodException, which is only logged, so msg stays untouched.
	 */
	private static void requestData(String url, ResponseMessage msg, String parser) {
		try {
			fill(HTTPUtil.connServerForData(url), msg, JSONUtil.class.getMethod(parser, String.class));
		} catch (Exception e) {
			Log.w(TAG, url, e);
		}
	}

	/**
	 * 调用者可以事先把解析方法放入 obj
	 */
	private static Method parserIn(ResponseMessage msg) {
		// A Method left in obj is used here as the parser, and fill replaces it with the parsed
		// result. Any other obj value is kept as a default.
		return msg != null && msg.obj instanceof Method ? (Method) msg.obj : null;
	}

	/**
	 * 有解析方法时 obj 为解析 data 的结果；否则调用者没有给出 obj 时 obj 为 data 本身
	 */
	private static void fill(String reply, ResponseMessage msg, Method parser) throws Exception {
		if (reply == null || msg == null) {
			return;
		}
		JSONObject json = new JSONObject(reply);
		// data is turned back into text whatever its JSON type, so an array yields its JSON text
		// and a number such as 5 yields "5". A missing or null data gives null.
		String data = json.isNull("data") ? null : json.get("data").toString();
		Object obj = msg.obj;
		if (parser != null) {
			// With a parser, a null data skips the call and sets obj to null even if the caller
			// had set one.
			obj = data == null ? null : parser.invoke(null, data);
		} else if (obj == null) {
			obj = data;
		}
		// status and msg are written only after parsing succeeds, so a parser exception leaves msg
		// exactly as the caller gave it.
		msg.status = json.optInt("status");
		if (json.has("msg")) {
			msg.msg = json.getString("msg");
		}
		msg.obj = obj;
	}
}
