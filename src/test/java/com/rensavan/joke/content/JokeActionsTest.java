/*
 * Tests what a user does with a single joke: the detail screen with its paged comments, up and
 * down votes, favourites, comments and sharing. Each test starts the app through AppDriver, clicks
 * real views, then checks three places: the views themselves, the JokeServer's store, and the
 * app's database as read back through stored(). Toasts are read from ShadowToast and shares from
 * OnekeyShare.getLastShared. waitFor is used where a background request must finish, and waitUntil
 * where a list reload needs looper time.
 */
package com.rensavan.joke.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rensavan.joke.AppDriver;
import com.rensavan.joke.R;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.main.RootActivity;
import com.rensavan.joke.main.xxhhApp;
import com.rensavan.joke.user.CriticFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.onekeyshare.OnekeyShare;

import jokeserver.JokeServer;

@RunWith(RobolectricTestRunner.class)
public class JokeActionsTest {

	/** Opens the detail of the newest list's row. */
	static DetailFragment openDetail(RootActivity root, int row) {
		Fragment newest = AppDriver.tab(root, "newest");
		// The + 1 steps over the header entry at position 0.
		shadowOf(AppDriver.listOf(newest).getRefreshableView()).performItemClick(row + 1);
		AppDriver.idle();
		// The detail is looked up in RootActivity's own fragment manager, not in the container's
		// child manager used for tabs.
		return (DetailFragment) root.getSupportFragmentManager().findFragmentById(R.id.activity_tab_detail);
	}

	static ListView comments(DetailFragment detail) {
		return ((PullToRefreshListView) detail.getView().findViewById(R.id.fragment_detail_list)).getRefreshableView();
	}

	static int commentCount(DetailFragment detail) {
		ListView list = comments(detail);
		// Header and footer views sit in the adapter too, so they are subtracted to count only the
		// comments.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The button under the comments. */
	static Button footer(DetailFragment detail) {
		ListView list = comments(detail);
		// Footer views take the last getFooterViewsCount() adapter positions; the first Button
		// among them is returned.
		for (int i = list.getAdapter().getCount() - list.getFooterViewsCount(); i < list.getAdapter().getCount(); i++) {
			View footer = list.getAdapter().getView(i, null, list);
			if (footer instanceof Button) {
				return (Button) footer;
			}
		}
		throw new AssertionError("no footer button");
	}

	@Test
	public void detailShowsTheJokeAndItsCommentsPagedWithTheFooterButton() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		DetailFragment detail = openDetail(root, 0);
		// While the detail is open, the title bar shows the first joke's author nick.
		assertEquals("小明", ((Button) root.findViewById(R.id.root_title_middle)).getText().toString());
		AppDriver.waitFor("the comments", () -> commentCount(detail) == 10);
		assertEquals(root.getString(R.string.publish_comment), footer(detail).getText().toString());
		// onRefresh asks for the next comment page, which here takes the count from 10 to 12.
		detail.onRefresh(null);
		AppDriver.waitFor("more comments", () -> commentCount(detail) == 12);

		// The left title button leaves the detail, so the fourth row can be opened.
		root.findViewById(R.id.root_title_left).performClick();
		AppDriver.idle();
		DetailFragment none = openDetail(root, 3);
		// The fourth joke has no comments, so the footer invites a first comment, and clicking it
		// opens CriticFragment full screen.
		AppDriver.waitFor("no comments", () -> footer(none).getText().toString().equals(root.getString(R.string.first_comment)));
		footer(none).performClick();
		AppDriver.idle();
		assertTrue(root.getSupportFragmentManager().findFragmentById(R.id.fragment_container_full_screen) instanceof CriticFragment);
	}

	@Test
	public void votesChangeTheCountAtOnceOnTheServerAndInTheDatabase() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		Fragment newest = AppDriver.tab(root, "newest");
		Joke joke = AppDriver.jokes(newest).get(0);
		View row = AppDriver.rowOf(newest, joke);
		TextView up = (TextView) row.findViewById(R.id.fragment_content_item_up);
		TextView down = (TextView) row.findViewById(R.id.fragment_content_item_down);
		xxhhApp app = (xxhhApp) root.getApplication();

		up.performClick();
		// The count changes on the click itself, before any reply: 30 becomes 31 and the up button
		// is marked.
		assertEquals("31", up.getText().toString());
		assertTrue(up.isSelected());
		// The database write happens off the main thread, so the test polls it; a diggType of 1 is
		// an up vote.
		AppDriver.waitFor("the vote", () -> stored(app, joke.getId()).getDiggType() == 1);
		assertEquals(31, server.store().jokeRecord(240).fav);

		// Voting down after up takes the up vote back: up returns to 30 and is clickable again,
		// down shows 6, and the server store and a diggType of 2 follow.
		down.performClick();
		assertEquals("6", down.getText().toString());
		assertEquals("30", up.getText().toString());
		assertFalse(up.isSelected());
		assertTrue(up.isClickable());
		AppDriver.waitFor("the other vote", () -> stored(app, joke.getId()).getDiggType() == 2);
		assertEquals(30, server.store().jokeRecord(240).fav);
		assertEquals(6, server.store().jokeRecord(240).hate);

		// a favourite keeps the vote, and a reload or the stored tab shows it pressed, counted once
		row.findViewById(R.id.fragment_content_item_store).performClick();
		assertEquals(2, stored(app, joke.getId()).getDiggType());
		// One new joke on the server makes the reloaded list 21 long, a count the wait below can
		// detect.
		server.store().publish(new HashMap<String, String>(Map.of("uid", "2", "title", "新来的", "type", "1", "ctext", "刚刚投的稿")), null);
		((ContentFragment) newest).onPullDownToRefresh(AppDriver.listOf(newest));
		AppDriver.waitUntil("the reload", () -> AppDriver.jokes(newest).size() == 21);
		assertVoteShown(AppDriver.rowOf(newest, joke), "30", "6");
		// Entry 4 of the left menu is the stored tab, whose fragment tag is userfav.
		AppDriver.openTab(root, 4);
		Fragment favourites = AppDriver.tab(root, "userfav");
		AppDriver.waitUntil("the stored joke", () -> AppDriver.jokes(favourites).size() == 1);
		assertVoteShown(AppDriver.rowOf(favourites, AppDriver.jokes(favourites).get(0)), "30", "6");
	}

	static void assertVoteShown(View row, String ups, String downs) {
		TextView up = (TextView) row.findViewById(R.id.fragment_content_item_up);
		TextView down = (TextView) row.findViewById(R.id.fragment_content_item_down);
		assertEquals(ups, up.getText().toString());
		assertEquals(downs, down.getText().toString());
		// Exactly one of the two buttons must be pressed, the down one, as its callers expect
		// after the down vote.
		assertFalse(up.isSelected());
		assertTrue(down.isSelected());
	}

	/** What the database keeps of the user's vote and favourite for a joke. */
	static Joke stored(xxhhApp app, int id) {
		// getJokeDetailFromDB fills the given Joke by its id, so only the id needs setting.
		Joke joke = new Joke();
		joke.setId(id);
		app.getDB().getJokeDetailFromDB(joke);
		return joke;
	}

	@Test
	public void favouriteTogglesInTheDatabaseAndTheStoredTabListsIt() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		Fragment newest = AppDriver.tab(root, "newest");
		Joke joke = AppDriver.jokes(newest).get(0);
		View store = AppDriver.rowOf(newest, joke).findViewById(R.id.fragment_content_item_store);
		store.performClick();
		assertTrue(store.isSelected());
		// The favourite is saved locally at once, so the toast and the database are checked
		// without waiting.
		assertEquals(root.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());
		xxhhApp app = (xxhhApp) root.getApplication();
		assertTrue(stored(app, joke.getId()).isStore());

		AppDriver.openTab(root, 4);
		Fragment favourites = AppDriver.tab(root, "userfav");
		AppDriver.waitUntil("the stored joke", () -> AppDriver.jokes(favourites).size() == 1);
		Joke kept = AppDriver.jokes(favourites).get(0);
		assertEquals(joke.getTitle(), kept.getTitle());
		// a text joke is shared from there without a picture
		AppDriver.rowOf(favourites, kept).findViewById(R.id.fragment_content_item_share).performClick();
		AppDriver.idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertFalse(OnekeyShare.getLastShared().containsKey("imageUrl"));

		// Clicking the store button again clears the favourite in the database.
		AppDriver.rowOf(favourites, kept).findViewById(R.id.fragment_content_item_store).performClick();
		assertFalse(stored(app, joke.getId()).isStore());

		// opened again with nothing stored: the empty view
		AppDriver.openTab(root, 0);
		AppDriver.openTab(root, 4);
		View empty = favourites.getView().findViewById(R.id.fragment_content_empty);
		// The empty view appears after a reload that finds nothing, together with a no-data toast.
		AppDriver.waitUntil("the empty view", () -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, AppDriver.jokes(favourites).size());
		assertEquals(root.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCommentIsSentAFailedOneStaysAndAnEmptyOneOnlyToasts() throws Exception {
		JokeServer server = AppDriver.server();
		RootActivity root = AppDriver.startApp(server).get();
		DetailFragment detail = openDetail(root, 3);
		AppDriver.idle();
		// Opens the comment editor from the detail; the extra 50 ms of looper time runs anything
		// posted with a short delay before the editor's views are read.
		detail.getView().findViewById(R.id.fragment_content_item_comment).performClick();
		AppDriver.idle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		View critic = root.findViewById(R.id.fragment_container_full_screen);
		EditText text = (EditText) critic.findViewById(R.id.fragment_critic_content);
		// Robolectric's activity reports only the focus that a test sets
		shadowOf(root).setCurrentFocus(text);
		// With the text still empty, sending only shows a toast; the check below shows that no
		// upspeak request went out.
		critic.findViewById(R.id.root_title_right).performClick();
		assertEquals(root.getString(R.string.critic_content_short), ShadowToast.getTextOfLatestToast());

		assertTrue(server.requests().stream().noneMatch(r -> r.contains("upspeak")));
		text.setText("真好笑");
		xxhhApp app = (xxhhApp) root.getApplication();
		String upspeak = app.mConfigInfo.upspeak;
		// Points the comment URL at a missing page to force a failure; the editor must stay open
		// so the text can be sent again.
		app.mConfigInfo.upspeak = "http://s1.jokeapp.example/no/such/page.php";
		critic.findViewById(R.id.root_title_right).performClick();
		AppDriver.waitFor("the failure", () -> root.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(root.getSupportFragmentManager().findFragmentById(R.id.fragment_container_full_screen) instanceof CriticFragment);

		// Restores the URL; resending the same text succeeds, closes the editor and stores one
		// comment.
		app.mConfigInfo.upspeak = upspeak;
		critic.findViewById(R.id.root_title_right).performClick();
		// The id comes from the fourth newest joke, the one whose detail is open.
		int id = AppDriver.jokes(AppDriver.tab(root, "newest")).get(3).getId();
		AppDriver.waitFor("the comment", () -> root.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container_full_screen) == null);
		assertEquals(root.getString(R.string.upspeak_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.store().commentCount(id));

		// a comment whose screen is closed before the reply is still reported
		detail.getView().findViewById(R.id.fragment_content_item_comment).performClick();
		AppDriver.idle();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		EditText again = (EditText) root.findViewById(R.id.fragment_critic_content);
		shadowOf(root).setCurrentFocus(again);
		again.setText("再来一个");
		// Cleared so that the wait below sees only this comment's toast.
		ShadowToast.reset();
		root.findViewById(R.id.fragment_container_full_screen).findViewById(R.id.root_title_right).performClick();
		// Closes the editor right after sending, before the reply is handled.
		root.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.waitFor("the second comment", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(root.getString(R.string.upspeak_success), ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.store().commentCount(id));
	}

	@Test
	public void shareHandsTheTitleTextLinkAndPictureToTheShareServiceAndToastsItsResult() throws Exception {
		RootActivity root = AppDriver.startApp(AppDriver.server()).get();
		Fragment newest = AppDriver.tab(root, "newest");
		// a text joke gets no picture
		AppDriver.rowOf(newest, AppDriver.jokes(newest).get(0)).findViewById(R.id.fragment_content_item_share).performClick();
		AppDriver.idle();
		assertFalse(OnekeyShare.getLastShared().containsKey("imageUrl"));
		ListView list = AppDriver.listOf(newest).getRefreshableView();
		// Scrolls so the sixth joke's row is laid out, because rowOf only finds rows that are on
		// screen.
		list.setSelection(5 + list.getHeaderViewsCount());
		AppDriver.idle();
		Joke joke = AppDriver.jokes(newest).get(5);
		AppDriver.rowOf(newest, joke).findViewById(R.id.fragment_content_item_share).performClick();
		AppDriver.idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		Map<String, Object> shared = OnekeyShare.getLastShared();
		xxhhApp app = (xxhhApp) root.getApplication();
		// The link is built from the joke id; it is both appended to the text and passed as url.
		String link = "http://www.jokesite.example/" + joke.getId() + ".html";
		assertEquals(joke.getTitle(), shared.get("title"));
		assertEquals(joke.getContent() + "\n" + link, shared.get("text"));
		assertEquals(link, shared.get("url"));
		// imageUrl is cpre plus the picture name, while imagePath is the loader's cache file for
		// the same URL with a !160 suffix.
		assertEquals(app.mConfigInfo.cpre + "/p3.png", shared.get("imageUrl"));
		assertEquals(app.getImageLoader().getFile(app.mConfigInfo.cpre + "/p3.png!160").getPath(), shared.get("imagePath"));
	}
}
