/*
 * Shared helpers for the screen tests. Requests are routed through the http.proxyHost and
 * http.proxyPort system properties, which last for the whole JVM, so any test that changes them
 * must restore them. Every helper that touches a loading screen ends in waitFor, which alternates
 * running the main looper with checking AsyncTask's pool. A screen therefore counts as ready only
 * when no background load remains.
 */
package ru.daltatro.jedi.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import standin.ForumServer;

/** What every screen test shares: where the app's http:// requests go, and waiting for a screen. */
final class Screens {
	private Screens() {
	}

	/** Sends every http:// request of the app to this machine's port. */
	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Starts a freshly seeded forum stand-in and sends the app's requests to it. */
	static ForumServer forum() throws Exception {
		ForumServer forum = ForumServer.start(ForumServer.SEED);
		proxyTo(forum.port());
		return forum;
	}

	/** Saves what LOGIN saves after a successful sign-in. */
	static void saveCredentials(String nick, String pass, String name) {
		// commit writes synchronously, so the activity built next already reads these values.
		RuntimeEnvironment.getApplication().getSharedPreferences("jediclient", Context.MODE_PRIVATE).edit()
				.putString("Nickname", nick).putString("Pass", pass).putString("", name)
				.putString("false", "true").commit();
	}

	/** The forum index of a signed-in user, once its rows are shown. */
	static JediClientActivity index(String nick, String pass, String name) throws Exception {
		saveCredentials(nick, pass, name);
		JediClientActivity index = Robolectric.buildActivity(JediClientActivity.class).setup().get();
		final ListView list = (ListView) index.findViewById(R.id.list);
		// Waiting for more than one row keeps a lone error row from passing as a loaded index.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return index;
	}

	/** Waits until the screen's load is done: its title no longer says "Загрузка". */
	static void loaded(final SherlockActivity screen) throws Exception {
		// Screens that show Загрузка while loading count as done as soon as the title changes to
		// anything else.
		waitFor(() -> !"Загрузка".contentEquals(screen.getSupportActionBar().getTitle()));
	}

	/** The index row at this position, tapped: the intent of the screen it opens. */
	static Intent tapIndexRow(JediClientActivity index, int position) {
		((ListView) index.findViewById(R.id.list)).performItemClick(null, position, position);
		// Returns and removes the earliest intent the index started, which should be the one the
		// click produced.
		return shadowOf(index).getNextStartedActivity();
	}

	/** Picks the options-menu item with this title, as a tap on it does. */
	static void select(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Matching by title lets tests pick items without knowing their ids; the first match
			// wins.
			if (title.contentEquals(item.getTitle())) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		fail("no menu item " + title);
	}

	/** Long-presses the list's row, as a touch held on it does. */
	static void longPress(ListView list, int position) {
		// getChildAt counts from the first visible row, so position equals the adapter position
		// only while the list is scrolled to its top.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	/** Long-presses the list's row and taps the popup's item with this title. */
	static void quickAction(ListView list, int position, String title) {
		longPress(list, position);
		// QuickAction.show builds a PopupWindow whose content is the row of TextViews, and the
		// latest popup is the one this long press opened.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ArrayList<View> found = new ArrayList<View>();
		popup.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		// The first view showing the title is clicked, which runs that ActionItem's listener;
		// found.get(0) throws if no view shows the title.
		found.get(0).performClick();
	}

	/** A port of this machine where nothing listens. */
	static int deadPort() throws Exception {
		// Port 0 asks the system for a free port; closing the socket leaves that port with no
		// listener, so connections to it are refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * Runs the main looper until the condition holds and no background task is left (AsyncTask's
	 * doInBackground runs on a real thread, onPostExecute when the main looper runs).
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		while (true) {
			// This is read before idling: a task that has already finished has posted its result,
			// and this idle delivers it before the condition is checked.
			boolean settled = background.getActiveCount() == 0 && background.getQueue().isEmpty();
			shadowOf(Looper.getMainLooper()).idle();
			if (settled && condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				// Gives up after 20000 ms of polling every 20 ms.
				fail("the screen did not show what was awaited");
			}
			Thread.sleep(20);
		}
	}
}
