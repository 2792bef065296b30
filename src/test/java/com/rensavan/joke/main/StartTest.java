/*
 * Covers start-up. The application stores its device uuid in the default preferences, and the
 * splash posts that uuid as an appstart with its hyphens removed. After three seconds the splash
 * starts RootActivity and finishes. It keeps the fetched config both on the application and in a
 * file named by the URL-encoded config address. A second test runs the splash through its whole
 * lifecycle at once and checks that a config cached beforehand is still readable afterwards.
 */
package com.rensavan.joke.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.rensavan.joke.AppDriver;
import com.rensavan.joke.base.FileUtil;
import com.rensavan.joke.data.ConfigInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.time.Duration;

import jokeserver.JokeServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashFetchesTheConfigPostsAppstartKeepsTheConfigAndOpensRootAfterThreeSeconds() throws Exception {
		JokeServer server = AppDriver.server();
		server.setVersion("1.0.7");
		xxhhApp app = (xxhhApp) RuntimeEnvironment.getApplication();
		SharedPreferences pref = app.getSharedPreferences("com.rensavan.joke_preferences", Context.MODE_PRIVATE);
		// The uuid is in the preferences before any activity is built, with submitid already set
		// to true.
		assertEquals(app.getDeviceUuid(), pref.getString("device_id", null));
		assertTrue(pref.getBoolean("submitid", false));

		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		AppDriver.waitFor("appstart", () -> !server.store().appStarts().isEmpty());
		// The server records the uuid without its hyphens.
		assertEquals(app.getDeviceUuid().replaceAll("-", ""), server.store().appStarts().get(0));
		// At 2900 ms nothing has been started; the next 200 ms carry the clock past three seconds,
		// and only then is RootActivity launched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(start.get()).peekNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(start.get()).getNextStartedActivity();
		assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.get().isFinishing());
		assertEquals("1.0.7", app.mConfigInfo.version);

		start.destroy();
		// The file is keyed by the URL-encoded config address, so reading it needs that same
		// encoding.
		ConfigInfo kept = (ConfigInfo) FileUtil.readObjFromFile(app,
				URLEncoder.encode("http://config.example/android/config", "UTF-8"));
		assertEquals("1.0.7", kept.version);
	}

	@Test
	public void leavingTheSplashBeforeItClosesKeepsTheCachedConfig() throws Exception {
		AppDriver.server();
		xxhhApp app = (xxhhApp) RuntimeEnvironment.getApplication();
		String key = URLEncoder.encode("http://config.example/android/config", "UTF-8");
		ConfigInfo cached = new ConfigInfo();
		cached.version = "1.0.5";
		// The cached config is written before the splash exists, so whatever the splash does on a
		// quick exit must leave this object readable.
		FileUtil.writeObjToFile(app, cached, key);

		// The splash is paused, stopped and destroyed straight after setup, before its
		// three-second delay or its fetch can complete.
		Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
		assertEquals("1.0.5", ((ConfigInfo) FileUtil.readObjFromFile(app, key)).version);
	}
}
