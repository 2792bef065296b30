/*
 * Covers posting a joke through PublishFragment. A guest who opens the publish screen is sent to
 * log in first. Invalid input is refused before sending, and a failed post keeps the screen open.
 * A text post carries a GPS location, and photos come from the camera or the gallery through
 * EditPhotoActivity. The sent tab lists the posts, and a post still completes after its screen is
 * left. editPhoto plays the camera or gallery and the editor by hand and hands the edited photo
 * back to root. send fills the form and submits it, published finds the post the server stored,
 * and publishOpen tells whether the screen is still showing.
 */
package com.rensavan.joke.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;
import com.rensavan.joke.custom.RotateableImageView;
import com.rensavan.joke.data.Const;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.main.xxhhApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jokeserver.JokeServer;
import jokeserver.JokeStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest {

	/**
	 * The bitmap is blank; only its width and height are checked later, before and after rotation.
	 */
	static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Runs EditPhotoActivity as the publish screen starts it, rotates once and hands the photo back. */
	static Intent editPhoto(RootActivity root, int button, Uri gallery, int rotations) throws Exception {
		root.findViewById(button).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(root).getNextStartedActivityForResult();
		// The editor is built from a copy, so asked.intent stays as it was for the receiveResult
		// call at the end.
		EditPhotoActivity edit = Robolectric.buildActivity(EditPhotoActivity.class, new Intent(asked.intent)).setup().get();
		// On creation the editor asks for a photo source: the camera capture action, or a chooser
		// when a gallery photo is wanted.
		ShadowActivity.IntentForResult source = shadowOf(edit).getNextStartedActivityForResult();
		if (gallery == null) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.intent.getAction());
			// The camera leaves its picture at Const.STATIC_FILE_PATH, so a 120 by 80 PNG is
			// written there before RESULT_OK is reported with an empty intent.
			FileOutputStream out = new FileOutputStream(Const.STATIC_FILE_PATH);
			out.write(png(120, 80));
			out.close();
			shadowOf(edit).receiveResult(source.intent, Activity.RESULT_OK, new Intent());
		} else {
			assertEquals(Intent.ACTION_CHOOSER, source.intent.getAction());
			// For the gallery, the content resolver serves a 60 by 100 PNG for the given uri, and
			// the result carries that uri as its data.
			shadowOf(edit.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(png(60, 100)));
			shadowOf(edit).receiveResult(source.intent, Activity.RESULT_OK, new Intent().setData(gallery));
		}
		RotateableImageView photo = (RotateableImageView) edit.findViewById(R.id.edit_photo_img);
		assertNotNull(photo.getBitmapStream());
		// Each click of the rotate button turns the photo once; the rotations argument decides how
		// many clicks are made.
		for (int i = 0; i < rotations; i++) {
			edit.findViewById(R.id.edit_photo_rotate).performClick();
		}
		edit.findViewById(R.id.edit_photo_sure).performClick();
		// Saving ends with the editor finishing, so the test waits for that before reading its
		// result.
		AppDriver.waitFor("the saved photo", edit::isFinishing);
		Intent back = shadowOf(edit).getResultIntent();
		shadowOf(root).receiveResult(asked.intent, shadowOf(edit).getResultCode(), back);
		AppDriver.idle();
		return back;
	}

	static void send(RootActivity root, String title, String text) {
		((EditText) root.findViewById(R.id.fragment_publish_title)).setText(title);
		((EditText) root.findViewById(R.id.fragment_publish_content)).setText(text);
		root.findViewById(R.id.publish_submit).performClick();
	}

	static JokeStore.Joke published(JokeServer server, String title) {
		// Scans the store's records 259 through 269 for the first one with that title, and returns
		// null if none matches.
		for (int id = 259; id < 270; id++) {
			JokeStore.Joke joke = server.store().jokeRecord(id);
			if (joke != null && joke.title.equals(title)) {
				return joke;
			}
		}
		return null;
	}

	static boolean publishOpen(RootActivity root) {
		// The publish screen is open exactly while the full-screen container holds a
		// PublishFragment.
		return root.getSupportFragmentManager().findFragmentById(R.id.fragment_container_full_screen) instanceof PublishFragment;
	}

	@Test
	public void aGuestLogsInFirstThenPostsTextAPhotoOrBothWithLocationAndTheSentTabListsThem() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		root.findViewById(R.id.root_title_right).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(root).peekNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
		LoginTest.type(login, R.id.login_id, "xiaohong");
		LoginTest.type(login, R.id.login_passwd, "654321");
		login.findViewById(R.id.login_enter).performClick();
		LoginTest.returnTo(root, login);
		// After the login result comes back, root opens the publish screen without a second click.
		assertTrue(publishOpen(root));

		// nothing is sent without a title, or without text and picture
		int asks = AppDriver.asks(server).size();
		// An empty title is refused, and so is text made only of spaces when there is no picture;
		// the request count must not change.
		send(root, "", "没有标题");
		send(root, "只有标题", "  ");
		root.findViewById(R.id.fragment_publish_default_user).performClick();
		AppDriver.idle();
		assertEquals(asks, AppDriver.asks(server).size());

		// a post that fails keeps the screen and says so
		xxhhApp app = (xxhhApp) root.getApplication();
		String upjoke = app.mConfigInfo.upjokeurl;
		// An address the server does not serve makes the post fail. The screen then shows the
		// failure toast, closes its progress dialog and stays open. The real address is restored
		// afterwards.
		app.mConfigInfo.upjokeurl = "http://s1.jokeapp.example/no/such/page.php";
		send(root, "发不出去", "今天的故事");
		AppDriver.waitFor("the failure", () -> root.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(publishOpen(root));
		app.mConfigInfo.upjokeurl = upjoke;

		// text, anonymously, with the location
		root.findViewById(R.id.fragment_publish_gps).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.4);
		fix.setLatitude(39.9);
		shadowOf((LocationManager) root.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppDriver.idle();
		assertTrue(((TextView) root.findViewById(R.id.fragment_publish_location)).getText().toString().contains("116.40000"));
		send(root, "我的段子", "今天的故事");
		AppDriver.waitFor("the text post", () -> !publishOpen(root));
		assertEquals("投稿成功，等待审核", ShadowToast.getTextOfLatestToast());
		JokeStore.Joke text = published(server, "我的段子");
		// The stored type reflects the content of the post: 1 for text only, 2 for a photo only
		// and 4 for a photo with text. A new post is stored in review status.
		assertEquals(1, text.type);
		assertTrue(text.anonymous);
		assertEquals(Const.JOKE_STATUS_REVIEW, text.status);
		// The location is sent as seat, with the longitude first and the latitude after the bar.
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/upjoke.php") && r.contains("seat=116.4|39.9")));

		// a photo from the camera, turned once, alone
		root.findViewById(R.id.root_title_right).performClick();
		AppDriver.idle();
		editPhoto(root, R.id.fragment_publish_camera, null, 1);
		ImageView preview = (ImageView) root.findViewById(R.id.fragment_publish_img);
		// One rotation turns the 120 by 80 camera picture on its side, so the preview is 80 wide
		// and the uploaded picture decodes 120 high.
		assertEquals(80, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		send(root, "一张照片", "");
		AppDriver.waitFor("the photo post", () -> !publishOpen(root));
		JokeStore.Joke photo = published(server, "一张照片");
		assertEquals(2, photo.type);
		byte[] stored = server.store().picture(photo.cgraph.get(0));
		assertEquals(120, BitmapFactory.decodeByteArray(stored, 0, stored.length).getHeight());

		// a photo from the gallery with text
		root.findViewById(R.id.root_title_right).performClick();
		AppDriver.idle();
		editPhoto(root, R.id.fragment_publish_open_photo, Uri.parse("content://media/external/images/media/3"), 0);
		send(root, "照片和话", "看这个");
		AppDriver.waitFor("the mixed post", () -> !publishOpen(root));
		assertEquals(4, published(server, "照片和话").type);

		AppDriver.openTab(root, 5);
		// The sent list is polled until it holds more than three posts. Its first entry is the
		// last post made.
		AppDriver.waitUntil("the sent list", () -> AppDriver.jokes(AppDriver.tab(root, "publish")).size() > 3);
		List<Joke> sent = AppDriver.jokes(AppDriver.tab(root, "publish"));
		assertEquals("照片和话", sent.get(0).getTitle());
		assertEquals(Const.JOKE_STATUS_REVIEW, sent.get(0).getStatus());
		TextView state = (TextView) AppDriver.rowOf(AppDriver.tab(root, "publish"), sent.get(0))
				.findViewById(R.id.fragment_content_item_verify);
		// For a post still in review, the row's verify label shows the verify_failed string.
		assertEquals(root.getString(R.string.verify_failed), state.getText().toString());
		// the user's own avatar, not the grey default
		ImageView avatar = (ImageView) AppDriver.rowOf(AppDriver.tab(root, "publish"), sent.get(0))
				.findViewById(R.id.fragment_content_item_icon);
		AppDriver.waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(32, 32) != 0xFF9E9E9E);

		// a post whose screen the user has left is still made and reported
		root.findViewById(R.id.root_title_right).performClick();
		AppDriver.idle();
		send(root, "先走了", "再见");
		// The progress dialog is cancelled and Back closes the publish screen while the post is in
		// flight. Resetting the toasts means only a toast shown after this point can end the wait.
		ShadowDialog.getLatestDialog().cancel();
		root.onBackPressed();
		root.getSupportFragmentManager().executePendingTransactions();
		ShadowToast.reset();
		AppDriver.waitFor("the post left behind", () -> "投稿成功，等待审核".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(published(server, "先走了"));
	}

	@Test
	public void aRecreatedPhotoEditorDoesNotStartTheCameraAgain() {
		ActivityController<EditPhotoActivity> edit = Robolectric.buildActivity(EditPhotoActivity.class).setup();
		// A newly built editor starts a photo source at once.
		assertNotNull(shadowOf(edit.get()).getNextStartedActivityForResult());
		edit.recreate();
		// After recreate, the restored editor starts nothing, so the camera does not open a second
		// time.
		assertNull(shadowOf(edit.get()).getNextStartedActivityForResult());
	}

	@Test
	public void theGpsButtonStartsAndStopsTheLocation() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		LoginTest.login(root, "xiaoming", "123456");
		root.findViewById(R.id.root_title_right).performClick();
		AppDriver.idle();
		LocationManager locations = (LocationManager) root.getSystemService(Context.LOCATION_SERVICE);
		TextView shown = (TextView) root.findViewById(R.id.fragment_publish_location);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(121.5);
		fix.setLatitude(31.2);

		root.findViewById(R.id.fragment_publish_gps).performClick();
		shadowOf(locations).simulateLocation(fix);
		AppDriver.idle();
		// The location text is the longitude and then the latitude, each with five decimals.
		assertEquals("经度 121.50000  纬度 31.20000", shown.getText().toString());

		// A second press stops the updates and clears the text, so a later fix leaves it empty.
		root.findViewById(R.id.fragment_publish_gps).performClick();
		assertEquals("", shown.getText().toString());
		fix.setLongitude(100);
		shadowOf(locations).simulateLocation(fix);
		AppDriver.idle();
		assertEquals("", shown.getText().toString());
	}
}
