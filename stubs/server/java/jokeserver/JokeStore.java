/*
 * Part of the replacement of the app's web server (which can't be had here), run by the tests and
 * the start command: the users, jokes, comments, votes, stories and pictures it holds in memory,
 * seeded from stubs/server/data, and the rules that answer the app's requests from them.
 */
package jokeserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class JokeStore {
	static final int PAGE = 20;
	static final int STORY_PAGE = 5;
	static final int COMMENT_PAGE = 10;
	static final int STATUS_REVIEW = 0;
	static final int STATUS_PASS = 1;
	static final int TYPE_STORY = 5;

	public static class Joke {
		public int id, redispk, type, uid, fav, hate, ztid, status;
		public String title, ctext;
		public boolean anonymous;
		public long credata;
		public final List<String> cgraph = new ArrayList<String>();
	}

	public static class User {
		public int uid, type, bind = 1;
		public String uname = "", passHash = "", nick = "", avatar = "", email = "", openid = "";
	}

	static class Comment {
		int redispk, pid, uid;
		String ctext;
		long credate;
	}

	private final JSONObject config;
	private final String fcc;
	private final Map<Integer, Joke> jokes = new HashMap<Integer, Joke>();
	private final Map<Integer, User> users = new HashMap<Integer, User>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<String[]> categories = new ArrayList<String[]>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private final Map<String, String> votes = new HashMap<String, String>();
	private final List<String> appStarts = new ArrayList<String>();
	private int lastRedispk;
	private int lastComment;
	private int uploads;

	public JokeStore(File dataDir) throws IOException, JSONException {
		config = new JSONObject(read(new File(dataDir, "config.json")));
		fcc = config.getString("fcc");
		long now = System.currentTimeMillis() / 1000;
		for (String[] f : rows(new File(dataDir, "users.tsv"))) {
			User u = new User();
			u.uid = Integer.parseInt(f[0]);
			u.uname = f[1];
			u.passHash = passHash(f[2]);
			u.nick = f[3];
			u.avatar = f[4];
			u.email = f[5];
			users.put(u.uid, u);
		}
		for (String[] f : rows(new File(dataDir, "jokes.tsv"))) {
			Joke j = new Joke();
			j.id = Integer.parseInt(f[0]);
			j.redispk = Integer.parseInt(f[1]);
			j.type = Integer.parseInt(f[2]);
			j.uid = Integer.parseInt(f[3]);
			j.title = f[4];
			j.ctext = f[5];
			if (!f[6].isEmpty()) {
				Collections.addAll(j.cgraph, f[6].split(","));
			}
			j.fav = Integer.parseInt(f[7]);
			j.hate = Integer.parseInt(f[8]);
			j.credata = now - Long.parseLong(f[9]) * 3600;
			j.ztid = Integer.parseInt(f[10]);
			j.status = Integer.parseInt(f[11]);
			jokes.put(j.id, j);
			lastRedispk = Math.max(lastRedispk, j.redispk);
		}
		for (String[] f : rows(new File(dataDir, "comments.tsv"))) {
			addComment(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], now - Long.parseLong(f[3]) * 3600);
		}
		categories.addAll(rows(new File(dataDir, "categories.tsv")));
		File[] files = new File(dataDir, "pictures").listFiles();
		for (File f : files) {
			pictures.put("/" + f.getName(), Files.readAllBytes(f.toPath()));
		}
	}

	// ---- reading

	public synchronized JSONObject config(String version) throws JSONException {
		JSONObject c = new JSONObject(config.toString());
		if (version != null) {
			c.put("version", version);
		}
		return c;
	}

	/**
	 * One page of a list, newest first: the items older than minid (redispk below it), all of them
	 * for minid 0. list is newest, thru, pictures, hot (period t: d, w or m; the day when t is
	 * missing) or user.
	 */
	public synchronized JSONArray jokeList(String list, Map<String, String> q) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		String t = q.containsKey("t") ? q.get("t") : "d";
		long period = (t.equals("d") ? 1 : t.equals("m") ? 30 : 7) * 24 * 3600L;
		int user = number(q, "user");
		List<Joke> found = new ArrayList<Joke>();
		for (Joke j : jokes.values()) {
			boolean in;
			if (list.equals("user")) {
				in = j.uid == user;
			} else if (list.equals("newest")) {
				in = j.status == STATUS_PASS || j.status == STATUS_REVIEW;
			} else if (list.equals("pictures")) {
				in = j.status == STATUS_PASS && !j.cgraph.isEmpty() && j.type != TYPE_STORY;
			} else if (list.equals("hot")) {
				in = j.status == STATUS_PASS && now - j.credata <= period;
			} else {
				in = j.status == STATUS_PASS;
			}
			if (in) {
				found.add(j);
			}
		}
		JSONArray page = new JSONArray();
		for (Joke j : page(found, number(q, "minid"), Integer.MAX_VALUE, PAGE)) {
			page.put(toJson(j, list.equals("user")));
		}
		return page;
	}

	public synchronized JSONObject joke(int id) throws JSONException {
		Joke j = jokes.get(id);
		return j == null ? null : toJson(j, false);
	}

	public synchronized Joke jokeRecord(int id) {
		return jokes.get(id);
	}

	public synchronized JSONArray categories() throws JSONException {
		JSONArray arr = new JSONArray();
		for (String[] c : categories) {
			arr.put(new JSONObject().put("id", Integer.parseInt(c[0])).put("redispk", 0).put("title", c[1])
					.put("picture", c[2]));
		}
		return arr;
	}

	/**
	 * Stories of a category, newest first: starting at story id when it is given, else older than
	 * minid.
	 */
	public synchronized JSONArray stories(Map<String, String> q) throws JSONException {
		int ztid = number(q, "ztid");
		List<Joke> found = new ArrayList<Joke>();
		for (Joke j : jokes.values()) {
			if (j.type == TYPE_STORY && j.ztid == ztid && j.status == STATUS_PASS) {
				found.add(j);
			}
		}
		Joke start = jokes.get(number(q, "id"));
		int minid = number(q, "minid");
		int atMost = Integer.MAX_VALUE;
		if (start != null && start.ztid == ztid) {
			minid = 0;
			atMost = start.redispk;
		}
		JSONArray arr = new JSONArray();
		for (Joke j : page(found, minid, atMost, STORY_PAGE)) {
			arr.put(new JSONObject().put("id", j.id).put("redispk", j.redispk).put("title", j.title)
					.put("picture", j.cgraph.isEmpty() ? "" : j.cgraph.get(0)));
		}
		return arr;
	}

	/** The comments of joke pid after minid, oldest first. */
	public synchronized JSONArray comments(Map<String, String> q) throws JSONException {
		int pid = number(q, "pid");
		int minid = number(q, "minid");
		JSONArray arr = new JSONArray();
		for (Comment c : comments) {
			if (c.pid == pid && c.redispk > minid && arr.length() < COMMENT_PAGE) {
				User u = users.get(c.uid);
				arr.put(new JSONObject().put("redispk", c.redispk).put("uid", c.uid)
						.put("uname", u == null ? "" : u.uname).put("nick", u == null ? "" : u.nick)
						.put("avatar", u == null ? "" : u.avatar).put("ctext", c.ctext).put("credate", c.credate));
			}
		}
		return arr;
	}

	public synchronized byte[] picture(String name) {
		return pictures.get(name);
	}

	public synchronized List<String> appStarts() {
		return new ArrayList<String>(appStarts);
	}

	public synchronized User user(int uid) {
		return users.get(uid);
	}

	public synchronized int commentCount(int pid) {
		int n = 0;
		for (Comment c : comments) {
			if (c.pid == pid) {
				n++;
			}
		}
		return n;
	}

	// ---- changes; each returns the reply {status, msg, data}

	public synchronized JSONObject appStart(Map<String, String> p) throws JSONException {
		appStarts.add(p.get("devicetoken"));
		return reply(1, "ok", null);
	}

	/** One vote per device and joke; the other vote moves the count from one side to the other. */
	public synchronized JSONObject digg(Map<String, String> q) throws JSONException {
		Joke j = jokes.get(number(q, "pid"));
		String action = q.get("action");
		if (j == null || !("up".equals(action) || "down".equals(action))) {
			return reply(0, "参数错误", null);
		}
		String key = j.id + "/" + q.get("cellid");
		String before = votes.get(key);
		if (action.equals(before)) {
			return reply(0, "已经投过票了", null);
		}
		boolean up = action.equals("up");
		if (up) {
			j.fav++;
		} else {
			j.hate++;
		}
		if (before != null) {
			if (up) {
				j.hate--;
			} else {
				j.fav--;
			}
		}
		votes.put(key, action);
		return reply(1, "ok", new JSONObject().put("fav", j.fav).put("hate", j.hate));
	}

	public synchronized JSONObject speak(Map<String, String> p) throws JSONException {
		Joke j = jokes.get(number(p, "pid"));
		String ctext = p.get("ctext");
		if (j == null || ctext == null || ctext.isEmpty()) {
			return reply(0, "评论失败", null);
		}
		addComment(j.id, number(p, "uid"), ctext, System.currentTimeMillis() / 1000);
		return reply(1, "评论成功", null);
	}

	public synchronized JSONObject login(Map<String, String> p) throws JSONException {
		User u = tokenUser(p.get("token"));
		if (u == null || u.uname.isEmpty()) {
			return reply(0, "账号或密码错误", null);
		}
		return reply(1, "登录成功", userJson(u));
	}

	public synchronized JSONObject register(Map<String, String> p) throws JSONException {
		String[] token = decodeToken(p.get("token"));
		if (token == null || token[1].startsWith("type_")) {
			return reply(0, "注册失败", null);
		}
		if (userNamed(token[0]) != null) {
			return reply(0, "该账号已被注册", null);
		}
		User u = newUser();
		u.uname = token[0];
		u.nick = token[0];
		u.passHash = token[1];
		return reply(1, "注册成功", userJson(u));
	}

	/** Finds or makes the user of a third-party account; a new one is not bound to a name yet. */
	public synchronized JSONObject thirdRegister(Map<String, String> p) throws JSONException {
		String openid = p.get("openid");
		int type = number(p, "type");
		if (openid == null || openid.isEmpty()) {
			return reply(0, "登录失败", null);
		}
		User u = thirdUser(openid, type);
		if (u == null) {
			u = newUser();
			u.openid = openid;
			u.type = type;
			u.bind = 0;
			u.nick = p.get("nick") == null ? "" : p.get("nick");
			u.avatar = p.get("avatar") == null ? "" : p.get("avatar");
		}
		return reply(1, "登录成功", userJson(u).put("upass", ""));
	}

	public synchronized JSONObject forgotPassword(Map<String, String> p) throws JSONException {
		String email = p.get("email");
		for (User u : users.values()) {
			if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) {
				return reply(1, "新密码已发送到邮箱", null);
			}
		}
		return reply(0, "该邮箱没有注册", null);
	}

	public synchronized JSONObject changePassword(Map<String, String> p) throws JSONException {
		User u = checked(p);
		if (u == null || p.get("newpass") == null) {
			return reply(0, "验证失败", null);
		}
		u.passHash = p.get("newpass");
		return reply(1, "密码已修改", null);
	}

	public synchronized JSONObject changeNick(Map<String, String> p) throws Exception {
		User u = checked(p);
		if (u == null || p.get("nick") == null) {
			return reply(0, "验证失败", null);
		}
		u.nick = URLDecoder.decode(p.get("nick"), "UTF-8");
		return reply(1, "昵称已修改", null);
	}

	public synchronized JSONObject changeAvatar(Map<String, String> p, byte[] picture) throws JSONException {
		User u = checked(p);
		if (u == null || picture == null) {
			return reply(0, "验证失败", null);
		}
		u.avatar = "/u" + u.uid + "_" + (++uploads) + ".png";
		pictures.put(u.avatar, picture);
		return reply(1, "头像已修改", u.avatar);
	}

	public synchronized JSONObject bindEmail(Map<String, String> p) throws JSONException {
		User u = users.get(number(p, "uid"));
		String email = p.get("email");
		if (u == null || email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return reply(0, "绑定失败", null);
		}
		u.email = email;
		return reply(1, "邮箱已绑定", null);
	}

	public synchronized JSONObject unbindEmail(Map<String, String> p) throws JSONException {
		User u = checked(p);
		if (u == null) {
			return reply(0, "验证失败", null);
		}
		u.email = "";
		return reply(1, "邮箱已解绑", null);
	}

	/** Gives a third-party user a name and password of its own. */
	public synchronized JSONObject bindThirdUser(Map<String, String> p) throws JSONException {
		User u = checked(p);
		String uname = p.get("uname");
		if (u == null || uname == null || uname.isEmpty() || p.get("upass") == null) {
			return reply(0, "验证失败", null);
		}
		User other = userNamed(uname);
		if (other != null && other != u) {
			return reply(0, "该账号已被注册", null);
		}
		u.uname = uname;
		u.passHash = p.get("upass");
		u.bind = 1;
		return reply(1, "绑定成功", userJson(u));
	}

	/** A new joke waits for review; its picture (graph1) is served under cpre. */
	public synchronized JSONObject publish(Map<String, String> p, byte[] picture) throws JSONException {
		User u = users.get(number(p, "uid"));
		String title = p.get("title");
		if (u == null || title == null || title.isEmpty()) {
			return reply(0, "投稿失败", null);
		}
		Joke j = new Joke();
		for (Joke other : jokes.values()) {
			j.id = Math.max(j.id, other.id);
		}
		j.id++;
		j.redispk = ++lastRedispk;
		j.type = number(p, "type");
		j.uid = u.uid;
		j.title = title;
		j.ctext = p.get("ctext") == null ? "" : p.get("ctext");
		j.anonymous = "1".equals(p.get("anonymity"));
		j.credata = System.currentTimeMillis() / 1000;
		j.status = STATUS_REVIEW;
		if (picture != null) {
			String name = "/c" + j.id + ".png";
			pictures.put(name, picture);
			j.cgraph.add(name);
		}
		jokes.put(j.id, j);
		return reply(1, "投稿成功，等待审核", toJson(j, true));
	}

	// ---- helpers

	static JSONObject reply(int status, String msg, Object data) throws JSONException {
		JSONObject r = new JSONObject().put("status", status).put("msg", msg);
		if (data != null) {
			r.put("data", data);
		}
		return r;
	}

	private JSONObject toJson(Joke j, boolean withStatus) throws JSONException {
		User u = users.get(j.uid);
		JSONObject o = new JSONObject().put("id", j.id).put("redispk", j.redispk).put("type", j.type)
				.put("uname", j.anonymous || u == null ? "匿名" : u.nick)
				.put("avatar", j.anonymous || u == null ? "" : u.avatar).put("title", j.title).put("ctext", j.ctext)
				.put("cgraph", new JSONArray(j.cgraph)).put("speak", commentCount(j.id)).put("fav", j.fav)
				.put("hate", j.hate).put("credata", j.credata).put("ztid", j.ztid);
		if (withStatus) {
			o.put("status", j.status);
		}
		return o;
	}

	private static JSONObject userJson(User u) throws JSONException {
		return new JSONObject().put("uid", u.uid).put("uname", u.uname).put("nick", u.nick).put("avatar", u.avatar)
				.put("email", u.email).put("bind", u.bind);
	}

	/** Newest first, redispk below minid (when not 0) and at most atMost, size items. */
	private static List<Joke> page(List<Joke> found, int minid, int atMost, int size) {
		Collections.sort(found, new Comparator<Joke>() {
			@Override
			public int compare(Joke a, Joke b) {
				return b.redispk - a.redispk;
			}
		});
		List<Joke> page = new ArrayList<Joke>();
		for (Joke j : found) {
			if ((minid == 0 || j.redispk < minid) && j.redispk <= atMost && page.size() < size) {
				page.add(j);
			}
		}
		return page;
	}

	private void addComment(int pid, int uid, String ctext, long credate) {
		Comment c = new Comment();
		c.redispk = ++lastComment;
		c.pid = pid;
		c.uid = uid;
		c.ctext = ctext;
		c.credate = credate;
		comments.add(c);
	}

	private User newUser() {
		User u = new User();
		for (User other : users.values()) {
			u.uid = Math.max(u.uid, other.uid);
		}
		u.uid++;
		users.put(u.uid, u);
		return u;
	}

	private User userNamed(String uname) {
		for (User u : users.values()) {
			if (u.uname.equals(uname)) {
				return u;
			}
		}
		return null;
	}

	private User thirdUser(String openid, int type) {
		for (User u : users.values()) {
			if (u.openid.equals(openid) && u.type == type) {
				return u;
			}
		}
		return null;
	}

	/** The user uid when the request's token is that user's. */
	private User checked(Map<String, String> p) {
		User u = tokenUser(p.get("token"));
		return u != null && u.uid == number(p, "uid") ? u : null;
	}

	/**
	 * The token is DES of "name|md5(fcc md5(password))" (or "openid|type_N" for a third-party
	 * user) with the key md5(fcc), in Base64.
	 */
	private User tokenUser(String token) {
		String[] t = decodeToken(token);
		if (t == null) {
			return null;
		}
		if (t[1].startsWith("type_")) {
			return thirdUser(t[0], Integer.parseInt(t[1].substring(5)));
		}
		User u = userNamed(t[0]);
		return u != null && u.passHash.equals(t[1]) ? u : null;
	}

	private String[] decodeToken(String token) {
		if (token == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(md5(fcc).getBytes(StandardCharsets.UTF_8))));
			String plain = new String(cipher.doFinal(Base64.getMimeDecoder().decode(token)), StandardCharsets.UTF_8);
			int bar = plain.lastIndexOf('|');
			return bar < 0 ? null : new String[] { plain.substring(0, bar), plain.substring(bar + 1) };
		} catch (Exception e) {
			return null;
		}
	}

	String passHash(String password) {
		return md5(fcc + md5(password));
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int number(Map<String, String> q, String key) {
		try {
			return Integer.parseInt(q.get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static List<String[]> rows(File f) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : read(f).split("\n")) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}
}
