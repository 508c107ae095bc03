/*
 * Shows the account's private-message inbox or outbox as a paged list, with pull-to-refresh,
 * first/previous/next/last buttons, a page-picker dialog and an inbox/outbox spinner. Every
 * navigation action sets page and gotopage and then starts a load task. That task fetches the page
 * with the cookie map passed in by the starting intent and collects the td.td4 cells off the main
 * thread. Back on the UI thread it parses each cell into a PRIVATES row and rebinds the list. The
 * can flag is cleared while a load runs so the buttons and spinner ignore input, and tapping a row
 * opens pmes with that message's link and the cookies.
 */
package ru.daltatro.jedi.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class privat extends SherlockActivity implements OnRefreshListener {
	RelativeLayout head;
	RelativeLayout back;
	RelativeLayout control;
	private Handler handler = new Handler();
	/**
	 * Current 1-based page number; onPostExecute clamps it into the range 1 to the value of to
	 * after each load.
	 */
	int page = 1;
	String title = "";
	String theme = "";
	Parcelable state = null;
	/**
	 * Last page number kept as text, read from the pager only when page 1 is loaded; every
	 * navigation check parses it with Integer.parseInt.
	 */
	String to = "1";
	PrivatAdapter PrivatAdapter;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Session cookies sent with every request; onCreate replaces this map with the intent's map
	 * extra, and it is handed on to pmes.
	 */
	private static Map<String, String> cookies = new HashMap<String, String>();
	private static Map<String, String> coo = new HashMap<String, String>();
	/**
	 * URL prefix for the selected box; the page number is appended as text, so page 3 gives the
	 * prefix followed by 3.
	 */
	String gotopage = "http://jediru.net/misc.php?section=pun_pm&pmpage=inbox&p=";
	String[] Values = { "Входящие", "Исходящие" };
	/**
	 * False while a load task runs; the navigation buttons and the spinner listener check it so
	 * they start no second load mid-fetch.
	 */
	Boolean can = true;
	String li = "";
	final int DIALOG = 1;
	@Override
	protected void onResume() {
		super.onResume();
		new load().execute(gotopage + page);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Обновить");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		// Item 1, added in onCreateOptionsMenu, restarts the activity with its own intent, so the
		// link, title and cookie extras are kept and the list starts again at page 1.
		if (item.getItemId() == 1) {
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rows shown by PrivatAdapter; the adapter is built on this same list, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	ArrayList<PRIVATES> PRIVATES = new ArrayList<PRIVATES>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privatmain);
		Resources res = getResources();
		ListView Priv = (ListView) findViewById(R.id.privatlist);
		View menuItemView = getLayoutInflater().inflate(R.layout.navigation,
				null);
		// The navigation layout is a list footer, so click positions at or past PRIVATES.size()
		// belong to it and the item listener ignores them.
		Priv.addFooterView(menuItemView);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		int headColor = prefs.getInt("headColor",
				res.getInteger(R.integer.COLOR_BLUE));
		int backColor = prefs.getInt("backColor",
				res.getInteger(R.integer.COLOR_GRAY));
		int textheadColor = prefs.getInt("textheadColor",
				res.getInteger(R.integer.COLOR_WHITE));

		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.backg);
		BitmapDrawable bg2 = (BitmapDrawable) getResources().getDrawable(
				R.drawable.backg);
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bg.setColorFilter(headColor, PorterDuff.Mode.SRC_IN);
		bg2.setColorFilter(headColor, PorterDuff.Mode.SRC_IN);
		getSupportActionBar().setBackgroundDrawable(bg);
		// The colour is the low 24 bits of textheadColor written as #RRGGBB; for example
		// 0xFFFFFFFF gives #FFFFFF.
		getSupportActionBar().setTitle(
				Html.fromHtml("<font size=2 color="
						+ String.format("#%06X", 0xFFFFFF & textheadColor)
						+ "></font>"));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		BitmapDrawable backbutton = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.homeback);
		backbutton.setColorFilter(Settings.ico, PorterDuff.Mode.SRC_IN);
		getSupportActionBar().setLogo(backbutton);

		View customNav = LayoutInflater.from(this).inflate(R.layout.customnav,
				null);
		getSupportActionBar().setCustomView(customNav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		MyAdapter adapter = new MyAdapter(privat.this, R.layout.customspin,
				Values);
		spinner.setAdapter(adapter);
		spinner.setBackgroundColor(Settings.headColor);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					final View itemSelected, int selectedItemPosition, long selectedId) {
				// Ignored while a load runs; switching boxes always resets page to 1 and loads
				// that page.
				if (can) {
					if (selectedItemPosition == 0) {
						gotopage = "http://jediru.net/misc.php?section=pun_pm&pmpage=inbox&p=";
					}
					else {
						gotopage = "http://jediru.net/misc.php?section=pun_pm&pmpage=outbox&p=";
					}
					page = 1;
					new load().execute(gotopage + "1");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);

		ActionBarPullToRefresh.from(this).allChildrenArePullable()
				.listener(this).setup(mPullToRefreshLayout);

		back = (RelativeLayout) findViewById(R.id.relativeLayout1);
		back.setBackgroundColor(backColor);
		Priv.setCacheColorHint(backColor);
		PrivatAdapter = new PrivatAdapter(this, PRIVATES);
		Intent intent = getIntent();
		li = intent.getStringExtra("link");
		title = intent.getStringExtra("title");
		// The cookie map from the starting intent replaces the shared static map before the first
		// load uses it.
		cookies = (HashMap<String, String>) intent
				.getSerializableExtra("map");
		new load().execute(gotopage + "1");
		ImageView fback = (ImageView) findViewById(R.id.fback);
		fback.setColorFilter(Settings.navi, PorterDuff.Mode.SRC_IN);
		fback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (can) {
					if (page != 1) {
						page = 1;
						new load().execute(gotopage + "1");
					}
				}
			}
		});
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setColorFilter(Settings.navi, PorterDuff.Mode.SRC_IN);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (can) {
					if (page > 1) {
						page--;
						if (page < 1) {
							page = 1;
						}
						new load().execute(gotopage + page);
					}
				}
			}
		});
		ImageView fnext = (ImageView) findViewById(R.id.fnext);
		fnext.setColorFilter(Settings.navi, PorterDuff.Mode.SRC_IN);
		fnext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (can) {
					// The value of to is the last page; with to at 5 and page 2, this jumps
					// straight to page 5.
					if (page < Integer.parseInt(to)) {
						page = Integer.parseInt(to);
						new load().execute(gotopage + to);
					}
				}
			}
		});
		ImageView next = (ImageView) findViewById(R.id.next);
		next.setColorFilter(Settings.navi, PorterDuff.Mode.SRC_IN);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (can) {
					if (page < Integer.parseInt(to)) {
						page++;
						if (page > Integer.parseInt(to)) {
							page = Integer.parseInt(to);
						}
						new load().execute(gotopage + page);
					}
				}
			}
		});
		ImageView dialog = (ImageView) findViewById(R.id.dialog);
		dialog.setColorFilter(Settings.navi, PorterDuff.Mode.SRC_IN);
		dialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog gets the page count and the current page, and its choice comes back
				// through OnReadyListener.ready.
				pickdialog myDialog = new pickdialog(privat.this,
						Integer.parseInt(to), page, new OnReadyListener());
				myDialog.show();
			}
		});
		Priv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View view, int index,
					long arg3) {
				// Positions at or past PRIVATES.size() are the footer view, so they open nothing.
				if (index < PRIVATES.size()) {
					if(PRIVATES.get(index).link!="")
					{
					Intent intent = new Intent(getApplicationContext(),
							pmes.class);
					intent.putExtra("link", PRIVATES.get(index).link);
					intent.putExtra("title",PRIVATES.get(index).forum);
					// The opened screen receives the row's link, its forum text as the title, the
					// current page as a string and the cookie map.
					intent.putExtra("page", String.valueOf(page));
					intent.putExtra("map", (HashMap<String, String>) cookies);
					startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	public void onRefreshStarted(View view) {
		// Pull-to-refresh reloads the same page and does not check can.
		new load().execute(gotopage + page);
	}

	private class OnReadyListener implements pickdialog.ReadyListener {
		@Override
		public void ready(final int gotop) {
			// The page change and the new task are posted to handler, which was created with the
			// activity, so both run on the UI thread.
			handler.post(new Runnable() {
				public void run() {
					page = gotop;
					new load().execute(gotopage + gotop);
				}
			});
		}
	}

	private class load extends
			AsyncTask<String, Void, ArrayList<String>> {
		private ProgressBar myProgressBar;

		protected void onPreExecute() {
			super.onPreExecute();
			// Navigation stays blocked until onPostExecute sets can back to true; the refresh
			// indicator is also switched on so every load shows progress, not only pulls.
			can = false;
			Spinner spinner = (Spinner) findViewById(R.id.spinner1);
			spinner.setClickable(false);
			mPullToRefreshLayout.setRefreshing(true);
			getSupportActionBar().setTitle(
					Html.fromHtml("<font size=2 color="
							+ String.format("#%06X",
									0xFFFFFF & Settings.textheadColor)
							+ "></font>"));
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			String url = "";
			if (params.length > 0) {
				url = params[0];
			}
			// each load gets its own rows: loads overlap (onCreate and onResume both start one)
			ArrayList<String> list = new ArrayList<String>();
			try {
				// Timeout is in milliseconds, so 600000 is ten minutes.
				Connection con = Jsoup.connect(url).timeout(600000);
				con.cookies(cookies);
				Document doc = con.get();
				// Only each cell's inner HTML is kept; it is parsed into a row later on the UI
				// thread.
				Elements links = doc.select("td.td4");
				for (Element link : links) {
					String linkText = link.html();
					list.add(linkText);
				}
				try {
					// Last page number is the last remaining link in the pager
					Elements total = doc.select(".paging");
					// The pager markup is reparsed as a separate document so that removing links
					// leaves doc untouched.
					Document pre = Jsoup.parse(total.html());
					pre.select("a:contains(Далее)").remove();
					pre.select("a:contains(Начать тему)").remove();
					// The page count is read only for page 1, and other pages keep the previous
					// value. If no link is left, last() gives null and the catch resets to to 1.
					if (page == 1)
						to = pre.select("a").last().text();
				} catch (Exception e) {
					to = "1";
				}
			} catch (IOException e) {
				// On a network error the list stays empty, and onPostExecute shows the single
				// error row.
				e.printStackTrace();

			}

			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			Resources res = getResources();
			int textColor = prefs.getInt("textColor",
					res.getInteger(R.integer.COLOR_BLACK));
			TextView min = (TextView) findViewById(R.id.min);
			TextView max = (TextView) findViewById(R.id.max);
			TextView now = (TextView) findViewById(R.id.now);
			max.setTextColor(textColor);
			now.setTextColor(textColor);
			// Clamps page into the range 1 to the value of to; for example, page 7 with to at 5
			// becomes 5.
			if (page < 1) {
				page = 1;
			}
			if (page > Integer.parseInt(to))
				page = Integer.parseInt(to);
			min.setText("1");
			max.setText(to);
			now.setText(String.valueOf(page));
			PRIVATES.clear();
			ListView Priv = (ListView) findViewById(R.id.privatlist);
			state = Priv.onSaveInstanceState();
			Priv.setAdapter(PrivatAdapter);
			// An empty result, from a failed fetch or an empty box, gives one error row with an
			// empty link and empty text.
			if (result.size() < 1) {
				PRIVATES.add(new PRIVATES("Ошибка!", "", ""));
			}
			for (int i = 0; i < result.size(); i++) {
				Document doc = Jsoup
						.parse("<html><head></head><body>"
								+ result.get(i)
								+ "</body></html>");
				// In each cell, the first span a gives the title, the first a gives the href, and
				// the combined text of the .nosize elements gives the third field.
				Element title = doc.select("span a").first();
				Elements ot = doc.select(".nosize");
				Element link = doc.select("a").first();
				theme = title.text();
				PRIVATES.add(new PRIVATES(title.text().trim(), link
						.attr("href"), ot.text()));
			}
			can = true;
			Spinner spinner = (Spinner) findViewById(R.id.spinner1);
			spinner.setClickable(true);
			if (mPullToRefreshLayout.isRefreshing())
				mPullToRefreshLayout.setRefreshComplete();
			result.clear();
		}
	}

	/**
	 * Spinner adapter that draws both the closed view and the dropdown rows with the customspin
	 * layout, coloured from Settings.
	 */
	public class MyAdapter extends ArrayAdapter<String> {
		public MyAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			return getCustomView(pos, convertView, parent);
		}

		/**
		 * Inflates a new view on every call and ignores convertView; position indexes Values, so 0
		 * is the inbox and 1 the outbox, matching the selection listener.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater();
			View mySpinner = inflater.inflate(R.layout.customspin, parent, false);
			TextView main_text = (TextView) mySpinner.findViewById(R.id.text_main_seen);
			RelativeLayout maint = (RelativeLayout) mySpinner.findViewById(R.id.main);
			main_text.setText(Values[position]);
			main_text.setTextColor(Settings.textheadColor);
			maint.setBackgroundColor(Settings.headColor);

			return mySpinner;
		}

	}
}
