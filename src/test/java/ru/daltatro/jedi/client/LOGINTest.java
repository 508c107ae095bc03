/*
 * Exercises the LOGIN screen against the ForumServer. signIn types a nickname and password, taps
 * dolog and waits for that button to show again, which marks the end of the attempt. A right
 * password must store four values in the "jediclient" preferences and move on to the index. A
 * wrong one must store nothing, start nothing and show a toast.
 */
package ru.daltatro.jedi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LOGINTest extends WithForum {
	private static ActivityController<LOGIN> signIn(String nick, String pass) throws Exception {
		ActivityController<LOGIN> screen = Robolectric.buildActivity(LOGIN.class).setup();
		final LOGIN login = screen.get();
		((EditText) login.findViewById(R.id.login)).setText(nick);
		((EditText) login.findViewById(R.id.password)).setText(pass);
		login.findViewById(R.id.dolog).performClick();
		// Waiting on the button's visibility rather than for a fixed time lets both the background
		// request and its result on the main looper finish.
		Screens.waitFor(() -> login.findViewById(R.id.dolog).getVisibility() == android.view.View.VISIBLE);
		return screen;
	}

	@Test
	public void rightPasswordSavesTheCredentialsAndOpensTheIndex() throws Exception {
		ActivityController<LOGIN> screen = signIn("Люк", "tatooine");
		LOGIN login = screen.get();

		SharedPreferences saved = login.getSharedPreferences("jediclient", Context.MODE_PRIVATE);
		assertEquals("Люк", saved.getString("Nickname", null));
		assertEquals("tatooine", saved.getString("Pass", null));
		assertEquals("Люк", saved.getString("", null));
		assertEquals("true", saved.getString("false", null));
		assertEquals(JediClientActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		screen.pause().stop().destroy(); // the finished sign-in screen goes, and the app goes on
	}

	/**
	 * The server rejects sith as Люк's password, so Nickname stays unset and
	 * getNextStartedActivity returns null.
	 */
	@Test
	public void wrongPasswordSavesNothingAndSaysSo() throws Exception {
		LOGIN login = signIn("Люк", "sith").get();

		assertEquals("Ошибка входа.", ShadowToast.getTextOfLatestToast());
		assertNull(login.getSharedPreferences("jediclient", Context.MODE_PRIVATE).getString("Nickname", null));
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
