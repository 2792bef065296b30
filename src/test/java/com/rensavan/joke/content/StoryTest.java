/*
 * Covers the story side of the stroll tab. Its switch swaps the newest list for a grid of story
 * categories; the categories are kept in a file named after the URL-encoded stroyurl. Opening a
 * category shows a StoryItemFragment with a MultiImageView and a progress label. The label, the
 * left and right buttons, and a story list in the sliding menu all move between stories, and the
 * story last seen in each category is stored with SharedPrefUtil. PictureTest uses the static
 * helpers here to reach a story viewer.
 */
package com.rensavan.joke.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;
import com.rensavan.joke.base.SharedPrefUtil;
import com.rensavan.joke.custom.MultiImageView;
import com.rensavan.joke.data.JokeCategory;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.main.xxhhApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;

import jokeserver.JokeServer;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {

	static Fragment stroll(RootActivity root) {
		// The stroll tab is the fragment tagged "newest", whether it currently holds the joke list
		// or the story categories.
		return AppDriver.tab(root, "newest");
	}

	static GridView openCategories(RootActivity root) throws Exception {
		root.findViewById(R.id.stroll_switch).performClick();
		AppDriver.idle();
		GridView grid = (GridView) root.findViewById(R.id.story_list_grid);
		// The test server offers three categories, so a count of three means the grid is filled.
		AppDriver.waitFor("the categories", () -> grid.getAdapter().getCount() == 3);
		return grid;
	}

	static StoryItemFragment openCategory(RootActivity root, GridView grid, int position) throws Exception {
		shadowOf(grid).performItemClick(position);
		AppDriver.idle();
		StoryItemFragment story = (StoryItemFragment) root.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		// The progress label is empty until a story has come and then reads like "1/5".
		AppDriver.waitFor("a story", () -> !progress(root).isEmpty());
		return story;
	}

	static String progress(RootActivity root) {
		return ((TextView) root.findViewById(R.id.story_detail_progress)).getText().toString();
	}

	/** The viewer's loading dialog shows until the story it asked for has come. */
	static boolean loading() {
		// Reads the decor view's visibility of the most recent dialog, so a dialog must already
		// have been created before this is called.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView().getVisibility() == View.VISIBLE;
	}

	static String storyTitle(RootActivity root) {
		// The title is looked up inside story_detail_top_parent because the main screen's title
		// bar uses the same root_title_middle id.
		return ((Button) root.findViewById(R.id.story_detail_top_parent).findViewById(R.id.root_title_middle))
				.getText().toString();
	}

	@Test
	public void switchShowsTheStoryCategoriesKeptInAFileAndBackTheNewestList() throws Exception {
		ActivityController<RootActivity> app = AppDriver.startApp(AppDriver.server());
		RootActivity root = app.get();
		GridView grid = openCategories(root);
		assertTrue(stroll(root) instanceof StoryListFragment);
		assertEquals("西游新编", ((JokeCategory) grid.getAdapter().getItem(0)).getTitle());
		TextView first = (TextView) grid.getChildAt(0).findViewById(R.id.story_list_item_txt);
		// Compound drawable index 1 is the top one; wait until it is a bitmap that is no longer
		// the loading image.
		AppDriver.waitFor("its picture", () -> first.getCompoundDrawables()[1] instanceof BitmapDrawable
				&& shadowOf(first.getCompoundDrawables()[1]).getCreatedFromResId() != R.drawable.load_image_loading);
		assertTrue(shadowOf(first.getCompoundDrawables()[1]).getCreatedFromResId() != R.drawable.load_image_failed);
		assertEquals(100, ((BitmapDrawable) first.getCompoundDrawables()[1]).getBitmap().getWidth());
		// The kept file is named by the URL-encoded stroyurl config value and lives among the
		// app's private files.
		String kept = URLEncoder.encode(((xxhhApp) root.getApplication()).mConfigInfo.stroyurl, "UTF-8");
		AppDriver.waitFor("the kept file", () -> root.getFileStreamPath(kept).exists());

		root.findViewById(R.id.stroll_switch).performClick();
		AppDriver.idle();
		assertTrue(stroll(root) instanceof ContentFragment);

		// categories that come after the app has closed are still kept
		root.getFileStreamPath(kept).delete();
		// The file is deleted, the switch is pressed again, and the activity is destroyed at once,
		// so the categories arrive only after the screen is gone and must still be written.
		root.findViewById(R.id.stroll_switch).performClick();
		// Running pending transactions makes the switch take effect before the activity is torn
		// down.
		AppDriver.container(root).getChildFragmentManager().executePendingTransactions();
		app.pause().stop().destroy();
		AppDriver.waitFor("the kept file", () -> root.getFileStreamPath(kept).exists());
	}

	@Test
	public void aCategoryOpensAtTheStoryLastSeenThere() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		GridView grid = openCategories(root);
		openCategory(root, grid, 0);
		MultiImageView pictures = (MultiImageView) root.findViewById(R.id.story_detail_content_img);
		AppDriver.waitFor("the pictures", () -> pictures.getSources().length == 3);
		assertEquals("1/5", progress(root));
		assertEquals("西游新编 第1回", storyTitle(root));
		// The last story seen is stored per category under last_zt_ followed by the category id;
		// here category 1's first story has id 241.
		assertEquals(241, SharedPrefUtil.getInt(root, "last_zt_1", 0));

		root.findViewById(R.id.story_detail_right).performClick();
		AppDriver.waitFor("the next story", () -> storyTitle(root).equals("西游新编 第2回"));
		assertEquals("2/5", progress(root));
		// Stepping to the next story also updates the stored id, now 242.
		assertEquals(242, SharedPrefUtil.getInt(root, "last_zt_1", 0));

		root.onBackPressed();
		AppDriver.idle();
		assertTrue(root.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null);

		openCategory(root, grid, 0);
		AppDriver.waitFor("the story last seen", () -> storyTitle(root).equals("西游新编 第2回"));
		// Reopening asks for the list starting at the stored id 242 with minid 0, so that story
		// becomes the first of five.
		assertTrue(server.requests().contains("/rstorycontentlist.php?ztid=1&minid=0&id=242"));
		assertEquals("1/5", progress(root));

		// before the first, the newer stories come on top
		root.findViewById(R.id.story_detail_left).performClick();
		// Going left from the first story fetches newer stories and puts them on top, so the count
		// grows to 6 and the current story becomes 2/6.
		AppDriver.waitFor("the newer story on top", () -> progress(root).equals("2/6"));
		root.findViewById(R.id.story_detail_left).performClick();
		AppDriver.waitFor("the newer story", () -> storyTitle(root).equals("西游新编 第1回"));
	}

	@Test
	public void viewerStepsThroughStoriesListsThemOnTheRightAndHidesItsPanels() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		openCategory(root, openCategories(root), 1);
		MultiImageView pictures = (MultiImageView) root.findViewById(R.id.story_detail_content_img);
		AppDriver.waitFor("the pictures", () -> pictures.getSources().length == 3);

		View panels = root.findViewById(R.id.story_detail_pop_parent);
		assertEquals(View.VISIBLE, panels.getVisibility());
		// The panels hide on their own after about two seconds; idling 2100 ms runs that delay,
		// and a click on the pictures shows them again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(View.INVISIBLE, panels.getVisibility());
		pictures.performClick();
		assertEquals(View.VISIBLE, panels.getVisibility());

		// past the first page of five the next page comes, and then its first story
		String[] steps = { "2/5", "3/5", "4/5", "5/5", "6/6" };
		// The fifth step passes the end of the first page of five, so the next page loads and the
		// count becomes 6.
		String[] numbers = { "2", "3", "4", "5", "6" };
		for (int i = 0; i < steps.length; i++) {
			root.findViewById(R.id.story_detail_right).performClick();
			String step = steps[i], title = "三国笑谈 第" + numbers[i] + "回";
			// step and title are declared inside the loop so that the lambda captures final
			// values; the wait also requires the loading dialog to be gone.
			AppDriver.waitFor(step, () -> progress(root).equals(step) && storyTitle(root).equals(title) && !loading());
		}
		root.findViewById(R.id.story_detail_left).performClick();
		AppDriver.waitFor("back one", () -> storyTitle(root).equals("三国笑谈 第5回"));
		assertEquals("5/6", progress(root));

		// the list of stories on the right
		root.findViewById(R.id.story_detail_top_parent).findViewById(R.id.root_title_right).performClick();
		AppDriver.idle();
		SlidingMenu menu = (SlidingMenu) root.findViewById(R.id.slidingmenumain);
		assertTrue(menu.isMenuShowing());
		ListView stories = ((PullToRefreshListView) menu.getMenu().findViewById(R.id.activity_menu_listview))
				.getRefreshableView();
		// Header and footer rows are subtracted so that only the six stories loaded so far are
		// counted.
		assertEquals(6, stories.getAdapter().getCount() - stories.getHeaderViewsCount() - stories.getFooterViewsCount());
		// The position is shifted past the headers, so data row 1 opens the second story and
		// closes the menu.
		shadowOf(stories).performItemClick(1 + stories.getHeaderViewsCount());
		AppDriver.waitFor("the picked story", () -> storyTitle(root).equals("三国笑谈 第2回"));
		assertEquals("2/6", progress(root));
		assertFalse(menu.isMenuShowing());

		// a story that fails to come closes the loading dialog
		xxhhApp app = (xxhhApp) root.getApplication();
		// The real address is saved so it can be restored before the last step.
		String storycontent = app.mConfigInfo.storycontent;
		app.mConfigInfo.storycontent = "http://s1.jokeapp.example/no/such/page.php";
		root.findViewById(R.id.story_detail_right).performClick();
		// The wait ends only after the failing request has gone out and the loading dialog has
		// closed.
		AppDriver.waitFor("the failed story", () -> server.requests().contains("/no/such/page.php?postid=249") && !loading());

		// a story that comes after the viewer has closed is dropped
		app.mConfigInfo.storycontent = storycontent;
		// asked holds the request count before the click, so a larger count proves the story was
		// requested after the viewer was closed.
		int asked = server.requests().size();
		root.findViewById(R.id.story_detail_right).performClick();
		root.onBackPressed();
		root.getSupportFragmentManager().executePendingTransactions();
		AppDriver.waitFor("the story", () -> server.requests().size() > asked);
		// The pause and the idle give the late reply time to reach the closed viewer; the test
		// passes as long as nothing throws.
		Thread.sleep(300);
		AppDriver.idle();
	}
}
