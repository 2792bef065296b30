/*
 * Tests the joke lists through the UI. The newest list pages older jokes on pull-up, using the
 * last redispk, and gets newer ones on pull-down; it is kept in a file and shown first on the next
 * start. The hot list asks the server for the day, week or month and pages within each period.
 * Pull actions are called on the fragment directly, and the waits use waitUntil so the fragments'
 * delayed posts run.
 */
package com.rensavan.joke.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;
import com.rensavan.joke.base.FileUtil;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.main.xxhhApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import jokeserver.JokeServer;

@RunWith(RobolectricTestRunner.class)
public class ContentListTest {

	@Test
	public void newestListPagesOlderOnPullUpNewerOnPullDownAndIsKeptAndShownFirst() throws Exception {
		JokeServer server = AppDriver.server();
		ActivityController<RootActivity> first = AppDriver.startApp(server);
		ContentFragment newest = (ContentFragment) AppDriver.tab(first.get(), "newest");
		AppDriver.waitUntil("a page", () -> AppDriver.jokes(newest).size() == 20);
		List<Joke> page = AppDriver.jokes(newest);
		assertEquals("早起（240）", page.get(0).getTitle());
		// The 20th joke's redispk becomes the minid of the next page request.
		int oldest = page.get(19).getRedispk();

		newest.onPullUpToRefresh(AppDriver.listOf(newest));
		AppDriver.waitUntil("the next page", () -> AppDriver.jokes(newest).size() == 40);
		List<Joke> two = AppDriver.jokes(newest);
		assertTrue(server.requests().contains("/rindex.php?minid=" + oldest));
		// The pages join without overlap: redispk falls strictly across all 40 jokes.
		for (int i = 1; i < 40; i++) {
			assertTrue(two.get(i).getRedispk() < two.get(i - 1).getRedispk());
		}

		HashMap<String, String> post = new HashMap<String, String>();
		post.put("uid", "2");
		post.put("title", "新来的");
		post.put("type", "1");
		post.put("ctext", "刚刚投的稿");
		// A joke published on the server after the first page, so a pull-down has exactly one
		// newer joke to add at the top.
		server.store().publish(post, null);
		newest.onPullDownToRefresh(AppDriver.listOf(newest));
		AppDriver.waitUntil("the newer joke", () -> AppDriver.jokes(newest).size() == 41);
		assertEquals("新来的", AppDriver.jokes(newest).get(0).getTitle());

		xxhhApp app = (xxhhApp) first.get().getApplication();
		// The list is stored under its URL pattern, with the %d still in it, and holds all 41
		// jokes.
		Object[] kept = FileUtil.readObjsFromFile(app, app.mConfigInfo.newurl + "?minid=%d");
		assertEquals(41, kept.length);
		// a page that comes after the app has closed is dropped
		int asked = server.requests().size();
		// The sleep and 2 s of looper time give the late reply every chance to be handled after
		// destroy; the restart below must still find exactly 41 jokes.
		newest.onPullDownToRefresh(AppDriver.listOf(newest));
		first.pause().stop().destroy();
		AppDriver.waitFor("the page", () -> server.requests().size() > asked);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// Resets the log so the new activity must show the stored list; it is read after a single
		// idle, without waiting for any reply, so the 41 jokes come from the file.
		server.reset();
		ActivityController<RootActivity> again = Robolectric.buildActivity(RootActivity.class).setup();
		AppDriver.idle();
		List<Joke> shown = AppDriver.jokes(AppDriver.tab(again.get(), "newest"));
		assertEquals(41, shown.size());
		assertEquals("新来的", shown.get(0).getTitle());
	}

	@Test
	public void hotChooserAsksForTheWeekDayOrMonth() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		AppDriver.openTab(root, 3);
		ContentFragment hot = (ContentFragment) AppDriver.tab(root, "hot");
		AppDriver.waitUntil("the hot list", () -> AppDriver.jokes(hot).size() > 0);
		// the first list is the day's, as the chooser shows: a day holds fewer jokes than a page
		assertEquals("日", ((android.widget.TextView) root.findViewById(R.id.tv_hot_middle)).getText());
		assertTrue(server.requests().contains("/rhot.php?minid=0"));
		assertDayList(hot);

		// Left steps from day to week to month and back to day; right from day goes to month, so
		// the chooser cycles both ways.
		String[] clicks = { "left", "left", "left", "right" };
		String[] periods = { "w", "m", "d", "m" };
		String[] middles = { "周", "月", "日", "月" };
		for (int i = 0; i < clicks.length; i++) {
			int before = server.requests().size();
			root.findViewById(clicks[i].equals("left") ? R.id.tv_hot_left : R.id.tv_hot_right).performClick();
			String asked = "/rhot.php?t=" + periods[i] + "&minid=0";
			// Only requests made after the click are searched, because an earlier visit may
			// already have asked for the same URL.
			AppDriver.waitUntil(asked, () -> server.requests().subList(before, server.requests().size()).contains(asked)
					&& AppDriver.jokes(hot).size() > 0);
			assertEquals(middles[i], ((android.widget.TextView) root.findViewById(R.id.tv_hot_middle)).getText());
		}
		root.findViewById(R.id.tv_hot_left).performClick();
		AppDriver.waitUntil("the day's list", () -> AppDriver.jokes(hot).size() > 0);
		assertDayList(hot);

		// a period change pages on from its own last joke
		root.findViewById(R.id.tv_hot_left).performClick();
		AppDriver.waitUntil("the week's list", () -> AppDriver.jokes(hot).size() == 20);
		hot.onPullUpToRefresh(AppDriver.listOf(hot));
		AppDriver.waitUntil("the week's next page", () -> AppDriver.jokes(hot).size() > 20);
		root.findViewById(R.id.tv_hot_left).performClick();
		AppDriver.waitUntil("the month's list", () -> AppDriver.jokes(hot).size() == 20);
		// Built after the month list arrives: the month's next page must start from its own 20th
		// joke, not from where the week stopped.
		String next = "/rhot.php?t=m&minid=" + AppDriver.jokes(hot).get(19).getRedispk();
		hot.onPullUpToRefresh(AppDriver.listOf(hot));
		AppDriver.waitUntil(next, () -> server.requests().contains(next) && AppDriver.jokes(hot).size() > 20);
	}

	static void assertDayList(ContentFragment hot) {
		long now = System.currentTimeMillis() / 1000;
		assertTrue(AppDriver.jokes(hot).size() < 20);
		for (Joke joke : AppDriver.jokes(hot)) {
			// Each joke's time is in seconds and must be at most a day old.
			assertTrue(now - joke.getTime() <= 24 * 3600);
		}
	}
}
