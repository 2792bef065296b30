/*
 * Turns the text of a server data field into the app's model objects, and fills ConfigInfo and
 * ThirdUserInfo in place. Required keys are read with get* and throw JSONException when absent;
 * the rest use opt* and fall back to 0 or an empty string. RequestDataUtil reaches several public
 * parsers by name through reflection, so their names and single String parameter must stay as they
 * are.
 */
package com.rensavan.joke.base;

import com.rensavan.joke.data.Comment;
import com.rensavan.joke.data.ConfigInfo;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.data.JokeCategory;
import com.rensavan.joke.data.ThirdUserInfo;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.main.xxhhApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 服务器返回数据的解析
 */
public class JSONUtil {

	public static Joke parseJSONIntoJoke(String json) throws JSONException {
		return toJoke(new JSONObject(json));
	}

	/**
	 * One missing id in any element throws and discards the whole list.
	 */
	public static Joke[] parseJSONIntoJokeList(String json) throws JSONException {
		JSONArray arr = new JSONArray(json);
		Joke[] jokes = new Joke[arr.length()];
		for (int i = 0; i < jokes.length; i++) {
			jokes[i] = toJoke(arr.getJSONObject(i));
		}
		return jokes;
	}

	/**
	 * 字段名同数据库的列名；没有图片的笑话得到 [""]
	 */
	private static Joke toJoke(JSONObject o) throws JSONException {
		Joke joke = new Joke();
		joke.setId(o.getInt("id"));
		joke.setRedispk(o.optInt("redispk"));
		joke.setType(o.optInt("type"));
		joke.setNick(o.optString("uname"));
		joke.setAvatar(o.optString("avatar"));
		joke.setTitle(o.optString("title"));
		joke.setContent(o.optString("ctext"));
		JSONArray graphs = o.optJSONArray("cgraph");
		// The array always has at least one slot. No cgraph gives [""], while three pictures give
		// a length-3 array whose first slot is overwritten in the loop.
		String[] cgraphs = new String[graphs == null || graphs.length() == 0 ? 1 : graphs.length()];
		cgraphs[0] = "";
		for (int i = 0; graphs != null && i < graphs.length(); i++) {
			cgraphs[i] = graphs.getString(i);
		}
		joke.setCgraphs(cgraphs);
		joke.setNumComment(o.optInt("speak"));
		joke.setNumUp(o.optInt("fav"));
		joke.setNumDown(o.optInt("hate"));
		joke.setTime(o.optLong("credata"));
		joke.setZtid(o.optInt("ztid"));
		// status is set only when present, so the Joke otherwise keeps its own default.
		if (o.has("status")) {
			joke.setStatus(o.getInt("status"));
		}
		return joke;
	}

	public static Comment[] parseJSONIntoCommentList(String json) throws JSONException {
		JSONArray arr = new JSONArray(json);
		Comment[] comments = new Comment[arr.length()];
		for (int i = 0; i < comments.length; i++) {
			JSONObject o = arr.getJSONObject(i);
			// redispk is required and throws when absent; credate is read as an int.
			UserInfo user = new UserInfo(o.optInt("uid"), o.optString("uname"), o.optString("avatar"));
			user.setuNick(o.optString("nick"));
			comments[i] = new Comment(o.getInt("redispk"), user, o.optString("ctext"), o.optInt("credate"));
		}
		return comments;
	}

	public static JokeCategory[] parseJSONIntoCategoryList(String json) throws JSONException {
		JSONArray arr = new JSONArray(json);
		JokeCategory[] categories = new JokeCategory[arr.length()];
		for (int i = 0; i < categories.length; i++) {
			JSONObject o = arr.getJSONObject(i);
			categories[i] = new JokeCategory(o.getInt("id"));
			categories[i].setRedispk(o.optInt("redispk"));
			categories[i].setTitle(o.optString("title"));
			categories[i].setPicUrl(o.optString("picture"));
		}
		return categories;
	}

	public static UserInfo parseJSONIntoUser(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		UserInfo user = new UserInfo(o.getInt("uid"), o.optString("uname"), o.optString("avatar"));
		user.setuNick(o.optString("nick"));
		user.setuEmail(o.optString("email"));
		// bind defaults to 1 when the key is absent.
		user.setBind(o.optInt("bind", 1));
		return user;
	}

	/**
	 * 第三方平台给出的用户信息；type 1 为 QZone，2 为 SinaWeibo，本机的设备号作为 cellid
	 */
	public static ThirdUserInfo parseJSONIntoThirdUser(String json, int type, xxhhApp app) throws JSONException {
		JSONObject o = new JSONObject(json);
		ThirdUserInfo tui = new ThirdUserInfo();
		// The id key becomes the openid and is required; the device UUID from app fills cellid.
		tui.setOpenid(o.getString("id"));
		tui.setNick(o.optString("nickname"));
		tui.setAvatar(o.optString("avatar"));
		tui.setType(type);
		tui.setCellid(app.getDeviceUuid());
		return tui;
	}

	/**
	 * 用服务器注册第三方用户的结果填写 tui
	 */
	public static void fillThirdUser(String json, ThirdUserInfo tui) throws JSONException {
		JSONObject o = new JSONObject(json);
		tui.setUid(o.getInt("uid"));
		tui.setUname(o.optString("uname"));
		// nick and avatar keep the values already in tui when the reply lacks them. The other
		// fields are overwritten, with an empty string or 0 for missing keys.
		tui.setNick(o.optString("nick", tui.getNick()));
		tui.setUpass(o.optString("upass"));
		tui.setEmail(o.optString("email"));
		tui.setAvatar(o.optString("avatar", tui.getAvatar()));
		tui.setBind(o.optInt("bind"));
	}

	/**
	 * 配置中出现的字段写入 info，其余字段保持不变
	 */
	public static void parseJSONIntoConfig(String json, ConfigInfo info) throws JSONException {
		JSONObject o = new JSONObject(json);
		Iterator<String> keys = o.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				// Each key is matched to a public ConfigInfo field of the same name, and keys
				// without such a field are skipped. Boolean fields take a JSON boolean; any other
				// field is given the value as a String.
				Field field = ConfigInfo.class.getField(key);
				if (field.getType() == boolean.class) {
					field.setBoolean(info, o.getBoolean(key));
				} else {
					field.set(info, o.getString(key));
				}
			} catch (NoSuchFieldException e) {
				// 不认识的配置项
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static String fromHashMap(HashMap<String, Object> map) {
		// Builds the JSON text of a map, e.g. a map with uid=5 gives {"uid":5}.
		return new JSONObject(map).toString();
	}
}
