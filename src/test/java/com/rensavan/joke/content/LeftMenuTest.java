/*
 * Drives the main screen's sliding left menu on a test app and server that AppDriver provides. It
 * checks that clicking a menu row selects the tab with the same index, marks that row as checked,
 * closes the menu and sets the middle title button. Row 5 needs a logged-in user: clicking it
 * starts LoginActivity for a result instead of switching tabs. returnFromLogin then logs in and
 * replays the main screen's lifecycle, and the two tests deliver the login result after the
 * restart and before it.
 */
package com.rensavan.joke.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.user.LoginActivity;
import com.rensavan.joke.user.LoginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {

	@Test
	public void entriesSwitchTabAndTitleAndAGuestIsAskedToJoin() throws Exception {
		// startApp hands back the controller, not just the activity, so returnFromLogin can later
		// pause, stop, restart and resume this same RootActivity.
		ActivityController<RootActivity> controller = AppDriver.startApp(AppDriver.server());
		RootActivity root = controller.get();
		TextView user = (TextView) root.findViewById(R.id.activity_menu_user_name);
		// With nobody logged in, the user label at the top of the menu shows the join_us text.
		assertEquals(root.getString(R.string.join_us), user.getText().toString());

		ListView entries = (ListView) root.findViewById(R.id.activity_menu_listview);
		FragmentTabHost tabs = (FragmentTabHost) root.findViewById(R.id.activity_tabhost);
		SlidingMenu menu = (SlidingMenu) root.findViewById(R.id.slidingmenumain);
		Button title = (Button) root.findViewById(R.id.root_title_middle);
		// The array is indexed by menu position; slot 0 is only a placeholder because the loop
		// starts at row 1, and row 3's title is never compared.
		int[] titles = { 0, R.string.slide_thru, R.string.slide_truth, R.string.slide_hottest, R.string.slide_stored };
		for (int i = 1; i < titles.length; i++) {
			// The menu is opened before every click so that the isMenuShowing check below proves
			// the click closed it.
			menu.showMenu();
			shadowOf(entries).performItemClick(i);
			AppDriver.idle();
			assertEquals(i, tabs.getCurrentTab());
			assertEquals(i, entries.getCheckedItemPosition());
			assertFalse(menu.isMenuShowing());
			// Row 3 hides the middle title button and shows the ll_hot_menu bar in its place;
			// every other row does the opposite.
			assertEquals(i == 3 ? View.GONE : View.VISIBLE, title.getVisibility());
			assertEquals(i == 3 ? View.VISIBLE : View.GONE, root.findViewById(R.id.ll_hot_menu).getVisibility());
			if (i != 3) {
				assertEquals(root.getString(titles[i]), title.getText().toString());
			}
		}

		// the sent tab needs a login first; the tab stays
		shadowOf(entries).performItemClick(5);
		// peekNextStartedActivityForResult reads the started intent without consuming it, and the
		// same intent is then used to build the login screen.
		Intent login = shadowOf(root).peekNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Tab and checked row still show 4, the last row the loop visited, because the click on
		// row 5 only started the login.
		assertEquals(4, tabs.getCurrentTab());
		assertEquals(4, entries.getCheckedItemPosition());
		// and shows after the login, whose result SDK 35 hands on after the restart
		returnFromLogin(controller, login, false);
		// Only after the login result reaches the resumed screen does the tab switch to 5.
		assertEquals(5, tabs.getCurrentTab());

		shadowOf(entries).performItemClick(6);
		AppDriver.idle();
		assertEquals(6, tabs.getCurrentTab());
		// Row 6 leaves the title empty and shows the settings page, whose check-version row must
		// be on screen.
		assertEquals("", title.getText().toString());
		assertTrue(root.findViewById(R.id.setting_check_version).isShown());
	}

	@Test
	public void theSentTabShowsWhenTheLoginResultComesBeforeTheRestart() throws Exception {
		ActivityController<RootActivity> controller = AppDriver.startApp(AppDriver.server());
		RootActivity root = controller.get();
		// Opening tab 5 directly asks for a login in the same way the menu click does.
		AppDriver.openTab(root, 5);
		// Passing true delivers the login result while the main screen is stopped and restarts it
		// afterwards, the reverse of the order in the first test.
		returnFromLogin(controller, shadowOf(root).peekNextStartedActivityForResult().intent, true);
		assertEquals(5, ((FragmentTabHost) root.findViewById(R.id.activity_tabhost)).getCurrentTab());
		assertEquals(root.getString(R.string.slide_sent),
				((Button) root.findViewById(R.id.root_title_middle)).getText().toString());
	}

	/**
	 * Logs in on the login screen that the sent entry opened. The main screen stops meanwhile and
	 * gets the result before its restart (older releases) or after it (SDK 35).
	 */
	private static void returnFromLogin(ActivityController<RootActivity> controller, Intent login, boolean resultFirst)
			throws Exception {
		// setup() takes the login screen through create, start and resume, using the intent the
		// main screen sent.
		LoginActivity done = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// Pausing and stopping the main screen mimics it moving behind the login screen before the
		// result is handed back.
		controller.pause().stop();
		((EditText) done.findViewById(R.id.login_id)).setText("xiaohong");
		((EditText) done.findViewById(R.id.login_passwd)).setText("654321");
		done.findViewById(R.id.login_enter).performClick();
		// With resultFirst false, the main screen restarts before it receives the result; with
		// true, the restart comes after the result.
		if (!resultFirst) {
			controller.restart();
		}
		LoginTest.returnTo(controller.get(), done);
		if (resultFirst) {
			controller.restart();
		}
		// Resuming and then idling lets the main screen act on the result, so callers can check
		// the tab right away.
		controller.resume();
		AppDriver.idle();
	}
}
