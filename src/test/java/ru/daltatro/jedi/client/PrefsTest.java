/*
 * Checks that the preference switches are saved and change how a topic page renders. The index-row
 * intent is taken before Настройки is picked, because getNextStartedActivity hands back started
 * intents in the order they were started, and the Prefs intent must be the next one read. After
 * the clicks the topic is opened through theme and forum, and its WebView HTML is searched for
 * what each switch turns on or off.
 */
package ru.daltatro.jedi.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest extends WithForum {
	@Test
	public void theSwitchesPersistAndShapeTheTopicView() throws Exception {
		JediClientActivity index = Screens.index("Люк", "tatooine", "Люк");
		Intent toForum = Screens.tapIndexRow(index, 1);
		Screens.select(index, "Настройки");
		Prefs prefs = Robolectric.buildActivity(Prefs.class, shadowOf(index).getNextStartedActivity()).setup().get();
		ListView switches = prefs.getListView();
		switches.performItemClick(null, 0, 0); // avatar: off
		switches.performItemClick(null, 2, 2); // podpis: on
		switches.performItemClick(null, 3, 3); // image: off

		// Read against the defaults given here: avatar and image go from on to off, podpis goes
		// from off to on, and repa, at row 1 and never clicked, stays on.
		SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(prefs);
		assertFalse(saved.getBoolean("avatar", true));
		assertTrue(saved.getBoolean("repa", false));
		assertTrue(saved.getBoolean("podpis", false));
		assertFalse(saved.getBoolean("image", true));

		theme topics = Robolectric.buildActivity(theme.class, toForum).setup().get();
		Screens.loaded(topics);
		((ListView) topics.findViewById(R.id.themelist)).performItemClick(null, 1, 1);
		forum topic = Robolectric.buildActivity(forum.class, shadowOf(topics).getNextStartedActivity()).setup().get();
		Screens.loaded(topic);
		String page = shadowOf((WebView) topic.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Да пребудет с тобой Сила."));
		assertFalse(page.contains("img/avatars"));
		assertFalse(page.contains("smile.png"));
		assertTrue(page.contains("[img]"));
	}
}
