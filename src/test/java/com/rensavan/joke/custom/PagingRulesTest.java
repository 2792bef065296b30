/*
 * Pins the paging rules of ContentAdapter and DetailAdapter. For jokes, addItems appends an older
 * page and returns the minid for the next request. insertItems puts newer jokes on top and updates
 * jokes it already holds in place. For comments, addItems returns the largest id seen so far.
 */
package com.rensavan.joke.custom;

import static org.junit.Assert.assertEquals;

import com.rensavan.joke.data.Joke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PagingRulesTest {

	/**
	 * Builds a joke with only its id, its redispk and its up count set.
	 */
	static Joke joke(int id, int redispk, int up) {
		Joke joke = new Joke();
		joke.setId(id);
		joke.setRedispk(redispk);
		joke.setNumUp(up);
		return joke;
	}

	@Test
	public void olderPagesAppendAndGiveTheNextMinidNewerOnesGoOnTopAndKnownJokesUpdateInPlace() {
		ContentAdapter adapter = new ContentAdapter(RuntimeEnvironment.getApplication(), 0, 0, new ArrayList<Joke>(), null);
		// Of the four jokes, the one with id 0 is left out, leaving 3 rows, and the returned minid
		// is 30, the redispk of the last joke in the page.
		assertEquals(30, adapter.addItems(new Joke[] { joke(5, 50, 1), joke(4, 40, 1), joke(0, 35, 1), joke(3, 30, 1) }, 0));
		assertEquals(3, adapter.getCount());
		// nothing new: minid stays
		assertEquals(30, adapter.addItems(new Joke[0], 30));

		// Jokes 7 and 6 go on top, and joke 5, already held, keeps its place but takes the new up
		// count of 9; the count grows only by the two new ones.
		assertEquals(50, adapter.insertItems(new Joke[] { joke(7, 70, 1), joke(6, 60, 1), joke(5, 50, 9) }, 0, 30));
		assertEquals(5, adapter.getCount());
		assertEquals(7, adapter.getItem(0).getId());
		assertEquals(6, adapter.getItem(1).getId());
		assertEquals(9, adapter.getItem(2).getNumUp());
	}

	@Test
	public void commentsPageByTheLargestIdSeen() {
		DetailAdapter adapter = new DetailAdapter(RuntimeEnvironment.getApplication(), 0, new ArrayList<com.rensavan.joke.data.Comment>());
		com.rensavan.joke.data.Comment[] page = {
				new com.rensavan.joke.data.Comment(12, null, "a", 0), new com.rensavan.joke.data.Comment(7, null, "b", 0) };
		// The result is the larger of the page's top id 12 and the passed 10; adding the same page
		// again adds no duplicates, so the count stays 2.
		assertEquals(12, adapter.addItems(page, 10));
		assertEquals(12, adapter.addItems(page, 12));
		assertEquals(2, adapter.getCount());
	}
}
