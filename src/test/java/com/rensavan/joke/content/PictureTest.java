/*
 * Checks how pictures load and behave in three places: rows of the newest list, the full-screen
 * viewer, and the MultiImageView of the story viewer. The class runs with native graphics so that
 * color() can read real pixels from a view drawn onto a bitmap. touch() and fling() build
 * MotionEvents by hand to drag, pinch, tap and swipe. Picture loads are asynchronous, so the
 * helpers wait with AppDriver.waitFor until the drawable or source count changes, not just for one
 * idle pass. The story helpers come from StoryTest.
 */
package com.rensavan.joke.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;
import com.rensavan.joke.custom.MultiImageView;
import com.rensavan.joke.custom.OfflineProgressDialog;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.main.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {

	/** Scrolls the newest list to a row and returns its view once its pictures have come. */
	static View row(RootActivity root, int index) throws Exception {
		// The newest list lives in the tab tagged "newest".
		Fragment newest = AppDriver.tab(root, "newest");
		ListView list = AppDriver.listOf(newest).getRefreshableView();
		// Header views sit before the data rows, so the position is shifted by their count; with
		// one header, index 3 selects position 4.
		list.setSelection(index + list.getHeaderViewsCount());
		AppDriver.idle();
		Joke joke = AppDriver.jokes(newest).get(index);
		View row = AppDriver.rowOf(newest, joke);
		// Only a joke whose first cgraphs entry is non-empty has a picture to wait for; a
		// text-only row is returned at once.
		if (joke.getCgraphs()[0].length() > 0) {
			ImageView picture = (ImageView) row.findViewById(R.id.fragment_content_item_content_img);
			AppDriver.waitFor("the picture of " + joke.getTitle(),
					() -> !loading(picture.getDrawable()));
		}
		return row;
	}

	static boolean loading(Drawable d) {
		// A drawable counts as loading only when it was built from load_image_loading; a null
		// drawable counts as not loading.
		return d != null && shadowOf(d).getCreatedFromResId() == R.drawable.load_image_loading;
	}

	static int color(View view, int x, int y) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// OR-ing in full alpha lets callers compare colors without caring about the pixel's
		// transparency.
		return shot.getPixel(x, y) | 0xFF000000;
	}

	static void touch(View view, int action, float... xy) {
		// xy holds one x,y pair per pointer, so four numbers give two pointers with ids 0 and 1.
		// Every pointer shares the one action, so callers must put the pointer index into the
		// action themselves.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, pressure and size are 1, and the meta state,
		// button state, precision, device, edge and source fields are 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void listRowsShowThePictureTheGifBadgeTheFailedPictureAndARoundAvatar() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		ImageView avatar = (ImageView) row(root, 0).findViewById(R.id.fragment_content_item_icon);
		// the grey default avatar shows until the user's own has come
		int grey = 0xFF9E9E9E;
		// The default avatar is grey at its center, so a different center pixel means the user's
		// own picture has arrived.
		AppDriver.waitFor("the avatar", () -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(32, 32) != grey);
		Bitmap round = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		assertEquals(0xFFF44336, round.getPixel(32, 32));
		// A transparent corner pixel, which reads as 0, shows that the avatar was clipped to a
		// circle.
		assertEquals(0, round.getPixel(0, 0));

		// Row 3's picture fails to load, row 5 shows a still bitmap 160 wide, and row 8 is a GIF
		// drawn as a two-layer LayerDrawable.
		Drawable failed = ((ImageView) row(root, 3).findViewById(R.id.fragment_content_item_content_img)).getDrawable();
		assertEquals(R.drawable.load_image_failed, shadowOf(failed).getCreatedFromResId());
		Drawable still = ((ImageView) row(root, 5).findViewById(R.id.fragment_content_item_content_img)).getDrawable();
		assertEquals(160, ((BitmapDrawable) still).getBitmap().getWidth());
		Drawable gif = ((ImageView) row(root, 8).findViewById(R.id.fragment_content_item_content_img)).getDrawable();
		assertTrue(gif instanceof LayerDrawable);
		assertEquals(2, ((LayerDrawable) gif).getNumberOfLayers());
	}

	@Test
	public void pictureViewerShowsItsProgressAndTheStillSavesItAndClosesOnATap() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		row(root, 5).findViewById(R.id.fragment_content_item_content_img).performClick();
		AppDriver.idle();
		// Clicking the picture opens the viewer, which creates an OfflineProgressDialog while it
		// fetches the full picture.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof OfflineProgressDialog);
		MultiImageView picture = (MultiImageView) root.findViewById(R.id.fragment_source_image_img);
		assertEquals(View.VISIBLE, picture.getVisibility());
		AppDriver.waitFor("the picture", () -> picture.getSources().length == 1);
		// The viewer gets the full-size picture, 400 wide, not the 160-wide copy shown in the
		// list.
		assertEquals(400, picture.getSources()[0].getWidth());
		// The dialog's text holds the last progress report, and the dialog is hidden once the
		// picture has come.
		assertEquals("100/200(条)", ((TextView) progress.findViewById(R.id.tv_offline_progress)).getText().toString());
		assertFalse(progress.isShowing());

		root.findViewById(R.id.fragment_source_image_save).performClick();
		// The save runs in the background, so the test waits for the success toast.
		AppDriver.waitFor("the save", () -> root.getString(R.string.img_store_success).equals(ShadowToast.getTextOfLatestToast()));

		// A down and an up at the same point count as a tap, which removes the viewer from the
		// full-screen container.
		touch(picture, MotionEvent.ACTION_DOWN, 100, 100);
		touch(picture, MotionEvent.ACTION_UP, 100, 100);
		AppDriver.idle();
		assertNull(root.getSupportFragmentManager().findFragmentById(R.id.fragment_container_full_screen));

		// a viewer without pictures closes itself
		root.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_full_screen,
				SourceImageFragment.newInstance(AppDriver.container(root), null, false)).addToBackStack(null).commit();
		// A viewer built with null pictures removes itself at once and leaves no progress dialog
		// showing.
		AppDriver.idle();
		assertNull(root.getSupportFragmentManager().findFragmentById(R.id.fragment_container_full_screen));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void storyPicturesStackInOrderAndDragAndPinchWithinBounds() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		// Grid position 1 opens the category whose first story has three pictures.
		StoryTest.openCategory(root, StoryTest.openCategories(root), 1);
		MultiImageView pictures = (MultiImageView) root.findViewById(R.id.story_detail_content_img);
		AppDriver.waitFor("the pictures", () -> pictures.getSources().length == 3);
		// 三国笑谈 第1回 shows s2, s3, s1, each 480 high, from the top
		int s1 = 0xFF9C27B0, s2 = 0xFF3F51B5, s3 = 0xFF009688;
		// At y 400 the first picture, s2, still covers the view, since each picture is 480 high.
		assertEquals(s2, color(pictures, 160, 400));

		// a drag stops at the top, moves the stack, and stops at the bottom
		touch(pictures, MotionEvent.ACTION_DOWN, 160, 300);
		// Dragging down by 300 cannot move past the top, so s2 still reaches y 465, just above its
		// 480 end.
		touch(pictures, MotionEvent.ACTION_MOVE, 160, 600);
		assertEquals(s2, color(pictures, 160, 465));
		// Dragging up by 600 moves the stack so that s2 now ends somewhere between y 100 and y
		// 300, where s3 begins.
		touch(pictures, MotionEvent.ACTION_MOVE, 160, 0);
		assertEquals(s2, color(pictures, 160, 100));
		assertEquals(s3, color(pictures, 160, 300));
		touch(pictures, MotionEvent.ACTION_UP, 160, 0);

		// two fingers spread twice as far apart around y 400: the second picture now reaches y 100
		touch(pictures, MotionEvent.ACTION_DOWN, 160, 350);
		// The second finger's down carries pointer index 1 shifted into the action and lists both
		// pointers.
		touch(pictures, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 350, 160, 450);
		touch(pictures, MotionEvent.ACTION_MOVE, 160, 300, 160, 500);
		// After the spread the stack is zoomed around the fingers' midpoint, so s3 now reaches y
		// 100.
		assertEquals(s3, color(pictures, 160, 100));
		touch(pictures, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 300, 160, 500);
		// The finger left on the screen drags far up; the bounds stop the stack at its end, so the
		// last picture, s1, fills the view from top to bottom.
		touch(pictures, MotionEvent.ACTION_MOVE, 160, -5000);
		assertEquals(s1, color(pictures, 160, pictures.getHeight() - 2));
		assertEquals(s1, color(pictures, 160, 5));
		touch(pictures, MotionEvent.ACTION_UP, 160, -5000);
		// Dragging and zooming never change the story, so the progress stays at 1/5.
		assertEquals("1/5", StoryTest.progress(root));

		// pictures added before the first measure fit it as well
		MultiImageView early = new MultiImageView(root);
		// The source at index 2, s1, is added at position 0 before any measure, so it must scale
		// to the width set later and come out on top.
		early.addImageBitmap(pictures.getSources()[2], 0);
		early.addImageBitmap(pictures.getSources()[0], 1);
		early.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		early.layout(0, 0, 320, 800);
		assertEquals(s1, color(early, 160, 100));
	}

	@Test
	public void aFlingGoesToTheNextOrPreviousStory() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		StoryTest.openCategory(root, StoryTest.openCategories(root), 1);
		MultiImageView pictures = (MultiImageView) root.findViewById(R.id.story_detail_content_img);
		AppDriver.waitFor("the pictures", () -> pictures.getSources().length == 3);
		// A quick swipe to the left, from x 300 to x 20, goes to the next story; a swipe to the
		// right goes back.
		fling(pictures, 300, 20);
		AppDriver.waitFor("the next story", () -> StoryTest.storyTitle(root).equals("三国笑谈 第2回"));
		fling(pictures, 20, 300);
		AppDriver.waitFor("the story before", () -> StoryTest.storyTitle(root).equals("三国笑谈 第1回"));
	}

	/**
	 * Three events 10 ms apart at y 200, with a move at the midpoint, give the gesture the speed
	 * of a fling.
	 */
	static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}
}
