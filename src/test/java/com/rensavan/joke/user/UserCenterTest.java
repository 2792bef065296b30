package com.rensavan.joke.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.main.xxhhApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.sina.weibo.SinaWeibo;
import jokeserver.JokeServer;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

	/** The device's gallery, holding one picture, id 7; others find no row. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns._ID });
			if (uri.getLastPathSegment().equals("7")) {
				cursor.addRow(new Object[] { 7L });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens one of the user centre's dialogs, types into it and confirms. */
	static void dialog(Activity centre, int entry, String typed) {
		centre.findViewById(entry).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit_email)).setText(typed);
		dialog.findViewById(R.id.dialog_execute).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void nicknamePasswordAndEmailChangeOnTheServerAndOnScreen() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		LoginTest.login(root, "xiaoming", "123456");
		Activity centre = LoginTest.openFromUserRow(root, UserCenterActivity.class);
		assertEquals("小明", text(centre, R.id.usercenter_username));
		assertEquals(View.GONE, centre.findViewById(R.id.usercenter_edit_username).getVisibility());

		dialog(centre, R.id.usercenter_edit_nickname, "明明 123");
		AppDriver.waitFor("the nickname", () -> text(centre, R.id.usercenter_username).equals("明明 123"));
		assertEquals("明明 123", server.store().user(1).nick);
		assertEquals("明明 123", ((xxhhApp) root.getApplication()).getUserInfo().getuNick());

		dialog(centre, R.id.usercenter_email_binding, "xiaoming@mail.example");
		AppDriver.waitFor("the unbinding",
				() -> text(centre, R.id.usercenter_isbinding).equals(centre.getString(R.string.email_unbindinged)));
		assertTrue(server.store().user(1).email.isEmpty());
		int asked = AppDriver.asks(server).size();
		dialog(centre, R.id.usercenter_email_binding, "not an address");
		AppDriver.idle();
		assertEquals(asked, AppDriver.asks(server).size());
		dialog(centre, R.id.usercenter_email_binding, "ming@mail.example");
		AppDriver.waitFor("the binding", () -> text(centre, R.id.usercenter_binding_emailname).equals("ming@mail.example"));
		assertEquals("ming@mail.example", server.store().user(1).email);
		assertEquals(centre.getString(R.string.email_bindinged), text(centre, R.id.usercenter_isbinding));

		dialog(centre, R.id.usercenter_change_pwd, "654321x");
		assertTrue(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_email))
				.getTransformationMethod() instanceof PasswordTransformationMethod);
		AppDriver.waitFor("the new password", () -> "密码已修改".equals(toast()));
		centre.findViewById(R.id.usercenter_exit_login).performClick();
		LoginTest.returnTo(root, centre);
		LoginActivity login = LoginTest.typeLogin(root, "xiaoming", "123456");
		AppDriver.waitFor("the refusal", () -> "账号或密码错误".equals(toast()));
		LoginTest.type(login, R.id.login_passwd, "654321x");
		login.findViewById(R.id.login_enter).performClick();
		LoginTest.returnTo(root, login);
		assertEquals(1, ((xxhhApp) root.getApplication()).getUserInfo().getuId());
	}

	@Test
	public void aNewAvatarFromTheCameraOrTheGalleryIsUploadedAndShown() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		LoginTest.login(root, "xiaohong", "654321");
		UserCenterActivity centre = (UserCenterActivity) LoginTest.openFromUserRow(root, UserCenterActivity.class);
		centre.findViewById(R.id.usercenter_user_icon).performClick();
		assertEquals(View.VISIBLE, centre.findViewById(R.id.ll_change_avatar).getVisibility());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		centre.findViewById(R.id.btn_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
		shadowOf(centre).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		AppDriver.waitFor("the camera avatar", () -> centre.getString(R.string.operation_success).equals(toast()));
		String first = server.store().user(2).avatar;
		assertNotEquals("/a2.png", first);
		assertEquals("http://pic.jokeapp.example/users" + first, ((xxhhApp) root.getApplication()).getUserInfo().getuAvatarUrl());
		Bitmap uploaded = BitmapFactory.decodeByteArray(server.store().picture(first), 0, server.store().picture(first).length);
		assertEquals(60, uploaded.getWidth());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		Robolectric.setupContentProvider(Gallery.class, "media");
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888));
		centre.findViewById(R.id.btn_photos).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		ShadowToast.reset();
		shadowOf(centre).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		AppDriver.waitFor("the gallery avatar", () -> !first.equals(server.store().user(2).avatar) && toast() != null);
		assertEquals(centre.getString(R.string.operation_success), toast());

		// a picture the gallery no longer holds changes nothing
		String second = server.store().user(2).avatar;
		centre.findViewById(R.id.btn_photos).performClick();
		gallery = shadowOf(centre).getNextStartedActivityForResult();
		shadowOf(centre).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		AppDriver.idle();
		assertEquals(second, server.store().user(2).avatar);
	}

	@Test
	public void aThirdPartyUserBindsANameAndPasswordAndLogsInWithThem() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		LoginTest.giveAccount(SinaWeibo.NAME, "wb3003", "微博来客");
		LoginActivity login = (LoginActivity) LoginTest.openFromUserRow(root, LoginActivity.class);
		login.findViewById(R.id.sina_weibo_login).performClick();
		LoginTest.returnTo(root, login);
		UserInfo third = ((xxhhApp) root.getApplication()).getUserInfo();

		UserCenterActivity centre = (UserCenterActivity) LoginTest.openFromUserRow(root, UserCenterActivity.class);
		View bind = centre.findViewById(R.id.usercenter_edit_username);
		assertEquals(View.VISIBLE, bind.getVisibility());
		bind.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals(centre.getString(R.string.bind_confirm), text(centre, R.id.register_enter));
		LoginTest.type(centre, R.id.register_id, "weibofan");
		LoginTest.type(centre, R.id.register_passwd, "fan123");
		centre.findViewById(R.id.register_enter).performClick();
		AppDriver.waitFor("the binding", () -> centre.getString(R.string.bind_suc).equals(toast()));
		assertEquals(View.GONE, bind.getVisibility());
		assertEquals("weibofan", server.store().user(third.getuId()).uname);

		centre.findViewById(R.id.usercenter_exit_login).performClick();
		LoginTest.returnTo(root, centre);
		assertEquals(third.getuId(), LoginTest.login(root, "weibofan", "fan123").getuId());
	}

	@Test
	public void aChangeRefusedForAStaleTokenToastsAndChangesNothing() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		LoginTest.login(root, "xiaoming", "123456");
		server.store().user(1).passHash = "changed elsewhere";
		Activity centre = LoginTest.openFromUserRow(root, UserCenterActivity.class);

		dialog(centre, R.id.usercenter_edit_nickname, "新名字");
		AppDriver.waitFor("the refusal", () -> centre.getString(R.string.operation_failed).equals(toast()));
		assertEquals("小明", text(centre, R.id.usercenter_username));
		assertEquals("小明", server.store().user(1).nick);

		centre.findViewById(R.id.usercenter_email_binding).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_execute).performClick();
		AppDriver.waitFor("the second refusal", () -> "验证失败".equals(toast()));
		assertEquals("xiaoming@mail.example", text(centre, R.id.usercenter_binding_emailname));
	}
}
