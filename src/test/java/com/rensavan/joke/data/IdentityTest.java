/*
 * Equality of Joke and Comment goes by id alone. Two objects with the same id but a different
 * title, pictures, text or time collapse into one HashSet element, which needs both equals and
 * hashCode to depend on the id only.
 */
package com.rensavan.joke.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class IdentityTest {

	@Test
	public void jokesAndCommentsWithOneIdAreOneInASet() {
		Joke joke = new Joke(), edited = new Joke();
		joke.setId(7);
		edited.setId(7);
		edited.setTitle("edited");
		edited.setCgraphs(new String[] { "a.jpg" });
		assertEquals(1, new HashSet<Joke>(Arrays.asList(joke, edited)).size());

		Comment comment = new Comment(9, null, "first", 100), edit = new Comment(9, null, "edited", 200);
		assertEquals(1, new HashSet<Comment>(Arrays.asList(comment, edit)).size());
	}
}
