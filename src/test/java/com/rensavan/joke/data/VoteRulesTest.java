/*
 * setDiggType applies a vote at once and sets the matching flag. A later opposite vote moves the
 * count across: with 10 up and 0 down, an up vote gives 11, and a down vote then gives 10 up and 1
 * down.
 */
package com.rensavan.joke.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VoteRulesTest {

	@Test
	public void aVoteCountsAtOnceAndTheOtherVoteMovesIt() {
		Joke joke = new Joke();
		joke.setNumUp(10);
		joke.setNumDown(0);
		joke.setDiggType(Const.OPER_TYPE_UP);
		assertEquals(11, joke.getNumUp());
		assertTrue(joke.isHasUp());

		joke.setDiggType(Const.OPER_TYPE_DOWN);
		assertEquals(10, joke.getNumUp());
		assertEquals(1, joke.getNumDown());
		assertTrue(joke.isHasDown());
	}
}
