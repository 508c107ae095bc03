package ru.daltatro.jedi.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

@SuppressWarnings("all")
public class theme extends SherlockActivity implements OnRefreshListener {
	/**
	 * Current 1-based page; onPostExecute clamps it into the range 1 to the value of to.
	 */
	int page = 1;

	Parcelable state = null;
	String title = "";
	/**
	 * Page count as text, parsed with Integer.parseInt by the paging handlers; doInBackground
	 * reads it from the pager only while it still equals "1", so switching forum must reset it to
	 * "1".
	 */
	String to = "1";
	/**
	 * HTML of the #visit-pun_pm element from the last load; a "strong" tag in it makes
	 * onCreateOptionsMenu draw the unread badge.
	 */
	String message = "";
	String or = "";
	/**
	 * Set false in onPreExecute and true at the end of onPostExecute; the four paging buttons
	 * ignore clicks while it is false.
	 */
	Boolean can = false;
	Boolean clear = false;
	Boolean up = false;
	String li = "";
	final int DIALOG = 1;
	/**
	 * Static, so it is shared by every instance of this activity; onCreate replaces it with the
	 * intent's "map", and it is sent with each request and handed on to the activities this one
	 * starts.
	 */
	private static Map<String, String> cookies = new HashMap<>();
	static SharedPreferences mSettings;
	RelativeLayout back, control;

	public static final String APP_PREFERENCES = "jediclient";
	public static final String APP_PREFERENCES_NAME = "Nickname";
	public static final String APP_PREFERENCES_PASS = "Pass";
	public static final String APP_PREFERENCES_TRUE = "false";
	public static final String APP_PREFERENCES_HI = "";
	private Handler handler = new Handler();
	/**
	 * Multiplies by the system display density and truncates: density 2.0 turns 16 dp into 32 px,
	 * and density 1.5 turns 13 dp into 19 px (from 19.5).
	 */
	public static int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    int px = (int) (dp * (displayMetrics.density));
	    return px;
	}
	/**
	 * Rebuilt through invalidateOptionsMenu in onPostExecute once message holds "strong", so the
	 * private-messages icon switches to the badge.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BitmapDrawable bg2 = (BitmapDrawable) getResources().getDrawable(
				R.drawable.add);
		bg2.setColorFilter(Settings.ico, android.graphics.PorterDuff.Mode.SRC_IN);
		menu.add("Создать").setIcon(bg2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (message.contains("strong")) {
			// Unread private messages: draw a "!" badge as the menu icon
			int x = dpToPx(16), y = dpToPx(16), r = dpToPx(13);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Paint mPaint  = new Paint();
			mPaint.setColor(Settings.message_fon);
			mPaint.setAntiAlias(true);
			Paint text = new Paint();
			text.setColor(Settings.message_text);
			text.setAntiAlias(true);
			// A 32 dp square with the circle centred at 16 dp and a radius of 13 dp, leaving a 3
			// dp margin on each side.
			Bitmap bitmap = Bitmap.createBitmap(dpToPx(32), dpToPx(32), Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(bitmap);
			mCanvas.drawCircle(x, y, r, mPaint);
			text.setTextSize(dpToPx(15));
			mCanvas.drawText(" !", dpToPx(11), dpToPx(20), text );
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
			menu.add("Личные сообщения").setIcon(drawable).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.priv);
			bg.setColorFilter(Settings.ico, android.graphics.PorterDuff.Mode.SRC_IN);
			menu.add("Личные сообщения").setIcon(bg).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// A second "Создать" in the overflow; onOptionsItemSelected matches by title, so it
		// behaves like the action-bar icon.
		menu.add("Создать");
		menu.add("Обновить");
		menu.add("Настройки");
		menu.add("Избранное");
		menu.add("Выход");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		if (item.getTitle() == "Создать") {
			Intent intent = new Intent(getApplicationContext(), POST.class);
			intent.putExtra("title", title);
			intent.putExtra("link", li);
			intent.putExtra("map", (HashMap<String, String>) cookies);
			startActivity(intent);
		}
		if (item.getTitle() == "Выход") {
			// Logout clears the stored name and password and writes "true" under the
			// APP_PREFERENCES_TRUE key, then returns to JediClientActivity.
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString(APP_PREFERENCES_NAME, "");
			editor.putString(APP_PREFERENCES_PASS, "");
			editor.putString(APP_PREFERENCES_TRUE, "true");
			editor.putString(APP_PREFERENCES_HI, "");
			editor.commit();
			finish();
			Intent intent = new Intent(getApplicationContext(), JediClientActivity.class);
			startActivity(intent);
		}
		if (item.getTitle() == "Избранное") {
			Intent intent = new Intent(getApplicationContext(), mainoko.class);
			startActivity(intent);
		}
		if (item.getTitle() == "Обновить") {
			// Reloads the current page rather than the first one.
			new load().execute(new String[] { "" + li + "&p=" + page });
		}
		if (item.getTitle() == "Личные сообщения") {
			Intent intent = new Intent(getApplicationContext(), privat.class);
			intent.putExtra("link", "message_list.php");
			intent.putExtra("title", "Личные сообщения");
			intent.putExtra("map", (HashMap<String, String>) cookies);
			// Every cookie value goes under the same key, so the extra ends up holding whichever
			// entry the HashMap iterates last.
			for (Map.Entry<String, String> entry : cookies.entrySet()) {
				intent.putExtra("punbb_coockie", entry.getValue());
			}
			startActivity(intent);
		}
		if (item.getTitle() == "Настройки") {
			Intent i = new Intent(this, Prefs.class);
			startActivity(i);
		}
		return (super.onOptionsItemSelected(item));
	}

	public int textheadColor = 0;
	
	public int headColor = 0;
	/**
	 * Rows backing themeAdapter, cleared and refilled on each load; the click handlers index it by
	 * list position.
	 */
	ArrayList<THEMES> themes = new ArrayList<THEMES>();
	ArrayList<THEMES> themesup = new ArrayList<THEMES>();
	ThemeAdapter themeAdapter;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private PullToRefreshLayout mPullToRefreshLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thememain);
		mSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		final Resources res = getResources();
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		headColor = prefs.getInt("headColor",
				res.getInteger(R.integer.COLOR_BLUE));
		final int backColor = prefs.getInt("backColor",
				res.getInteger(R.integer.COLOR_GRAY)), navi = prefs.getInt(
				"navi", res.getInteger(R.integer.COLOR_BLUE));
		textheadColor = prefs.getInt("textheadColor",
				res.getInteger(R.integer.COLOR_WHITE));
		View header = getLayoutInflater().inflate(R.layout.navigation, null);
		final ListView listView = (ListView) findViewById(R.id.themelist);
		// The footer sits after all rows, so a position equal to themes.size() is the footer,
		// which the click handlers skip.
		listView.addFooterView(header);
		final int textColor = prefs.getInt("textColor",
				res.getInteger(R.integer.COLOR_BLACK));

		TextView max = (TextView) findViewById(R.id.max), now = (TextView) findViewById(R.id.now);
		max.setTextColor(textColor);
		now.setTextColor(textColor);

		back = (RelativeLayout) findViewById(R.id.relativeLayout2);

		back.setBackgroundColor(backColor);
		listView.setCacheColorHint(backColor);

		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.backg), bg2 = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.backg);
		// SRC_IN keeps the drawable's shape but replaces its colours with headColor, and REPEAT
		// tiles it across the action bar.
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bg.setColorFilter(headColor, android.graphics.PorterDuff.Mode.SRC_IN);
		bg2.setColorFilter(headColor, android.graphics.PorterDuff.Mode.SRC_IN);

		getSupportActionBar().setBackgroundDrawable(
				bg);
		// The mask drops the alpha byte so the colour fits "#RRGGBB": 0xFF2196F3 becomes
		// "#2196F3".
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color="
						+ String.format("#%06X", (0xFFFFFF & textheadColor))
						+ "></font>"));

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		BitmapDrawable backbutton = (BitmapDrawable) getResources().getDrawable(
				R.drawable.homeback);
		backbutton.setColorFilter(Settings.ico,
				android.graphics.PorterDuff.Mode.SRC_IN);

		getSupportActionBar().setLogo(backbutton);

		themeAdapter = new ThemeAdapter(this, themes);

		Intent intent = getIntent();
		li = intent.getStringExtra("link");
		title = intent.getStringExtra("title");

		// Replaces the shared static cookie map with the one passed by the caller.
		cookies = (HashMap) intent.getSerializableExtra("map");

		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		ActionBarPullToRefresh.from(this)
        .allChildrenArePullable()
        .listener(this)
        .setup(mPullToRefreshLayout);

		// The first request carries no "&p=" parameter; page is already 1.
		new load().execute(new String[] { "" + li });

		mDbHelper = new TodoDbAdapter(this);

		ImageView fback = (ImageView) findViewById(R.id.fback);
		fback.setColorFilter(navi, PorterDuff.Mode.SRC_IN);
		// First page: loads only if not already on page 1.
		fback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (can) {
					if (page != 1) {
						page = 1;
						new load().execute(new String[] { "" + li + "&p="
								+ 1 });
					}
				}
			}
		});

		ImageView back = (ImageView) findViewById(R.id.back);
		back.setColorFilter(navi, PorterDuff.Mode.SRC_IN);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Previous page: acts only when page is above 1.
				if (can) {
					if (page > 1) {
						page--;
						if (page < 1) {
							page = 1;
						}
						new load().execute(new String[] { "" + li + "&p="
								+ page });
					}
				}
			}
		});

		ImageView fnext = (ImageView) findViewById(R.id.fnext);
		fnext.setColorFilter(navi, PorterDuff.Mode.SRC_IN);
		fnext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (can) {
					// Last page: jumps straight to the count held in to.
					if (page < Integer.parseInt(to)) {
						page = Integer.parseInt(to);
						new load().execute(new String[] { "" + li + "&p="
								+ to });
					}
				}
			}
		});

		ImageView next = (ImageView) findViewById(R.id.next);
		next.setColorFilter(navi, PorterDuff.Mode.SRC_IN);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (can) {
					// Next page: with to "5", page 4 becomes 5, and on page 5 nothing happens.
					if (page < Integer.parseInt(to)) {
						page++;
						if (page > Integer.parseInt(to)) {
							page = Integer.parseInt(to);
						}
						new load().execute(new String[] { "" + li + "&p="
								+ page });
					}
				}
			}
		});
		
		ImageView dialog = (ImageView) findViewById(R.id.dialog);
		dialog.setColorFilter(navi, PorterDuff.Mode.SRC_IN);
		dialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the page count and the current page to the picker; the chosen page comes
				// back through OnReadyListener.ready.
				pickdialog myDialog = new pickdialog(theme.this, Integer.parseInt(to), page, new OnReadyListener());
				myDialog.show();
			}
		});

		// Builds a popup with "Поделиться..." and "Избранное", shown only for list rows whose type
		// is not the "forum" literal set in onPostExecute.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					final int position, final long id) {
				final ActionItem add = new ActionItem();
				final ActionItem history = new ActionItem();
				final QuickAction qa = new QuickAction(view);
				add.setTitle("Поделиться...");
				add.setIcon(getResources().getDrawable(R.drawable.share));
				add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(
								Intent.EXTRA_TEXT,
								themes.get(position).forum + "\n "
										+ themes.get(position).link);
						startActivity(Intent.createChooser(shareIntent,
								"Поделиться..."));
					}
				});
				history.setTitle("Избранное");
				history.setIcon(theme.this.getResources().getDrawable(
						R.drawable.sled));
				history.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Adds the topic to favourites only if no entry with that title exists,
						// storing the viewtopic.php form of the link and the view value plus one.
						mDbHelper.open();
						if (!mDbHelper
								.existnews(themes.get(position).forum)) {
							mDbHelper.createTodo(themes.get(position).forum, themes.get(position).link
									.replace("topic/", "viewtopic.php?id="),
									Integer.valueOf(themes.get(position).view) + 1);
						}
						mDbHelper.close();
						// Only the favourites action closes the popup; sharing leaves it open.
						qa.dismiss();
					}
				});
				qa.addActionItem(add);
				qa.addActionItem(history);
				if (position < themes.size()) {
					if (themes.get(position).type != "forum") {
						qa.show();
					}
				}
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position,
					long arg3) {
				// Positions at or past themes.size() belong to the footer and are ignored.
				if (position < themes.size()) {
					// A forum row reloads this screen with its first page instead of opening
					// another activity; it becomes this screen's forum, whose page count is read anew.
					if (themes.get(position).type.contains("forum")) {
						li = themes.get(position).link;
						title = themes.get(position).forum;
						page = 1;
						to = "1";
						new load().execute(new String[] { ""
								+ themes.get(position).link + "&p=1" });
					} else if (themes.get(position).link != "") {
						// Topic rows open the forum activity with "topic/" rewritten to
						// "viewtopic.php?id=" and the cookies passed along.
						Intent intent = new Intent(getApplicationContext(),
								forum.class);
						intent.putExtra("link", themes.get(position).link
								.replace("topic/", "viewtopic.php?id="));
						intent.putExtra("title", themes.get(position).forum);
						intent.putExtra("map", (HashMap<String, String>) cookies);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Fetches one page URL in the background and rebuilds the list on the UI thread; several
	 * instances can run at once.
	 */
	private class load extends AsyncTask<String, Void, ArrayList<String>> {
		private ProgressBar myProgressBar;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks the paging buttons until onPostExecute sets can back to true.
			can = false;

			getSupportActionBar().setTitle(
					Html.fromHtml("<font color="
							+ String.format("#%06X", (0xFFFFFF & textheadColor))
							+ ">Загрузка</font>"));
			theme.this.mPullToRefreshLayout.setRefreshing(true);
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			String url = "";
			if (params.length > 0) {
				url = params[0];
			}
			Document doc;
			// each load gets its own rows, returned to onPostExecute: loads can overlap (a
			// pull-down and "Обновить").
			ArrayList<String> list = new ArrayList<String>();
			try {
				// The timeout is 600000 ms, or ten minutes; the shared cookies are sent so the
				// page is fetched as the logged-in user.
				Connection con = Jsoup.connect(url).timeout(600000);
				con.cookies(cookies);
				doc = con.get();
				try {
					// Keeps the inner HTML of each .main-item as a string; onPostExecute parses
					// each one again to pull out the link, the reply count and the new-posts flag.
					Elements tables = doc.select(".main-item");
					for (Element table : tables) {
						String linkText = table.html();
						list.add(linkText);
						Log.d("++++", linkText);
					}
					Elements me = doc.select("#visit-pun_pm");
					// Written on the background thread and read by onCreateOptionsMenu after
					// onPostExecute rebuilds the menu.
					message = me.html();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Page count: last pager link once "next" and "new topic" links are removed
					Elements total = doc.select("#brd-pagepost-top");
					Document pre = Jsoup.parse(total.html());
					Elements neD = pre
							.select("a:contains(Далее)");
					neD.remove();
					Elements atem = pre
							.select("a:contains(Начать тему)");
					atem.remove();
					Log.d("TOTOTOTOTOTO", to);
					// Pager "1 2 3 Далее" leaves "3" once "Далее" is removed; with no links left,
					// last() yields null, and the resulting exception sets to back to "1".
					if (Integer.parseInt(to) == 1) {
						to = pre.select("a").last().text();
					}
				} catch (Exception e) {
					to = "1";
				}
			} catch (Exception e) {
				// On a network or parse failure the list stays empty, and onPostExecute shows a
				// single "Ошибка!" row.
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(final ArrayList<String> result) {
			super.onPostExecute(result);
			TextView min = (TextView) findViewById(R.id.min), max = (TextView) findViewById(R.id.max), now = (TextView) findViewById(R.id.now);
			min.setTextColor(Settings.headColor);
			max.setTextColor(Settings.headColor);
			now.setTextColor(Settings.headColor);
			// Clamps page into the range 1 to the count: page 7 with to "5" becomes 5.
			if (page < 1)
				page = 1;
			Log.d("page", to);
			if (page > Integer.parseInt(to))
				page = Integer.parseInt(to);
			min.setText("1");
			max.setText(to);
			now.setText(String.valueOf(page));
			themes.clear();
			ListView listview = (ListView) findViewById(R.id.themelist);
			// Setting the adapter again after clearing themes makes the list redraw from the new
			// rows.
			listview.setAdapter(themeAdapter);
			if (result.size() < 1) {
				themes.add(new THEMES("Ошибка!", "", "", "", ""));
			}
			String icon="";
			for (int i = 0; i < result.size(); i++) {
				Document doc = Jsoup.parse("" + result.get(i));
				Elements name = doc.select(".hn a");
				Elements forum = doc.select(".item-newposts");
				Elements forums = doc.select(".info-replies");
				// Rows whose .item-newposts text says "Новые сообщения" get the "new" icon, and
				// all others get an empty icon.
				if(forum.text().contains("Новые сообщения")){
					icon="new";
				}
				else {
					icon="";
				}
				// Links containing "forum" become forum rows and links containing "topic" become
				// topic rows; rows matching neither are dropped. "ответов" is stripped before
				// "ответ" so "12 ответов" becomes "12" and not "12 ов".
				if (name.attr("href").contains("forum")) {
					themes.add(new THEMES(name.text(), name
							.attr("href"), "forum", forums.text()
							.replace("ответов", "").replace("ответ", "").trim(), icon));
				} else if (name.attr("href").contains("topic")) {
					themes.add(new THEMES(name.text(), name
							.attr("href"), "", forums.text().replace("ответов",
							"").replace("ответ", "").trim(), icon));
				}
				Log.d("title!!!",name.text());
			}
			result.clear();
			can = true;
			getSupportActionBar().setTitle(
					Html.fromHtml("<font color="
							+ String.format("#%06X", (0xFFFFFF & textheadColor))
							+ ">" + theme.this.title + "</font>"));
			// Stops the pull-to-refresh indicator that onPreExecute started.
			if (theme.this.mPullToRefreshLayout.isRefreshing()) {
				mPullToRefreshLayout.setRefreshComplete();
				}
				// The menu is rebuilt only when there are unread messages, so the badge appears.
				if (message.contains("strong")) {
					invalidateOptionsMenu();
				}
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		new load().execute(new String[] { "" + li+ "&p="+page});
	}

	private TodoDbAdapter mDbHelper;

	/**
	 * Receives the page chosen in pickdialog and posts the load through the handler, which was
	 * created on the UI thread, so the page change and the task start happen there.
	 */
	private class OnReadyListener implements pickdialog.ReadyListener {
		@Override
        public void ready(final int gotop) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	page=gotop;
    					new load().execute(new String[] { "" + li + "&p="
    							+ gotop });
                    }
            });        
    }
		}
}
