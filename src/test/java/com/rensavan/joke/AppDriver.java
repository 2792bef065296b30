package com.rensavan.joke;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.main.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import jokeserver.JokeServer;

/** Drives the app as Android would: from StartActivity, with the server replacement running. */
public class AppDriver {

	public static JokeServer server() throws Exception {
		JokeServer server = JokeServer.start();
		server.reset();
		return server;
	}

	/** Runs the main looper (moving the clock on) until the condition holds, at most 20 s. */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** StartActivity's splash, then the RootActivity it opens, shown until its first list has loaded. */
	public static ActivityController<RootActivity> startApp(JokeServer server) throws Exception {
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		waitUntil("appstart", () -> !server.store().appStarts().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(start.get()).getNextStartedActivity();
		assertTrue(start.get().isFinishing());
		start.destroy();
		ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, next).setup();
		waitUntil("the first list", () -> firstList(root.get()) != null && firstList(root.get()).getCount() > 2);
		return root;
	}

	/** The list view of the first ContentFragment shown in the activity. */
	public static ListView firstList(Activity activity) {
		View v = activity.findViewById(R.id.fragment_content_list);
		return v == null ? null : ((PullToRefreshListView) v).getRefreshableView();
	}

	public static View find(View root, int id) {
		return root.findViewById(id);
	}

	public static View child(ViewGroup group, int index) {
		return group.getChildAt(index);
	}
}
