/*
 * Opens the picture viewer on a GIF joke from the newest tab and checks that the GifView's
 * package-visible current bitmap is replaced as the animation runs and is cleared once the viewer
 * is clicked shut. Native graphics mode makes getPixel return real rendered colours. The test
 * checks a fixed pixel on three frames in turn.
 */
package com.rensavan.joke.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;
import com.rensavan.joke.main.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifViewTest {

	@Test
	public void pictureViewerAnimatesAGifJokeAndStopsWhenClosed() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		android.widget.ListView list = AppDriver.listOf(AppDriver.tab(root, "newest")).getRefreshableView();
		// The row is looked up only after the list is told to select it and the looper idles. The
		// header rows are added because setSelection counts them as positions, so 8 alone would
		// land short of the ninth joke.
		list.setSelection(8 + list.getHeaderViewsCount());
		AppDriver.idle();
		View row = AppDriver.rowOf(AppDriver.tab(root, "newest"), AppDriver.jokes(AppDriver.tab(root, "newest")).get(8));
		row.findViewById(R.id.fragment_content_item_content_img).performClick();
		AppDriver.idle();

		GifView gif = (GifView) root.findViewById(R.id.fragment_source_image_gif);
		assertEquals(View.VISIBLE, gif.getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.fragment_source_image_save).getVisibility());
		// The first frame is decoded asynchronously, so the field is polled until it is set.
		AppDriver.waitFor("the first frame", () -> gif.current != null);
		Bitmap first = gif.current;
		assertEquals(0xFFF44336, first.getPixel(5, 5));
		// The condition compares object identity, so it ends only when a new bitmap object has
		// replaced the first frame.
		AppDriver.waitUntil("the next frame", () -> gif.current != first);
		assertEquals(0xFFFFEB3B, gif.current.getPixel(5, 5));
		Bitmap second = gif.current;
		// Advancing the main looper by 200 ms must move the animation on by one more frame.
		// assertNotSame then shows the view swapped in another bitmap rather than repainting the
		// second one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0xFF2196F3, gif.current.getPixel(5, 5));
		assertNotSame(second, gif.current);

		// A click on the animation closes the viewer, and the null field shows that the animation
		// is no longer holding a frame.
		gif.performClick();
		AppDriver.idle();
		assertNull(gif.current);
	}
}
