package ru.daltatro.jedi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TodoDbAdapterTest {

	@Test
	public void favouritesAreFoundByTitleCountedByLinkAndDeletedByTitle() {
		TodoDbAdapter db = new TodoDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Two rows share a title but differ in link, so lookups by title and by link give
		// different results.
		db.createTodo("Правила форума", "http://jediru.net/viewtopic.php?id=1", 2);
		db.createTodo("Правила форума", "http://jediru.net/viewtopic.php?id=9", 3);
		db.createTodo("Болтовня", "http://jediru.net/viewtopic.php?id=7", 4);

		// existnews matches only the whole title: a prefix or a link returns false.
		assertTrue(db.existnews("Правила форума"));
		assertFalse(db.existnews("Правила"));
		assertFalse(db.existnews("http://jediru.net/viewtopic.php?id=1"));
		// An unknown link reads as 0. updateview replaces the stored count, and deleting by title
		// removes both Правила форума rows, returning 2 and leaving one.
		assertEquals(0, db.getpo("http://jediru.net/viewtopic.php?id=5"));
		db.updateview("http://jediru.net/viewtopic.php?id=7", 11);
		assertEquals(11, db.getpo("http://jediru.net/viewtopic.php?id=7"));
		assertEquals(2, db.getpo("http://jediru.net/viewtopic.php?id=1"));
		assertEquals(2, db.delete("Правила форума"));
		assertEquals(1, db.getnews().getCount());
		db.close();
	}
}
