/*
 * Runs the app once for a person at a console instead of checking anything. It starts a
 * ForumServer and launches the index, which sends on to LOGIN. It then signs in with the nick and
 * pass system properties, or Люк and tatooine, and prints the outcome. A failed sign-in prints the
 * toast text; a successful one builds the index from LOGIN's intent and prints its title and one
 * line per row.
 */
package ru.daltatro.jedi.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ForumServer;

/**
 * The start command (see the README), not a test: the forum stand-in, then the launcher under
 * Robolectric, signing in through LOGIN with -Dnick and -Dpass, printing what the index shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ForumServer forum = Screens.forum();
		JediClientActivity launcher = Robolectric.buildActivity(JediClientActivity.class).setup().get();
		Intent toLogin = shadowOf(launcher).getNextStartedActivity();
		final LOGIN login = Robolectric.buildActivity(LOGIN.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.login)).setText(System.getProperty("nick", "Люк"));
		((EditText) login.findViewById(R.id.password)).setText(System.getProperty("pass", "tatooine"));
		login.findViewById(R.id.dolog).performClick();
		// Either a toast or a started activity ends the attempt; peek leaves the intent in place
		// for the else branch to take.
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null
				|| shadowOf(login).peekNextStartedActivity() != null);
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("LOGIN: " + ShadowToast.getTextOfLatestToast());
		} else {
			final JediClientActivity index = Robolectric.buildActivity(JediClientActivity.class,
					shadowOf(login).getNextStartedActivity()).setup().get();
			final ListView list = (ListView) index.findViewById(R.id.list);
			Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
			System.out.println(index.getSupportActionBar().getTitle());
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Product row = (Product) list.getAdapter().getItem(i);
				// Example: a section row prints as "== name", and a forum row whose ico is "new"
				// prints as "   name  (новые сообщения)".
				System.out.println(("section".equals(row.type) ? "== " : "   ") + row.forum.trim()
						+ ("new".equals(row.ico) ? "  (новые сообщения)" : ""));
			}
		}
		forum.stop();
	}
}
