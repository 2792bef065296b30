/*
 * Drives the settings tab, tab 6 of RootActivity. Check-version shows a toast when the app is
 * current and the update dialog when the config's version is higher. The offline download pages
 * through the newest list into file storage, counting in a dialog, and it stops at 200 jokes, at
 * an empty page or at a failed page. Clearing the cache removes the downloaded pictures even if
 * the app closes meanwhile. The tests also check the feedback and about links, and that Back on
 * settings returns to the first tab.
 */
package com.rensavan.joke.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;
import com.rensavan.joke.base.FileCache;
import com.rensavan.joke.base.FileUtil;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.main.xxhhApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jokeserver.JokeServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static RootActivity openSettings(JokeServer server) throws Exception {
		RootActivity root = AppDriver.startApp(server).get();
		AppDriver.openTab(root, 6);
		return root;
	}

	@Test
	public void checkVersionSaysItIsNewOrOffersTheUpdate() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = openSettings(server);
		root.findViewById(R.id.setting_check_version).performClick();
		// With the server's default version, the button only reports that the app is current.
		assertEquals(root.getString(R.string.already_new), ShadowToast.getTextOfLatestToast());

		server.setVersion("1.1.0");
		root = openSettings(server);
		// A higher version already raises the update dialog at start-up. That dialog is dismissed
		// so the one read next is the dialog opened by the click.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		root.findViewById(R.id.setting_check_version).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertEquals(root.getString(R.string.new_version), shadowOf(offer).getTitle().toString());
	}

	@Test
	public void offlineDownloadCountsTo200AndKeepsThePicturesUntilTheCacheIsCleared() throws Exception {
		ActivityController<RootActivity> controller = AppDriver.startApp(AppDriver.server());
		RootActivity root = controller.get();
		AppDriver.openTab(root, 6);
		xxhhApp app = (xxhhApp) root.getApplication();
		root.findViewById(R.id.setting_offline_download).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog closes by itself once the count reaches 200.
		AppDriver.waitFor("200 jokes", () -> !dialog.isShowing());
		TextView count = dialog.findViewById(R.id.tv_offline_progress);
		assertTrue(count.getText().toString(), counted(count) >= 200);
		// The last page's downloads go on after the dialog closes; each joke counts once.
		int saved = FileUtil.readObjsFromFile(app, String.format("%s?minid=%%d", app.mConfigInfo.newurl)).length;
		assertTrue(saved >= 200);
		// The counter goes on rising after the dialog closes, until it matches the number of jokes
		// saved.
		AppDriver.waitFor("every download", () -> counted(count) == saved);
		FileCache cache = new FileCache(app);
		String picture = app.mConfigInfo.cpre + "/p1.png!160";
		// Pictures are cached under the cpre address plus a size suffix, here p1.png!160.
		assertTrue(cache.getFile(picture).exists());

		// the app closes while the cache is cleared
		root.findViewById(R.id.setting_clear_cache).performClick();
		controller.destroy();
		AppDriver.waitFor("the cleared cache", () -> root.getString(R.string.setting_clear_cache_ed)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cache.getFile(picture).exists());
	}

	@Test
	public void offlineDownloadEndsAtAnEmptyOrAFailedPage() throws Exception {
		JokeServer server = AppDriver.server();
		String[] lists = { "day", "none" };
		for (String list : lists) {
			RootActivity root = AppDriver.startApp(server).get();
			xxhhApp app = (xxhhApp) root.getApplication();
			// The day run points the download at the hot list, whose end comes at an empty page.
			// The none run uses an address the server does not serve.
			app.mConfigInfo.newurl = list.equals("day") ? app.mConfigInfo.hotjoke : "http://s1.jokeapp.example/no/such/page.php";
			AppDriver.openTab(root, 6);
			// Toasts are cleared first, so a null toast shows that the empty page ended the run
			// quietly. The failed page must instead show operation_failed.
			ShadowToast.reset();
			root.findViewById(R.id.setting_offline_download).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			AppDriver.waitFor("the end of the " + list, () -> !dialog.isShowing());
			assertEquals(list.equals("day") ? null : root.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
		}
	}

	private static int counted(TextView count) {
		String text = count.getText().toString();
		// The count reads as a number before a slash; a text of 57/200 gives 57.
		return Integer.parseInt(text.substring(0, text.indexOf('/')));
	}

	@Test
	public void suggestionAndAboutOpenInTheBrowserAndBackReturnsToTheFirstTab() throws Exception {
		RootActivity root = openSettings(AppDriver.server());
		xxhhApp app = (xxhhApp) root.getApplication();
		root.findViewById(R.id.setting_suggestion).performClick();
		Intent page = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(app.mConfigInfo.feedback, page.getDataString());
		root.findViewById(R.id.setting_about).performClick();
		assertEquals(app.mConfigInfo.about, shadowOf(root).getNextStartedActivity().getDataString());

		// Back on the settings tab switches to the first tab instead of asking to exit.
		root.onBackPressed();
		AppDriver.idle();
		assertEquals(0, ((FragmentTabHost) root.findViewById(R.id.activity_tabhost)).getCurrentTab());
		assertFalse(root.isFinishing());
		// the settings tab no longer takes Back: twice exits
		root.onBackPressed();
		assertEquals(root.getString(R.string.ask_for_exit), ShadowToast.getTextOfLatestToast());
		root.onBackPressed();
		assertTrue(root.isFinishing());
	}
}
