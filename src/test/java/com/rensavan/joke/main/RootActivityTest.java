/*
 * Drives RootActivity against the test server through AppDriver, starting a fresh app in each
 * test. It checks that the title's left button and the options-menu key both toggle the sliding
 * menu. It checks that Back must be pressed twice inside a short window before the activity
 * finishes. It also checks that a server config carrying a higher version raises the update dialog
 * at start.
 */
package com.rensavan.joke.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jokeserver.JokeServer;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

	@Test
	public void titleButtonAndMenuKeyOpenAndCloseTheLeftMenu() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		SlidingMenu menu = (SlidingMenu) root.findViewById(R.id.slidingmenumain);
		assertFalse(menu.isMenuShowing());
		root.findViewById(R.id.root_title_left).performClick();
		assertTrue(menu.isMenuShowing());

		// The menu key toggles the menu: the first press closes the menu the title button opened,
		// and the second press opens it again.
		root.openOptionsMenu();
		assertFalse(menu.isMenuShowing());
		root.openOptionsMenu();
		assertTrue(menu.isMenuShowing());
		assertTrue(menu.getMenu().isShown());
	}

	@Test
	public void backTwiceWithinThreeSecondsExits() throws Exception {
		ActivityController<RootActivity> controller = AppDriver.startApp(AppDriver.server());
		RootActivity root = controller.get();
		root.onBackPressed();
		assertEquals(root.getString(R.string.ask_for_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(root.isFinishing());
		// 3100 ms is longer than the three-second window, so the press that follows counts as a
		// fresh first press and only shows the toast again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		root.onBackPressed();
		assertFalse(root.isFinishing());
		// Here only 2000 ms separate the two presses, which falls inside the window, so the second
		// press finishes the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		root.onBackPressed();
		assertTrue(root.isFinishing());
	}

	@Test
	public void aNewerVersionInTheConfigOffersTheUpdate() throws Exception {
		JokeServer server = AppDriver.server();
		// With version 1.0.0 in the config no dialog appears at start; raising it to 1.2.0 and
		// starting again brings up the new-version dialog.
		server.setVersion("1.0.0");
		AppDriver.startApp(server);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		server.setVersion("1.2.0");
		RootActivity root = AppDriver.startApp(server).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(root.getString(R.string.new_version), shadowOf(dialog).getTitle().toString());
	}
}
