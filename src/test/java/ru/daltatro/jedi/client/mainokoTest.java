/*
 * Robolectric tests of the favourites screen, opened the way a user reaches it, from the index's
 * menu, with its rows read back through the products field. One test checks the placeholder row
 * shown when there are no favourites. The other writes favourites into the database before
 * opening, follows a tap through the view intent to the topic screen, and removes a row by quick
 * action.
 */
package ru.daltatro.jedi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class mainokoTest extends WithForum {
	/** The favourites, opened from the index's "Избранное" item. */
	private static mainoko open() throws Exception {
		JediClientActivity index = Screens.index("Люк", "tatooine", "Люк");
		Screens.select(index, "Избранное");
		// The index only records the intent it starts, so the favourites activity is built from
		// that intent and gets whatever extras the index put there.
		return Robolectric.buildActivity(mainoko.class, shadowOf(index).getNextStartedActivity()).setup().get();
	}

	private static String rows(mainoko screen) {
		StringBuilder rows = new StringBuilder();
		for (Product row : screen.products) {
			rows.append(row.forum).append(";");
		}
		return rows.toString();
	}

	@Test
	public void withoutFavouritesShowsEmptyAndOffersNothing() throws Exception {
		mainoko screen = open();

		assertEquals("Пусто;", rows(screen));
		// Row 0 is the placeholder here, so a long press on it must open no quick-action popup.
		Screens.longPress((ListView) screen.findViewById(R.id.okol), 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void listsSavedTopicsOpensOneAndDeletesOne() throws Exception {
		// The rows must exist before open(), since the list is asserted right after the screen is
		// built, with no reload in between.
		TodoDbAdapter db = new TodoDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createTodo("Тренировки по средам", "http://jediru.net/viewtopic.php?id=2", 4);
		db.createTodo("Правила форума", "http://jediru.net/viewtopic.php?id=1", 0);
		db.close();
		mainoko screen = open();
		ListView list = (ListView) screen.findViewById(R.id.okol);
		assertEquals("Тренировки по средам;Правила форума;", rows(screen));

		list.performItemClick(null, 0, 0);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		JediClientActivity index = Robolectric.buildActivity(JediClientActivity.class, view).setup().get();
		// The index passes the view intent on to the topic screen and adds &p=1 to the stored
		// link.
		Intent topic = shadowOf(index).getNextStartedActivity();
		assertEquals(forum.class.getName(), topic.getComponent().getClassName());
		assertEquals("http://jediru.net/viewtopic.php?id=2&p=1", topic.getStringExtra("link"));
		assertEquals("Тренировки по средам", topic.getStringExtra("title"));

		Screens.quickAction(list, 0, "Удалить");
		assertEquals("Правила форума;", rows(screen));
	}
}
