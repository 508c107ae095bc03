/*
 * Tests the topic screen, forum, which renders a topic page into a WebView and receives taps from
 * the page through its script interface. open walks from the index through theme to a topic row,
 * and page reads the last HTML loaded. argument extracts the value a page element would pass, and
 * js makes the call that tap would make and then waits for any reload. Assertions read both the
 * screen and the ForumServer's own record of posts, messages and votes.
 */
package ru.daltatro.jedi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class forumTest extends WithForum {
	/** The topic at this row of "Общий форум", opened by Люк as a tap in theme opens it. */
	private static forum open(int row) throws Exception {
		// Index row 1 is the first forum, and row then picks the topic within theme, so open(1),
		// open(2) and open(3) give different topics.
		Intent toForum = Screens.tapIndexRow(Screens.index("Люк", "tatooine", "Люк"), 1);
		theme topics = Robolectric.buildActivity(theme.class, toForum).setup().get();
		Screens.loaded(topics);
		((ListView) topics.findViewById(R.id.themelist)).performItemClick(null, row, row);
		forum screen = Robolectric.buildActivity(forum.class, shadowOf(topics).getNextStartedActivity())
				.setup().get();
		Screens.loaded(screen);
		return screen;
	}

	private static String page(forum screen) {
		// Reads the HTML handed to loadDataWithBaseURL, meaning the markup the screen built rather
		// than anything the WebView fetched.
		return shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
	}

	/** The quoted argument of the script call in the onclick of the page's element. */
	private static String argument(forum screen, String selector) {
		// Example: an onclick of f('abc') gives abc; everything between the first and last single
		// quote is kept, including any quotes inside.
		String onclick = Jsoup.parse(page(screen)).select(selector).attr("onclick");
		return onclick.substring(onclick.indexOf("'") + 1, onclick.lastIndexOf("'"));
	}

	/** Calls the page script's "interface" object, as a tap in the page does. */
	private static void js(forum screen, String method, String... args) throws Exception {
		Object face = shadowOf((WebView) screen.findViewById(R.id.webView1)).getJavascriptInterface("interface");
		// Only methods taking no argument or exactly one String are found; getMethod throws if the
		// parameter types do not match exactly.
		Method m = face.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
		// setAccessible lets the call go through even when the interface's class is not public.
		m.setAccessible(true);
		// The cast makes the strings the argument list rather than one array argument.
		m.invoke(face, (Object[]) args);
		// Every call waits until the title no longer says Загрузка, so a call that loads a page
		// returns with that page shown.
		Screens.loaded(screen);
	}

	/**
	 * Topic 2 shows three posts on its first page, each with an author cell 120px wide; the first
	 * holds Йода's details and avatar, and signatures stay hidden by default.
	 */
	@Test
	public void rendersThePostsAndPagesThroughThePageControls() throws Exception {
		forum screen = open(2);

		assertEquals("Тренировки по средам", screen.getSupportActionBar().getTitle().toString());
		Document shown = Jsoup.parse(page(screen));
		assertEquals(3, shown.select("td[width=120px]").size());
		String first = shown.select("td[width=120px]").first().text();
		assertTrue(first, first.contains("Йода") && first.contains("Магистр") && first.contains("Откуда: Дагоба")
				&& first.contains("Возраст: 900") && first.contains("Сообщений: 4"));
		assertEquals("http://jediru.net/img/avatars/2.png", shown.select("img").first().attr("src"));
		assertTrue(shown.text().contains("Тренировка в среду в шесть."));
		assertFalse("signatures are off by default", shown.text().contains("Да пребудет с тобой Сила"));

		// Page 2 starts at #4 and also holds #5, so a second next stays on it; back, fnext and
		// fback then go to the first, last and first page, and navi opens the page picker.
		js(screen, "next");
		assertTrue(page(screen).contains("#4"));
		js(screen, "next");
		assertTrue("past the last page nothing loads", page(screen).contains("#5"));
		js(screen, "back");
		assertTrue(page(screen).contains("#1"));
		js(screen, "fnext");
		assertTrue(page(screen).contains("#4"));
		js(screen, "fback");
		assertTrue(page(screen).contains("#1"));
		js(screen, "navi");
		assertTrue(ShadowDialog.getLatestDialog() instanceof pickdialog);
	}

	/**
	 * Обновить reloads the page being viewed, here page 2 rather than page 1, and keeps the topic
	 * title.
	 */
	@Test
	public void refreshReloadsTheCurrentPage() throws Exception {
		forum screen = open(2);
		js(screen, "next");

		Screens.select(screen, "Обновить");
		Screens.loaded(screen);

		assertTrue(page(screen).contains("#4"));
		assertEquals("Тренировки по средам", screen.getSupportActionBar().getTitle().toString());
	}

	/**
	 * The reply box starts hidden. A quote fills it with a quote tag and opens it, and a posted
	 * reply hides it again and appears on the reloaded page.
	 */
	@Test
	public void aQuoteFillsTheReplyBoxAndTheReplyIsPostedAndShown() throws Exception {
		forum screen = open(1);
		View box = screen.findViewById(R.id.qost);
		assertEquals(View.GONE, box.getVisibility());
		String quote = argument(screen, "td[onclick^=citata]");

		js(screen, "cit", quote);
		EditText text = (EditText) screen.findViewById(R.id.posttext);
		assertEquals("[quote=Йода]Будьте вежливы.[/quote]", text.getText().toString());
		assertEquals(View.VISIBLE, box.getVisibility());

		text.append("Согласен.");
		screen.findViewById(R.id.dopost).performClick();
		// Waits for the toast first, then for the reload that follows the post.
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
		Screens.loaded(screen);
		assertEquals("Сообщение отправлено.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, box.getVisibility());
		List<String> posts = forum.posts(1);
		// The server's record shows the quote tag turned into a blockquote ahead of the typed
		// text.
		assertEquals("Люк: <blockquote> Будьте вежливы.</blockquote>Согласен.", posts.get(posts.size() - 1));
		assertTrue(page(screen).contains("Согласен."));

		Screens.select(screen, "Ответить");
		assertEquals(View.VISIBLE, box.getVisibility());
	}

	/**
	 * With the proxy on a dead port the post fails; the box and its text must stay, so nothing
	 * typed is lost.
	 */
	@Test
	public void aReplyThatIsNotSentKeepsTheBoxAndItsTextAndSaysSo() throws Exception {
		forum screen = open(1);
		Screens.select(screen, "Ответить");
		EditText text = (EditText) screen.findViewById(R.id.posttext);
		text.setText("Не дойдёт.");

		Screens.proxyTo(Screens.deadPort());
		screen.findViewById(R.id.dopost).performClick();
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
		// Restores the shared proxy right after the failure so later tests can reach the forum.
		Screens.proxyTo(forum.port());

		assertEquals(":( Ошибка", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.qost).getVisibility());
		assertEquals("Не дойдёт.", text.getText().toString());
	}

	/**
	 * onSaveInstanceState followed by setup(saved) mimics a recreation: the draft and page 2 must
	 * come back, and back must still reach page 1 afterwards.
	 */
	@Test
	public void aRecreatedScreenKeepsTheReplyTextAndItsPageAndThePageControlsWork() throws Exception {
		forum screen = open(2);
		js(screen, "next");
		((EditText) screen.findViewById(R.id.posttext)).setText("Черновик");
		Bundle saved = new Bundle();
		screen.onSaveInstanceState(saved);

		forum again = Robolectric.buildActivity(forum.class, screen.getIntent()).setup(saved).get();
		Screens.loaded(again);

		assertEquals("Черновик", ((EditText) again.findViewById(R.id.posttext)).getText().toString());
		assertTrue(page(again).contains("#4"));
		js(again, "back");
		assertTrue(page(again).contains("#1"));
	}

	/**
	 * The author cell's onclick gives the profile link. The profile shows the rank and avatar with
	 * no square-bracket markup left, and its Ответить opens replto addressed to Йода.
	 */
	@Test
	public void aTapOnTheAuthorOpensTheProfileWhoseReplyWritesToThem() throws Exception {
		forum screen = open(1);
		String link = argument(screen, "td[onclick*=profile]");

		js(screen, "profile", link);

		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Profile.class.getName(), intent.getComponent().getClassName());
		Profile profile = Robolectric.buildActivity(Profile.class, intent).setup().get();
		Screens.loaded(profile);
		assertEquals("Йода", profile.getSupportActionBar().getTitle().toString().trim());
		String shown = shadowOf((WebView) profile.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown.contains("Магистр"));
		assertTrue(shown.contains("http://jediru.net/img/avatars/2.png"));
		assertFalse(shown.contains("[") || shown.contains("]"));

		Screens.select(profile, "Ответить");
		Intent write = shadowOf(profile).getNextStartedActivity();
		replto message = Robolectric.buildActivity(replto.class, write).setup().get();
		assertEquals("Сообщение для :Йода", ((TextView) message.findViewById(R.id.totitleto)).getText().toString());
		((EditText) message.findViewById(R.id.zagg)).setText("Встреча");
		((EditText) message.findViewById(R.id.mepriva)).setText("В парке в пять.");
		message.findViewById(R.id.postpriva).performClick();
		// A screen already finishing right after the click would mean the send ran on the main
		// thread; here it must finish only after the background send.
		assertFalse("sent in the background, not on the main thread", message.isFinishing());
		Screens.waitFor(message::isFinishing);
		assertTrue(forum.messages().contains("Люк -> Йода: Встреча: В парке в пять."));
	}

	/**
	 * Topic 3 holds a poll; dovote submits a vote with no option picked, which the server records
	 * as a blank vote.
	 */
	@Test
	public void aPollGetsABlankVote() throws Exception {
		forum screen = open(3);
		String poll = argument(screen, "[onclick*=dovote]");

		js(screen, "dovote", poll);
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null);

		assertEquals("Ваш голос засчитан", ShadowToast.getTextOfLatestToast());
		assertEquals(1, forum.blankVotes(1));
	}

	/**
	 * Building MESSAGE directly with a link, the session map, text and name prefills a quote of
	 * that text under that name; sending then posts it to topic 4 in the background.
	 */
	@Test
	public void theReplyScreenPostsTheQuotedReplyToTheTopic() throws Exception {
		forum screen = open(1);
		HashMap<?, ?> session = (HashMap<?, ?>) screen.getIntent().getSerializableExtra("map");
		Intent intent = new Intent().putExtra("link", "http://jediru.net/viewtopic.php?id=4").putExtra("map", session)
				.putExtra("text", "Какой цвет меча лучше?").putExtra("name", "Люк");
		MESSAGE reply = Robolectric.buildActivity(MESSAGE.class, intent).setup().get();
		EditText text = (EditText) reply.findViewById(R.id.messagetext);
		assertEquals("[quote=Люк]Какой цвет меча лучше?[/quote]", text.getText().toString());

		text.append("Зелёный.");
		reply.findViewById(R.id.sendmessage).performClick();
		assertFalse("sent in the background, not on the main thread", reply.isFinishing());

		Screens.waitFor(reply::isFinishing);
		List<String> posts = forum.posts(4);
		assertEquals("Люк: <blockquote> Какой цвет меча лучше?</blockquote>Зелёный.", posts.get(posts.size() - 1));
	}
}
