package ru.daltatro.jedi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class themeTest extends WithForum {
	/** "Общий форум" opened from Лея's index, as a tap there opens it. */
	private static theme open() throws Exception {
		Intent intent = Screens.tapIndexRow(Screens.index("Лея", "alderaan", "Лея"), 1);
		theme screen = Robolectric.buildActivity(theme.class, intent).setup().get();
		Screens.loaded(screen);
		return screen;
	}

	private static String pageBar(theme screen) {
		// Read as "min now max", so "1 1 2" means page 1 of 2.
		return text(screen, R.id.min) + " " + text(screen, R.id.now) + " " + text(screen, R.id.max);
	}

	private static String text(theme screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Only for moves that start a load. A move that loads nothing is clicked directly instead, as
	 * happens past the last page below.
	 */
	private static void tap(theme screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		Screens.loaded(screen);
	}

	@Test
	public void listsSubForumsAndTopicsWithRepliesAndNewMarks() throws Exception {
		theme screen = open();

		assertEquals("Общий форум", screen.getSupportActionBar().getTitle().toString().trim());
		assertEquals("1 1 2", pageBar(screen));
		// Page 1 holds the sub-forum row first, then three topics, which is the server's topic
		// page size.
		assertEquals(4, screen.themes.size());
		THEMES sub = screen.themes.get(0), read = screen.themes.get(1), unread = screen.themes.get(2);
		assertEquals("Оффтопик", sub.forum);
		assertEquals("forum", sub.type);
		assertEquals("Правила форума", read.forum);
		// view is the reply count, posts minus one: 0 for a one-post topic and 4 for the unread
		// five-post one. message is "new" while a topic has more posts than Лея has read.
		assertEquals("0", read.view);
		assertEquals("", read.message);
		assertEquals("Тренировки по средам", unread.forum);
		assertEquals("4", unread.view);
		assertEquals("new", unread.message);
	}

	@Test
	public void thePageBarAndThePickerLoadPagesWithinTheCount() throws Exception {
		theme screen = open();

		tap(screen, R.id.next);
		assertEquals("1 2 2", pageBar(screen));
		assertEquals("Световые мечи", screen.themes.get(0).forum);
		Screens.select(screen, "Обновить");
		Screens.loaded(screen);
		assertEquals("Световые мечи", screen.themes.get(0).forum);
		// Clicked without waiting, because on the last page next starts no load.
		screen.findViewById(R.id.next).performClick();
		assertEquals("past the last page nothing loads", "1 2 2", pageBar(screen));
		tap(screen, R.id.back);
		assertEquals("1 1 2", pageBar(screen));
		tap(screen, R.id.fnext);
		assertEquals("1 2 2", pageBar(screen));
		tap(screen, R.id.fback);
		assertEquals("1 1 2", pageBar(screen));
		assertEquals("Оффтопик", screen.themes.get(0).forum);

		screen.findViewById(R.id.dialog).performClick();
		pickdialog picker = (pickdialog) ShadowDialog.getLatestDialog();
		EditText field = (EditText) picker.findViewById(R.id.timepicker_input);
		// The field starts at the current page.
		assertEquals("1", field.getText().toString());
		field.setText("");
		picker.findViewById(R.id.decrement).performClick();
		picker.findViewById(R.id.increment).performClick();
		picker.findViewById(R.id.go).performClick();
		assertTrue("an empty field is no page: the picker stays", picker.isShowing());
		field.setText("1");
		// From 1, decrement stays at 1, and two increments stop at 2, the page count.
		picker.findViewById(R.id.decrement).performClick();
		assertEquals("1", field.getText().toString());
		picker.findViewById(R.id.increment).performClick();
		picker.findViewById(R.id.increment).performClick();
		assertEquals("2", field.getText().toString());
		picker.findViewById(R.id.go).performClick();
		Screens.loaded(screen);
		assertEquals("1 2 2", pageBar(screen));
		assertEquals("Световые мечи", screen.themes.get(0).forum);
	}

	@Test
	public void aTapOnASubForumMakesItThisScreensForumAndOnATopicOpensIt() throws Exception {
		theme screen = open();
		ListView list = (ListView) screen.findViewById(R.id.themelist);

		// Row 1 is a topic. The server links it as /topic/1, yet the intent carries the
		// viewtopic.php?id=1 form.
		list.performItemClick(null, 1, 1);
		Intent topic = shadowOf(screen).getNextStartedActivity();
		assertEquals(forum.class.getName(), topic.getComponent().getClassName());
		assertEquals("http://jediru.net/viewtopic.php?id=1", topic.getStringExtra("link"));
		assertEquals("Правила форума", topic.getStringExtra("title"));

		// Row 0 is the sub-forum Оффтопик. Tapping it reloads this screen on that forum instead of
		// starting another screen.
		list.performItemClick(null, 0, 0);
		Screens.loaded(screen);
		assertEquals(1, screen.themes.size());
		assertEquals("Болтовня", screen.themes.get(0).forum);
		assertEquals("Оффтопик", screen.getSupportActionBar().getTitle().toString().trim());
		assertEquals("1 1 1", pageBar(screen));
		Screens.select(screen, "Обновить");
		Screens.loaded(screen);
		assertEquals(1, screen.themes.size());
		assertEquals("Болтовня", screen.themes.get(0).forum);
		Screens.select(screen, "Создать");
		// id=3 is Оффтопик, so Создать follows the forum now shown, not the one the screen opened
		// with.
		assertEquals("http://jediru.net/viewforum.php?id=3", shadowOf(screen).getNextStartedActivity().getStringExtra("link"));
	}

	@Test
	public void exitClearsTheCredentialsAndLeadsBackToLogin() throws Exception {
		theme screen = open();

		Screens.select(screen, "Выход");

		// Exit leaves Nickname empty rather than removed. A fresh index built from the next intent
		// then starts LOGIN.
		assertEquals("", screen.getSharedPreferences("jediclient", Context.MODE_PRIVATE).getString("Nickname", null));
		Intent again = shadowOf(screen).getNextStartedActivity();
		JediClientActivity next = Robolectric.buildActivity(JediClientActivity.class, again).setup().get();
		assertEquals(LOGIN.class.getName(),
				shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	/** POST started by this intent, filled in and sent, until its toast shows. */
	private static void createTopic(Intent intent, String subject, String message) throws Exception {
		POST post = Robolectric.buildActivity(POST.class, intent).setup().get();
		((EditText) post.findViewById(R.id.zag)).setText(subject);
		((EditText) post.findViewById(R.id.me)).setText(message);
		post.findViewById(R.id.posttheme).performClick();
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void createStartsANewTopicInThisForum() throws Exception {
		theme screen = open();

		Screens.select(screen, "Создать");

		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(POST.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://jediru.net/viewforum.php?id=1", intent.getStringExtra("link"));
		createTopic(intent, "Новая тема", "Первое сообщение");
		assertEquals("Тема создана", ShadowToast.getTextOfLatestToast());
		// The server gives a new topic the next free id and appends it, so its subject is the
		// forum's last one.
		assertEquals("Новая тема", forum.topics(1).get(forum.topics(1).size() - 1));
	}

	@Test
	public void withoutASessionNoTopicIsCreated() throws Exception {
		// An empty map carries no session cookie, so the server answers post.php with its
		// no-access page and stores nothing.
		Intent intent = new Intent().putExtra("link", "http://jediru.net/viewforum.php?id=2")
				.putExtra("title", "Костромские новости").putExtra("map", new HashMap<String, String>());
		createTopic(intent, "Чужая тема", "Текст");

		assertEquals("Ошибка!", ShadowToast.getTextOfLatestToast());
		// Forum 2 still holds only its single seeded topic.
		assertEquals(1, forum.topics(2).size());
	}

	@Test
	public void aLongPressSavesATopicToFavouritesOnceAndShares() throws Exception {
		theme screen = open();
		ListView list = (ListView) screen.findViewById(R.id.themelist);

		// Row 2 is the unread topic. Saving it twice must still leave a single favourite.
		Screens.quickAction(list, 2, "Избранное");
		Screens.quickAction(list, 2, "Избранное");
		TodoDbAdapter db = new TodoDbAdapter(screen).open();
		Cursor saved = db.getnews();
		assertEquals(1, saved.getCount());
		saved.moveToFirst();
		assertEquals("Тренировки по средам", saved.getString(1));
		assertEquals("http://jediru.net/viewtopic.php?id=2", saved.getString(2));
		// 5 matches the topic's five posts, that is, four replies plus the first post.
		assertEquals(5, saved.getInt(3));
		saved.close();
		db.close();

		Screens.quickAction(list, 2, "Поделиться...");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		// The shared text keeps the /topic/2 form of the link, unlike the viewtopic.php?id=2 link
		// that was saved.
		assertEquals("Тренировки по средам\n http://jediru.net/topic/2", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
