/*
 * Drives JediClientActivity, the forum index, under Robolectric against the ForumServer that
 * WithForum starts. Most tests sign in through Screens.index, then check the list rows, the
 * action-bar title, the options menu or the intent the screen starts. Tests that point requests at
 * a dead port switch them back to the forum's port before ending, because the proxy setting is a
 * JVM-wide system property that later tests also use.
 */
package ru.daltatro.jedi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
public class JediClientActivityTest extends WithForum {
	/**
	 * Reads the Product behind a list row straight from the adapter, so the test checks the data
	 * rather than the drawn view.
	 */
	private static Product row(JediClientActivity index, int position) {
		return (Product) ((ListView) index.findViewById(R.id.list)).getAdapter().getItem(position);
	}

	/**
	 * Drawables loaded from the same resource share one ConstantState, so equal states mean the
	 * icon is still the plain priv drawable.
	 */
	private static boolean isMessagesIcon(JediClientActivity index, Drawable icon) {
		return icon.getConstantState() == index.getResources().getDrawable(R.drawable.priv).getConstantState();
	}

	private static String title(JediClientActivity index) {
		return index.getSupportActionBar().getTitle().toString();
	}

	/**
	 * With no saved credentials the index starts LOGIN at once and still fills its list; with
	 * nothing listening on the port, the first row carries the error text.
	 */
	@Test
	public void withoutCredentialsOpensLoginAndShowsTheErrorRowWhenTheForumIsUnreachable()
			throws Exception {
		Screens.proxyTo(Screens.deadPort());
		JediClientActivity index = Robolectric.buildActivity(JediClientActivity.class).setup().get();

		assertEquals(LOGIN.class.getName(),
				shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		final ListView list = (ListView) index.findViewById(R.id.list);
		// This waits for more than zero rows, because the error case gives an error row, whereas
		// Screens.index waits for more than one.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals("Произошла ошибка!", row(index, 0).forum);
		// Puts the proxy back on the shared forum; without this, later tests in the class could
		// not connect.
		Screens.proxyTo(forum.port());
	}

	/**
	 * Row 0 is a section header, and rows 1 and 2 are forums whose ico tells read ("") from new
	 * ("new"). Люк's unread messages change the first menu item's icon.
	 */
	@Test
	public void signsInByItselfAndListsTheForumsWithTheirMarks() throws Exception {
		JediClientActivity index = Screens.index("Люк", "tatooine", "Люк");

		assertEquals("Добро пожаловать, Люк", title(index));
		assertEquals("section", row(index, 0).type);
		assertEquals("Общий форум", row(index, 1).forum.trim());
		assertEquals("", row(index, 1).ico);
		assertEquals("Костромские новости", row(index, 2).forum.trim());
		assertEquals("new", row(index, 2).ico);
		RoboMenu menu = new RoboMenu(index);
		index.onCreateOptionsMenu(menu);
		assertEquals("Личные сообщения", menu.getItem(0).getTitle());
		assertFalse("unread messages draw the badge", isMessagesIcon(index, menu.getItem(0).getIcon()));
	}

	/**
	 * Лея has no unread messages, so the first menu item keeps the priv drawable.
	 */
	@Test
	public void noUnreadMessagesKeepTheMessagesIcon() throws Exception {
		JediClientActivity index = Screens.index("Лея", "alderaan", "Лея");

		RoboMenu menu = new RoboMenu(index);
		index.onCreateOptionsMenu(menu);
		assertTrue(isMessagesIcon(index, menu.getItem(0).getIcon()));
	}

	/**
	 * Position 1 is the first forum row; the theme intent carries its viewforum link and the
	 * session map holding the punbb_cookie from sign-in.
	 */
	@Test
	public void aTapOnAForumOpensItsTopicsWithTheSession() throws Exception {
		JediClientActivity index = Screens.index("Люк", "tatooine", "Люк");
		ListView list = (ListView) index.findViewById(R.id.list);

		list.performItemClick(null, 1, 1);

		Intent started = shadowOf(index).getNextStartedActivity();
		assertEquals(theme.class.getName(), started.getComponent().getClassName());
		assertEquals("http://jediru.net/viewforum.php?id=1", started.getStringExtra("link"));
		assertTrue(((HashMap<?, ?>) started.getSerializableExtra("map")).containsKey("punbb_cookie"));
	}

	/**
	 * Both the Обновить item and a pull gesture set the title to Загрузка, and it stays there
	 * until the reload ends with the welcome title again.
	 */
	@Test
	public void refreshAndAPullDownLoadTheIndexAgain() throws Exception {
		final JediClientActivity index = Screens.index("Люк", "tatooine", "Люк");

		Screens.select(index, "Обновить");
		assertEquals("Загрузка", title(index));
		Screens.waitFor(() -> title(index).startsWith("Добро пожаловать"));

		PullToRefreshLayout layout = (PullToRefreshLayout) index.findViewById(R.id.ptr_layout);
		long t = SystemClock.uptimeMillis();
		// The gesture presses near the top at y=10, drags to y=300, a 290-pixel pull, and then
		// lifts; that must count as a pull to refresh.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 300, 0));
		assertTrue(layout.isRefreshing());
		assertEquals("Загрузка", title(index));
		Screens.waitFor(() -> title(index).startsWith("Добро пожаловать"));
		// The pull's refreshing state must end once the load completes.
		assertFalse(layout.isRefreshing());
	}

	/**
	 * Выход leaves Nickname empty and finishes the screen; the index it starts next must fall
	 * through to LOGIN because the values were cleared.
	 */
	@Test
	public void exitClearsTheCredentialsAndLeadsBackToLogin() throws Exception {
		JediClientActivity index = Screens.index("Люк", "tatooine", "Люк");

		Screens.select(index, "Выход");

		assertEquals("", index.getSharedPreferences("jediclient", Context.MODE_PRIVATE).getString("Nickname", null));
		assertTrue(index.isFinishing());
		Intent again = shadowOf(index).getNextStartedActivity();
		JediClientActivity next = Robolectric.buildActivity(JediClientActivity.class, again).setup().get();
		assertEquals(LOGIN.class.getName(),
				shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Values built as new String objects, like those read back from disk, must be treated the same
	 * as the ones Выход wrote, and must also lead to LOGIN.
	 */
	@Test
	public void clearedCredentialsReadBackFromDiskStillLeadToLogin() throws Exception {
		// after Выход and a restart, each value is read back from disk as a string of its own
		Screens.saveCredentials(new String(""), new String(""), new String(""));

		JediClientActivity next = Robolectric.buildActivity(JediClientActivity.class).setup().get();
		assertEquals(LOGIN.class.getName(),
				shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}
}
