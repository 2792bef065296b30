/*
 * Checks how ImageLoader downloads and caches a picture. Every state change reaches the
 * ResourceCallBack and is recorded in states, so the tests can see the LOADING, SUCCESS and FAILED
 * steps, the decoded Bitmap, the progress and the cache file. The loader is built per test
 * instance with the application context.
 */
package com.rensavan.joke.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.rensavan.joke.AppDriver;
import com.rensavan.joke.data.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	private final List<Integer> states = new ArrayList<Integer>();
	private final ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication(),
			new ImageLoader.ResourceCallBack() {
				@Override
				public void resourceChanged(ImageLoader.ImageSource s) {
					states.add(s.getState());
				}
			});

	@Test
	public void aPictureIsLoadingThenLoadedThenComesFromTheCacheUntilItIsCleared() throws Exception {
		AppDriver.server();
		String url = "http://pic.jokeapp.example/cons/p1.png";
		ImageLoader.ImageSource first = new ImageLoader.ImageSource(url, new View(RuntimeEnvironment.getApplication()), 2);
		loader.displayImage(first);
		assertEquals(Const.IMG_STATUS_LOADING, (int) states.get(0));
		// Uses waitFor, not waitUntil, because the download runs on another thread and only its
		// posted results need the looper.
		AppDriver.waitFor("the picture", () -> first.getState() == Const.IMG_STATUS_SUCCESS);
		assertEquals(Const.IMG_STATUS_SUCCESS, (int) states.get(states.size() - 1));
		assertEquals(320, ((Bitmap) first.getTag()).getWidth());
		assertEquals(100, first.getPercentage());
		assertTrue(loader.getFile(url).exists());

		states.clear();
		// A source with no view is enough for a cached picture, which arrives at once with a
		// single SUCCESS call.
		ImageLoader.ImageSource again = new ImageLoader.ImageSource(url, null);
		loader.displayImage(again);
		assertEquals(1, states.size());
		assertEquals(Const.IMG_STATUS_SUCCESS, again.getState());

		loader.clearCache();
		assertFalse(loader.getFile(url).exists());
	}

	@Test
	public void aMissingPictureFailsAndIsNotKept() throws Exception {
		AppDriver.server();
		String url = "http://pic.jokeapp.example/cons/gone.png";
		ImageLoader.ImageSource source = new ImageLoader.ImageSource(url, null);
		loader.displayImage(source);
		// A failed download leaves no Bitmap and no partial cache file.
		AppDriver.waitFor("the failure", () -> source.getState() == Const.IMG_STATUS_FAILED);
		assertNull(source.getTag());
		assertFalse(loader.getFile(url).exists());
	}
}
