/*
 * Exercises login, registration, logout and third-party sign-in, which are reached from the user
 * row of the left menu. Robolectric only records the intents an activity starts, so the helpers
 * play both sides of each exchange. openFromUserRow peeks at the intent the row asked for and
 * builds that activity from it. returnTo waits for the activity to finish and feeds its result
 * back into RootActivity. The login helper chains typeLogin and returnTo, then reads the user the
 * application now holds. Third-party sign-in is scripted by giving ShareSDK an account map before
 * the platform button is clicked.
 */
package com.rensavan.joke.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.TextView;

import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;
import com.rensavan.joke.base.SharedPrefUtil;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.main.xxhhApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import jokeserver.JokeServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** The user row of the left menu opens the login screen, or the user centre when logged in. */
	static Activity openFromUserRow(RootActivity root, Class<? extends Activity> expected) {
		root.findViewById(R.id.activity_menu_user_name).performClick();
		// The intent is only peeked, so it stays queued for returnTo to take later with
		// getNextStartedActivityForResult. Taking it here would leave returnTo with nothing to
		// hand the result to.
		ShadowActivity.IntentForResult asked = shadowOf(root).peekNextStartedActivityForResult();
		assertEquals(expected.getName(), asked.intent.getComponent().getClassName());
		// Building from the asked intent passes on whatever extras the menu row put on it.
		return Robolectric.buildActivity(expected, asked.intent).setup().get();
	}

	/** Hands the closed screen's result back to the main screen. */
	public static void returnTo(RootActivity root, Activity done) throws Exception {
		AppDriver.waitFor("the screen to close", done::isFinishing);
		// This takes the oldest queued for-result intent of root, which is expected to be the one
		// the screen was opened with. receiveResult then delivers the closed screen's result code
		// and data as root's activity result.
		ShadowActivity.IntentForResult asked = shadowOf(root).getNextStartedActivityForResult();
		shadowOf(root).receiveResult(asked.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		// Idling lets root finish the work its result handler posts, such as updating the menu
		// row, before the caller asserts.
		AppDriver.idle();
	}

	/** Hands the sign-in stand-in the platform's account, as a user signing in there would. */
	static void giveAccount(String platform, String id, String nickname) {
		// The map carries only an id and a nickname, which the third-party test later finds as the
		// server record's openid and the user's nick.
		HashMap<String, Object> account = new HashMap<String, Object>();
		account.put("id", id);
		account.put("nickname", nickname);
		ShareSDK.giveAccount(platform, account);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static LoginActivity typeLogin(RootActivity root, String name, String password) {
		LoginActivity login = (LoginActivity) openFromUserRow(root, LoginActivity.class);
		type(login, R.id.login_id, name);
		type(login, R.id.login_passwd, password);
		login.findViewById(R.id.login_enter).performClick();
		return login;
	}

	static UserInfo login(RootActivity root, String name, String password) throws Exception {
		// typeLogin returns as soon as the click is made; returnTo then waits for the login screen
		// to finish before the user is read.
		returnTo(root, typeLogin(root, name, password));
		return ((xxhhApp) root.getApplication()).getUserInfo();
	}

	@Test
	public void loginKeepsTheUserAndTokenShowsTheNickAndAvatarAndFillsTheAccountInNextTime() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		UserInfo user = login(root, "xiaoming", "123456");
		assertEquals(1, user.getuId());
		assertEquals("小明", user.getuNick());
		assertEquals("http://pic.jokeapp.example/users/a1.png", user.getuAvatarUrl());
		// A successful login leaves a non-empty encoded token in the shared preferences.
		assertTrue(SharedPrefUtil.getString(root, "encodetoken", "").length() > 0);

		TextView row = (TextView) root.findViewById(R.id.activity_menu_user_name);
		// The menu row shows the nickname followed by the suffix 的笑话.
		assertEquals("小明的笑话", row.getText().toString());
		// The avatar arrives asynchronously, so the row's left drawable is polled until it is a
		// bitmap 64 pixels wide.
		AppDriver.waitFor("the avatar", () -> row.getCompoundDrawables()[0] instanceof BitmapDrawable
				&& ((BitmapDrawable) row.getCompoundDrawables()[0]).getBitmap().getWidth() == 64);

		// A fresh login screen built without any intent already holds the last name that logged
		// in.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("xiaoming", ((EditText) again.findViewById(R.id.login_id)).getText().toString());
	}

	@Test
	public void refusedLoginsToastAndEmptyOrShortInputSendsNothing() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		LoginActivity login = typeLogin(root, "xiaoming", "1234567");
		// A wrong password brings the server's refusal as a toast, keeps the screen open and
		// empties the password field.
		AppDriver.waitFor("the refusal", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertEquals("", ((EditText) login.findViewById(R.id.login_passwd)).getText().toString());

		// The request count is taken here, so neither of the two invalid attempts below may add to
		// it.
		int asked = AppDriver.asks(server).size();
		type(login, R.id.login_id, "");
		type(login, R.id.login_passwd, "123456");
		login.findViewById(R.id.login_enter).performClick();
		// An empty name sends nothing and moves the focus to the name field instead.
		assertTrue(login.findViewById(R.id.login_id).isFocused());
		type(login, R.id.login_id, "xiaoming");
		// Five characters are refused as too short, while the six-character password above got
		// through to the server.
		type(login, R.id.login_passwd, "12345");
		login.findViewById(R.id.login_enter).performClick();
		assertEquals(login.getString(R.string.login_passwd_short), ShadowToast.getTextOfLatestToast());
		// Idling first gives any request that was wrongly queued the chance to reach the server
		// before the count is compared.
		AppDriver.idle();
		assertEquals(asked, AppDriver.asks(server).size());
	}

	@Test
	public void forgotPasswordPostsTheEmail() throws Exception {
		JokeServer server = AppDriver.server();
		LoginActivity login = (LoginActivity) openFromUserRow(AppDriver.startApp(server).get(), LoginActivity.class);
		login.findViewById(R.id.login_forget_passwd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.forgot_pwd),
				((TextView) dialog.findViewById(R.id.usercenter_dialog_title)).getText().toString());
		((EditText) dialog.findViewById(R.id.dialog_edit_email)).setText("xiaoming@mail.example");
		dialog.findViewById(R.id.dialog_execute).performClick();
		// The server logs each request as its path followed by its parameter map.
		AppDriver.waitFor("the post", () -> server.requests().contains("/user/forgotpwd.php {email=xiaoming@mail.example}"));
	}

	@Test
	public void registerFromTheLoginScreenThenLogOutAndLogInWithThatAccount() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		LoginActivity login = (LoginActivity) openFromUserRow(root, LoginActivity.class);
		// The register button switches the login screen to its registration form, so the register
		// fields are looked up on the same activity.
		login.findViewById(R.id.login_register).performClick();
		AppDriver.idle();
		type(login, R.id.register_id, "xiaoming");
		type(login, R.id.register_passwd, "abcdef");
		login.findViewById(R.id.register_enter).performClick();
		// A name that is already taken is refused with a toast, and the screen stays open for a
		// second try.
		AppDriver.waitFor("the refusal", () -> "该账号已被注册".equals(ShadowToast.getTextOfLatestToast()));

		type(login, R.id.register_id, "laowang");
		type(login, R.id.register_passwd, "abcdef");
		login.findViewById(R.id.register_enter).performClick();
		// A successful registration finishes the screen and returns the new user to root, which
		// then holds the new account.
		returnTo(root, login);
		UserInfo user = ((xxhhApp) root.getApplication()).getUserInfo();
		assertEquals("laowang", user.getuName());
		assertEquals("laowang", server.store().user(user.getuId()).uname);

		// Once logged in, the same row opens UserCenterActivity instead of the login screen.
		Activity centre = openFromUserRow(root, UserCenterActivity.class);
		centre.findViewById(R.id.usercenter_exit_login).performClick();
		returnTo(root, centre);
		// Logging out clears the application's user and puts the join-us text back on the row.
		assertFalse(((xxhhApp) root.getApplication()).getUserInfo().isLogin());
		TextView row = (TextView) root.findViewById(R.id.activity_menu_user_name);
		assertEquals(root.getString(R.string.join_us), row.getText().toString());

		// Logging in again with the registered name and password yields the same user id the
		// registration created.
		assertEquals(user.getuId(), login(root, "laowang", "abcdef").getuId());
		assertEquals("laowang的笑话", row.getText().toString());
	}

	@Test
	public void weiboAndQqSignInThroughTheStandInAndTheThirdPartyRegister() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		LoginActivity login = (LoginActivity) openFromUserRow(root, LoginActivity.class);
		// No account has been given yet, so the sign-in ends in a cancel toast and the screen
		// stays open.
		login.findViewById(R.id.sina_weibo_login).performClick();
		AppDriver.idle();
		assertEquals("取消授权", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		giveAccount(SinaWeibo.NAME, "wb1001", "微博用户");
		login.findViewById(R.id.sina_weibo_login).performClick();
		returnTo(root, login);
		assertEquals(login.getString(R.string.login_sucess), ShadowToast.getTextOfLatestToast());
		UserInfo user = ((xxhhApp) root.getApplication()).getUserInfo();
		// A third-party user is not bound to a password account. The server stores the platform id
		// as openid with type 2 for this platform.
		assertTrue(user.isThirdLogin());
		assertFalse(user.isBind());
		assertEquals("微博用户", user.getuNick());
		assertEquals("wb1001", server.store().user(user.getuId()).openid);
		assertEquals(2, server.store().user(user.getuId()).type);

		giveAccount(QZone.NAME, "qq2002", "QQ用户");
		// This screen is built without root's intent, so its result is never handed back. The wait
		// is on finishing, and the assertions read the user the application already holds. This
		// platform's record gets type 1.
		LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
		second.findViewById(R.id.qq_login).performClick();
		AppDriver.waitFor("the QQ user", second::isFinishing);
		assertEquals("QQ用户", ((xxhhApp) root.getApplication()).getUserInfo().getuNick());
		assertEquals(1, server.store().user(((xxhhApp) root.getApplication()).getUserInfo().getuId()).type);

		// a refused register keeps the user and gives no result
		((xxhhApp) root.getApplication()).mConfigInfo.upresdk = "http://s1.jokeapp.example/no/such/page.php";
		LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
		third.findViewById(R.id.qq_login).performClick();
		AppDriver.waitFor("the refusal", () -> third.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("QQ用户", ((xxhhApp) root.getApplication()).getUserInfo().getuNick());
		// The failed register leaves the earlier user in place and reports RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(third).getResultCode());
	}
}
