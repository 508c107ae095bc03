package ru.daltatro.jedi.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RepeatingAlarmService extends BroadcastReceiver {
	Context _contex;
	private NotificationManager mNotifyMgr;
	/**
	 * Static and rotated in onPostExecute: it is reset to 1 once above 20 and then incremented, so
	 * ids run from 2 to 21 and later notifications reuse earlier slots. For example, 21 resets to
	 * 1 and posts as 2.
	 */
	private static int NOTIFY_ID = 1;
	ArrayList<String> list = new ArrayList<String>();
	int count = 0;
	String to = "1";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("OKO", "start!!!!");
		_contex = context;
		mDbHelper = new TodoDbAdapter(context);
		mDbHelper.open();
		Cursor cursor = mDbHelper.getnews();
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// Column 2 of each row is the page URL passed to the task.
				Log.d("OKO", "" + cursor.getString(2));
				new Async().execute("" + cursor.getString(2));
			}
		}
		// The database is closed right after the tasks start, and each task opens its own adapter
		// when it finishes.
		cursor.close();
		mDbHelper.close();
	}

	private class Async extends AsyncTask<String, Void, Integer> {
		String id;
		String title = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("OKO", "start");
		}

		@Override
		protected Integer doInBackground(String... params) {
			int count = 0;
			try {
				Document doc = Jsoup.connect(params[0]).timeout(50000).get();
				id = params[0];
				title = doc.select(".crumb.crumblast").first().text()
						.replace("→", "").trim();
				String tex;
				Element tm = doc.select(".item-info").first();
				// Example: for the text 5 из 57, the substring after the first из is " 57", the
				// spaces are stripped and 57 is parsed. Without из, only the label word and the
				// spaces are removed.
				if (tm.text().contains("из")) {
					String s = tm.text().substring(
							tm.text().indexOf("из") + 2, tm.text().length());
					Log.d("oko33333", s);
					tex = s.replace(" ", "").replace("из", "")
							.replace("Сообщений", "");
				} else {
					tex = tm.text().replace("Сообщений", "").replace(" ", "")
							.trim();
				}
				// Any exception, including a missing element or non-numeric text, leaves count at
				// 0.
				count = Integer.parseInt(tex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		protected void onPostExecute(Integer s) {
			super.onPostExecute(s);
			mDbHelper = new TodoDbAdapter(_contex);
			mDbHelper.open();
			int old = mDbHelper.getpo(id);
			mDbHelper.close();

			Log.d("!!!!!!!!!!!!!!!!!!!", old + " <><><>" + s);
			// Only a count above the stored one notifies, and the new count is written first so
			// the same messages are not reported again on the next broadcast.
			if (old < s && to != "") {

				if (NOTIFY_ID > 20)
					NOTIFY_ID = 1;
				NOTIFY_ID++;
				mDbHelper.open();
				mDbHelper.updateview(id, s);
				mDbHelper.close();

				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) _contex
						.getSystemService(ns);

				int icon = R.drawable.ic_launcher;
				CharSequence tickerText = "Новое сообщение на форуме!";
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText,
						when);
				CharSequence contentTitle = "Новое сообщение.";
				CharSequence contentText = " "
						+ title.replace("Форум Костромских Джедаев / ", "");

				Intent notificationIntent = new Intent(_contex,
						JediClientActivity.class);
				notificationIntent.setAction(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse("http://jediru.net/"
						+ id + "&p=" + to));
				notificationIntent.putExtra("p", Integer.parseInt(to));
				notificationIntent.putExtra("link", id + "&p=" + to);
				notificationIntent.putExtra("title", title);

				PendingIntent contentIntent = PendingIntent.getActivity(
						_contex, 0, notificationIntent, 0);

				notification.setLatestEventInfo(_contex, contentTitle,
						contentText, contentIntent);

				notification.defaults |= Notification.DEFAULT_SOUND;

				mNotificationManager.notify(NOTIFY_ID, notification);

			}

		}

	}

	private TodoDbAdapter mDbHelper;

	SharedPreferences mSettings;
}
