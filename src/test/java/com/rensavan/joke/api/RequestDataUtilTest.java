/*
 * Checks ApiRequestUtil and RequestDataUtil against the JokeServer: how joke lists are parsed into
 * Joke arrays, how requestResultMessage treats what the caller left in ResponseMessage.obj, that a
 * failed request leaves the message as given, and that a login token works only with the right
 * salt. Each test calls AppDriver.server() first so the server is running and its request log
 * starts empty.
 */
package com.rensavan.joke.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rensavan.joke.AppDriver;
import com.rensavan.joke.base.JSONUtil;
import com.rensavan.joke.data.Const;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.data.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RequestDataUtilTest {
	private static final String S = "http://s.jokeapp.example";
	private static final String S1 = "http://s1.jokeapp.example";

	@Test
	public void jokesGetAPictureArrayAlwaysAndAStatusOnlyWhenTheReplyHasOne() throws Exception {
		AppDriver.server();
		// The %d in the URL takes the minid, here 2550; the first joke returned has redispk 2540,
		// below it.
		ResponseMessage msg = ApiRequestUtil.requestNormalJokeList(S + "/rindex.php?minid=%d", 2550);
		Joke[] jokes = (Joke[]) msg.obj;
		assertEquals(1, msg.status);
		assertEquals(2540, jokes[0].getRedispk());
		Joke text = jokes[0];
		// A joke with no pictures still gets a one-element array rather than null.
		assertArrayEquals(new String[] { "" }, text.getCgraphs());
		assertEquals(Const.JOKE_STATUS_NONE, text.getStatus());
		Joke story = (Joke) ApiRequestUtil.requestStoryJoke(S + "/rcontent.php?postid=241").obj;
		assertEquals(3, story.getCgraphs().length);

		// A user's own published list carries a review status, unlike the plain list above.
		Joke[] own = (Joke[]) ApiRequestUtil.requestNormalJokeList(S + "/ruserpublish.php?user=3&minid=%d", 0).obj;
		assertEquals(Const.JOKE_STATUS_PASS, own[0].getStatus());
	}

	@Test
	public void aParserInObjIsAppliedOtherObjIsKeptAndAnEmptyObjTakesTheData() throws Exception {
		AppDriver.server();
		HashMap<String, Object> post = new HashMap<String, Object>();
		post.put("token", "not a token");
		ResponseMessage refused = new ResponseMessage();
		// A Method in obj is used to parse the reply's data; on a refusal, obj ends up null and
		// msg holds the server's text.
		refused.obj = JSONUtil.class.getMethod("parseJSONIntoUser", String.class);
		RequestDataUtil.requestResultMessage(S1 + "/user/login.php", refused, post);
		assertEquals(0, refused.status);
		assertEquals("账号或密码错误", refused.msg);
		assertNull(refused.obj);

		post.put("uid", "1");
		post.put("email", "new@mail.example");
		ResponseMessage kept = new ResponseMessage();
		// When the call succeeds, any other kind of obj is left as it was.
		kept.obj = "new@mail.example";
		RequestDataUtil.requestResultMessage(S1 + "/user/bindemail.php", kept, post);
		assertEquals(1, kept.status);
		assertEquals("new@mail.example", kept.obj);

		ResponseMessage data = new ResponseMessage();
		// With no obj set beforehand, the raw data JSON is stored as a String.
		RequestDataUtil.requestResultMessage(S1 + "/user/digg.php?pid=240&action=up&cellid=c1", data);
		assertTrue(((String) data.obj).contains("\"fav\":31"));
	}

	@Test
	public void aFailedRequestLeavesTheCallersMessage() throws Exception {
		AppDriver.server();
		ResponseMessage msg = new ResponseMessage();
		msg.msg = "failed";
		Object parser = JSONUtil.class.getMethod("parseJSONIntoUser", String.class);
		msg.obj = parser;
		// The unknown path fails, so status is 0 while msg and obj keep the caller's values; a
		// closed local port likewise gives a null obj.
		RequestDataUtil.requestResultMessage(S1 + "/no/such/page.php", msg, new HashMap<String, Object>());
		assertEquals(0, msg.status);
		assertEquals("failed", msg.msg);
		assertSame(parser, msg.obj);
		assertNull(ApiRequestUtil.requestJokeCommentList("http://localhost:9/x?minid=%d", 0).obj);
	}

	@Test
	public void theTokenIsDesOfNameAndSaltedPasswordHash() throws Exception {
		AppDriver.server();
		HashMap<String, Object> post = new HashMap<String, Object>();
		post.put("token", android.util.Base64.encodeToString(
				com.rensavan.joke.base.ComFunc.makeToken("xiaohong", "654321", "0xJlDh"), android.util.Base64.DEFAULT));
		ResponseMessage msg = new ResponseMessage();
		msg.obj = JSONUtil.class.getMethod("parseJSONIntoUser", String.class);
		RequestDataUtil.requestResultMessage(S1 + "/user/login.php", msg, post);
		assertEquals(2, ((UserInfo) msg.obj).getuId());

		// The same name and password with a different salt give a token the server rejects.
		post.put("token", android.util.Base64.encodeToString(
				com.rensavan.joke.base.ComFunc.makeToken("xiaohong", "654321", "other"), android.util.Base64.DEFAULT));
		RequestDataUtil.requestResultMessage(S1 + "/user/login.php", msg, post);
		assertEquals(0, msg.status);
	}
}
