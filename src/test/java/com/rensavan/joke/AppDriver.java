/*
 * Helpers that drive the app under Robolectric: server() gives a started, reset JokeServer,
 * startApp walks the splash into RootActivity, and the other methods find tabs, lists, jokes and
 * rows by view id and fragment tag. The main looper is paused, so nothing posted runs until idle,
 * waitFor or waitUntil runs it. waitUntil also advances the looper's clock so delayed posts fire,
 * while waitFor only gives real background threads time to finish.
 */
package com.rensavan.joke;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rensavan.joke.content.FragmentContainer;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.main.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jokeserver.JokeServer;

/** Drives the app as Android would: from StartActivity, with the server replacement running. */
public class AppDriver {

	public static JokeServer server() throws Exception {
		JokeServer server = JokeServer.start();
		// Clears the request log, so requests() and asks() count only from here.
		server.reset();
		return server;
	}

	/** The requests since the last reset, without the picture downloads, which may still come in at any time. */
	public static List<String> asks(JokeServer server) {
		List<String> asks = new ArrayList<String>();
		for (String request : server.requests()) {
			if (!JokeServer.isPicture(request)) {
				asks.add(request);
			}
		}
		return asks;
	}

	/** Runs what the main looper has due. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, moving its clock on 100 ms a round, until the condition holds (at most 20 s). */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		waitUntil(what, 100, condition);
	}

	/** Runs the main looper without moving its clock until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		waitUntil(what, 0, condition);
	}

	private static void waitUntil(String what, long clockStep, BooleanSupplier condition) throws InterruptedException {
		// Real time bounds the wait, because the condition often depends on background threads.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// The pause gives background threads time to reply; then the looper clock moves by
			// clockStep, which is 0 for waitFor, so only work that is already due runs.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStep));
		}
	}

	/** StartActivity's splash, then the RootActivity it opens, shown until its first list has loaded. */
	public static ActivityController<RootActivity> startApp(JokeServer server) throws Exception {
		// Counted before launching, so the wait below sees this start's own appstart even if the
		// store already holds earlier ones.
		int started = server.store().appStarts().size();
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		waitFor("appstart", () -> server.store().appStarts().size() > started);
		// Moves the looper clock 3 s, past the delay the splash waits before opening the next
		// activity; that activity is then read as the next started intent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(start.get()).getNextStartedActivity();
		assertTrue(start.get().isFinishing());
		start.destroy();
		ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, next).setup();
		// The adapter may hold entries that are not jokes (jokes() filters those out), so a count
		// above 2 is taken to mean the list has loaded.
		waitUntil("the first list", () -> firstList(root.get()) != null && firstList(root.get()).getCount() > 2);
		return root;
	}

	/** The list view of the first ContentFragment shown in the activity. */
	public static ListView firstList(Activity activity) {
		View v = activity.findViewById(R.id.fragment_content_list);
		// Returns null while the content fragment has no view yet, which lets startApp poll before
		// the layout exists.
		return v == null ? null : ((PullToRefreshListView) v).getRefreshableView();
	}

	public static FragmentContainer container(FragmentActivity activity) {
		return (FragmentContainer) activity.getSupportFragmentManager().findFragmentByTag("container");
	}

	/** Picks entry index of the left menu, as a user would. */
	public static void openTab(RootActivity root, int index) {
		shadowOf((ListView) root.findViewById(R.id.activity_menu_listview)).performItemClick(index);
		idle();
	}

	/** The fragment of a tab: thru, truth, hot, userfav, publish, setting; or the newest list in stroll. */
	public static Fragment tab(RootActivity root, String tag) {
		FragmentManager fm = container(root).getChildFragmentManager();
		// The newest list has no tag of its own; it is the fragment held in stroll_parent.
		return tag.equals("newest") ? fm.findFragmentById(R.id.stroll_parent) : fm.findFragmentByTag(tag);
	}

	public static PullToRefreshListView listOf(Fragment fragment) {
		return (PullToRefreshListView) fragment.getView().findViewById(R.id.fragment_content_list);
	}

	/** The jokes a list shows. */
	public static List<Joke> jokes(Fragment fragment) {
		ListAdapter adapter = listOf(fragment).getRefreshableView().getAdapter();
		List<Joke> jokes = new ArrayList<Joke>();
		// A list without an adapter gives an empty result rather than failing, and non-Joke items
		// are skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Joke) {
				jokes.add((Joke) adapter.getItem(i));
			}
		}
		return jokes;
	}

	/** The row view that shows a joke in a list (after a layout). */
	public static View rowOf(Fragment fragment, Joke joke) {
		ListView list = listOf(fragment).getRefreshableView();
		// Only laid-out children are searched, so a joke scrolled out of view raises the
		// AssertionError; callers scroll with setSelection first.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			View up = row.findViewById(R.id.fragment_content_item_up);
			// Rows are matched by the identity of the Joke that the up button holds as its tag.
			if (up != null && up.getTag() == joke) {
				return row;
			}
		}
		throw new AssertionError("no row shows " + joke.getTitle());
	}
}
