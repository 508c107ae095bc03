/*
 * Robolectric tests of the private-message screens against a ForumServer started for each test.
 * open() goes from Люк's index to the list and waits on its can flag. message() taps a row and
 * waits for the single-message screen. rows() flattens the list and its page bar into one string
 * for comparison. The server pages two messages at a time, newest first, so Люк's three inbox
 * messages fill page 1 with two and page 2 with one, and his one sent message makes up the outbox.
 */
package ru.daltatro.jedi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class privatTest {
	/**
	 * Replaced in startForum, so no test sees messages that another test sent or deleted.
	 */
	private ForumServer forum;

	/** A fresh forum for each test: these tests read, send and delete messages. */
	@Before
	public void startForum() throws Exception {
		forum = Screens.forum();
	}

	@After
	public void stopForum() {
		forum.stop();
	}

	/** Люк's private messages, opened from the index's "Личные сообщения" item. */
	private static privat open() throws Exception {
		JediClientActivity index = Screens.index("Люк", "tatooine", "Люк");
		Screens.select(index, "Личные сообщения");
		privat screen = Robolectric.buildActivity(privat.class, shadowOf(index).getNextStartedActivity())
				.setup().get();
		loaded(screen);
		return screen;
	}

	private static void loaded(final privat screen) throws Exception {
		// Page moves, box switches and refreshes all reuse this wait, since each reload ends by
		// setting can.
		Screens.waitFor(() -> screen.can);
	}

	private static String rows(privat screen) {
		StringBuilder rows = new StringBuilder();
		for (PRIVATES row : screen.PRIVATES) {
			// An unread mark shows as " (новое)" after the subject, and a read row adds nothing,
			// so a cleared mark leaves the bare subject.
			rows.append(row.forum).append(row.ico.isEmpty() ? "" : " " + row.ico).append("; ");
		}
		return rows.toString() + ((TextView) screen.findViewById(R.id.now)).getText() + "/"
				+ ((TextView) screen.findViewById(R.id.max)).getText();
	}

	/** The message at this row, opened by a tap. */
	private static pmes message(privat screen, int row) throws Exception {
		((ListView) screen.findViewById(R.id.privatlist)).performItemClick(null, row, row);
		pmes message = Robolectric.buildActivity(pmes.class, shadowOf(screen).getNextStartedActivity())
				.setup().get();
		Screens.loaded(message);
		return message;
	}

	@Test
	public void listsTheInboxWithUnreadMarksPagesAndSwitchesToTheOutbox() throws Exception {
		privat screen = open();
		assertEquals("Медитация; Привет; 1/2", rows(screen));
		screen.findViewById(R.id.next).performClick();
		loaded(screen);
		assertEquals("Тренировка (новое); 2/2", rows(screen));

		Spinner boxes = (Spinner) screen.findViewById(R.id.spinner1);
		// Position 1 is the outbox. Switching back to 0 must reload page 1 of the inbox rather
		// than keep the outbox rows.
		boxes.setSelection(1);
		loaded(screen);
		assertEquals("Ответ; 1/1", rows(screen));
		boxes.setSelection(0);
		loaded(screen);
		assertEquals("Медитация; Привет; 1/2", rows(screen));
	}

	@Test
	public void aTapShowsTheMessageAndReadingClearsItsMark() throws Exception {
		privat screen = open();
		screen.findViewById(R.id.next).performClick();
		loaded(screen);

		// Row 0 of page 2 is the unread "Тренировка". The server marks a message read when its
		// page is opened.
		pmes message = message(screen, 0);

		assertEquals("Тренировка", message.getSupportActionBar().getTitle().toString());
		String shown = shadowOf((WebView) message.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown.contains("Йода"));
		assertTrue(shown.contains("Завтра в шесть утра."));
		((uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener) screen).onRefreshStarted(null);
		loaded(screen);
		assertEquals("Тренировка; 2/2", rows(screen));
	}

	@Test
	public void aReplyFromTheMessageGoesToTheSender() throws Exception {
		// Row 1 of page 1 is "Привет", from Лея. The server stores a subject exactly as sent, so
		// the RE: prefix checked below comes from the app.
		pmes message = message(open(), 1);

		Screens.select(message, "Ответить");
		assertEquals(View.VISIBLE, message.findViewById(R.id.qost).getVisibility());
		((EditText) message.findViewById(R.id.posttext)).setText("Хорошо!");
		message.findViewById(R.id.dopost).performClick();
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null);

		assertEquals("Успешно отправлено", ShadowToast.getTextOfLatestToast());
		assertTrue(forum.messages().contains("Люк -> Лея: RE:Привет: Хорошо!"));
	}

	@Test
	public void deleteRemovesTheMessageAndClosesIt() throws Exception {
		pmes message = message(open(), 0);

		Screens.select(message, "Удалить");
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null);

		assertEquals("Успешно удалено", ShadowToast.getTextOfLatestToast());
		assertTrue(message.isFinishing());
		// The seed holds four messages, three to Люк and the one he sent, so one deletion leaves
		// three.
		assertEquals(3, forum.messages().size());
	}

	@Test
	public void theReplyScreenSendsToTheUser() throws Exception {
		// Reuses the session that the list screen received, so the reply goes out as Люк.
		HashMap<?, ?> session = (HashMap<?, ?>) open().getIntent().getSerializableExtra("map");

		repl reply = Robolectric.buildActivity(repl.class, new Intent().putExtra("to", "Йода")
				.putExtra("title", "Тренировка").putExtra("map", session)).setup().get();
		((EditText) reply.findViewById(R.id.repla)).setText("Буду вовремя.");
		reply.findViewById(R.id.send).performClick();
		assertFalse("sent in the background, not on the main thread", reply.isFinishing());
		// Waiting only after the check above gives the background send time to finish and close
		// the screen.
		Screens.waitFor(reply::isFinishing);
		assertTrue(forum.messages().contains("Люк -> Йода: RE:Тренировка: Буду вовремя."));
	}
}
