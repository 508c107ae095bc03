/*
 * Shows one forum profile page: it fetches the page with the session cookies from the launching
 * intent, keeps only the .main-content block, turns its definition lists into table rows,
 * sanitizes the result and renders it in a WebView styled from the user's color preferences. The
 * load task is started from onCreate, from the Refresh menu item and from the pull-down gesture.
 * onPreExecute shows a loading title and the spinner. onPostExecute renders the page and restores
 * the page title.
 */
package ru.daltatro.jedi.client;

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
import android.text.TextUtils;
import android.util.Log;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class Profile extends SherlockActivity implements OnRefreshListener {
	/**
	 * Static, so every Profile instance shares it. onCreate replaces it with the map from the
	 * intent extra, and both page loads and the Reply intent use whatever was stored last.
	 */
	private static Map<String, String> cookies = new HashMap<String, String>();
	RelativeLayout head, back, fna;
	RelativeLayout control;
	int x = 0;
	Parcelable state = null;
	public final static int OK = Menu.FIRST;
	/**
	 * Starts as the intent's title extra. doInBackground then overwrites it with the fetched page
	 * title minus the site prefix, onPostExecute shows it, and the Reply item sends it trimmed.
	 */
	String title = "";
	String to = "1";
	Boolean can = false;
	/**
	 * Page URL from the intent's link extra, reused by every reload.
	 */
	String li = "";
	String message = "";
	String vote = "";
	public int headColor = 0;
	public int backColor = 0;
	public int textheadColor = 0;
	public int textColor = 0;
	public String nick = "";
	public String pass = "";
	private Handler handler = new Handler();
	private PullToRefreshLayout mPullToRefreshLayout;
	private WebView mWebView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 4 (Reply, Refresh, Settings, Favorites) are the ones dispatched in
		// onOptionsItemSelected.
		menu.add(0, 1, 0, "Ответить");
		menu.add(0, 2, 0, "Обновить");
		menu.add(0, 3, 0, "Настройки");
		menu.add(0, 4, 0, "Избранное");
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes the activity, and every branch still falls through to the
		// superclass call at the end.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		if (item.getItemId() == 1) {
			Intent intent = new Intent(getApplicationContext(), replto.class);
			intent.putExtra("to", title.trim());
			// The cast is needed because putExtra takes a Serializable: HashMap is one, and the
			// Map interface is not.
			intent.putExtra("map", (HashMap<String, String>) cookies);
			startActivity(intent);
		}
		if (item.getItemId() == 4) {
			Intent intent = new Intent(getApplicationContext(), mainoko.class);
			startActivity(intent);
		}
		if (item.getItemId() == 2) {

			// Reloads the same link with a new task each time, because an AsyncTask instance can
			// run only once.
			new load().execute(li);

		}
		if (item.getItemId() == 3) {
			Intent i = new Intent(this, Prefs.class);
			startActivity(i);
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forummain);
		Resources res = getResources();

		mSettings = getSharedPreferences(Settings.APP_PREFERENCES, MODE_PRIVATE);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Colors are stored as ints in the default preferences, with resource integers as
		// fallbacks when the user never chose one.
		headColor = prefs.getInt("headColor",
				res.getInteger(R.integer.COLOR_BLUE));
		int backColor = prefs.getInt("backColor",
				res.getInteger(R.integer.COLOR_GRAY));
		textheadColor = prefs.getInt("textheadColor",
				res.getInteger(R.integer.COLOR_WHITE));

		back = (RelativeLayout) findViewById(R.id.relativeLayout1);
		back.setBackgroundColor(backColor);

		// Design for action bar
		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.backg);
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// SRC_IN keeps the tile's alpha shape and replaces its colors with headColor, so the
		// action bar texture takes the chosen header color.
		bg.setColorFilter(headColor, PorterDuff.Mode.SRC_IN);
		getSupportActionBar().setBackgroundDrawable(bg);

		// The font tag wraps no text, so the bar shows an empty title until the first load sets
		// one. The mask drops the alpha byte, so for example 0xFF336699 becomes #336699.
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color="
						+ String.format("#%06X", (0xFFFFFF & textheadColor))
						+ "></font>"));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		BitmapDrawable backbutton = (BitmapDrawable) getResources().getDrawable(
				R.drawable.homeback);
		backbutton.setColorFilter(Settings.ico, PorterDuff.Mode.SRC_IN);
		getSupportActionBar().setLogo(backbutton);
		// end

		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.setBackgroundColor(backColor);
		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		ActionBarPullToRefresh.from(this).allChildrenArePullable()
				.listener(this).setup(mPullToRefreshLayout);
		Intent intent = getIntent();

		li = intent.getStringExtra("link");
		title = intent.getStringExtra("title");
		// Replaces the static cookie map before the first load, so the load below sends the
		// cookies the caller provided.
		cookies = (HashMap<String, String>) intent
				.getSerializableExtra("map");
		new load().execute(li);

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Downloads and converts the page off the main thread. The returned list holds one cleaned
	 * HTML string on success and is empty when the fetch or parse throws before the add.
	 */
	private class load extends
			AsyncTask<String, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			can = false;
			// Html.fromHtml parses the font tag, so the loading label is drawn in the header text
			// color.
			getSupportActionBar().setTitle(
					Html.fromHtml("<font color="
							+ String.format("#%06X",
									(0xFFFFFF & textheadColor)) + ">Загрузка"
							+ "</font>"));
			mPullToRefreshLayout.setRefreshing(true);
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			String url = "";
			if (params.length > 0) {
				url = params[0];
			}
			// each load gets its own list: loads can overlap (a pull-down and "Обновить")
			ArrayList<String> list = new ArrayList<String>();
			try {
				// Uses a ten-second timeout and sends the shared cookie map with the request.
				Document doc = Jsoup.connect(url).timeout(10000)
						.cookies(cookies).get();
				// Written from the background thread and read later in onPostExecute to label the
				// action bar.
				title = doc.title().replace(
						"Форум Костромских Джедаев /", "");
				Elements me = doc.select(".main-content");

				// Each replace is a plain literal substitution over the raw HTML. It removes
				// bracket characters and three link labels, turns dl into a full-width table, dt
				// into a top-aligned cell and dd into a right-aligned cell followed by an empty
				// row, and gives relative avatar paths an absolute host. The cleaner then keeps
				// only relaxed-whitelist tags plus class everywhere and valign/align on td, with
				// url as the base for relative links.
				list.add(Jsoup.clean(""
						+ me.html()
								.replace("]", "")
								.replace("[", "")
								.replace(
										"Отправить личное сообщение",
										"")
								.replace("Приват:", "")
								.replace("Профиль", "")
								.replace("<dl>", "<table width=100%>")
								.replace("</dl>", "</table>")
								.replace("<dt>", "<td valign=top>")
								.replace("</dt>", "</td>")
								.replace("<dd>", "<td align=right>&nbsp;")
								.replace("img/avatars",
										"http://jediru.net/img/avatars")
								.replace("</dd>", "</td><tr></tr>"),
						url,
						Whitelist.relaxed()
								.addAttributes(":all", "class")
								.addAttributes("td", "valign", "align")));

				System.out.print(doc.text());
				Log.d("!!!!!!!!!!",
						""
								+ me.html()
										.replace("]", "")
										.replace("[", "")
										.replace(
												"Отправить личное сообщение",
												"")
										.replace("Приват:", "")
										.replace("Профиль", "")
										.replace("<dl>", "<table width=100%>")
										.replace("</dl>", "</table>")
										.replace("<dt>", "<td valign=top>")
										.replace("</dt>", "</td>")
										.replace("<dd>", "<td align=right>&nbsp;")
										.replace("img/avatars",
												"http://jediru.net/img/avatars")
										.replace("</dd>", "</td><tr></tr>"));

			} catch (Exception e) {

				e.printStackTrace();
			}

			// An exception before the add leaves the list empty, and onPostExecute reports that
			// with a toast.
			return list;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(ArrayList<String> s) {
			super.onPostExecute(s);
			if (s.size() < 1) { // the profile did not load
				Toast.makeText(getApplicationContext(), "Ошибка!", Toast.LENGTH_SHORT).show();
			}

			// Rendering continues even after the error toast, so a failed load shows an empty
			// styled page.
			WebView webView = (WebView) findViewById(R.id.webView1);

			webView.addJavascriptInterface(new MyJavaScriptInterface(),
					"interface");

			WebSettings settings = webView.getSettings();
			settings.setDefaultTextEncodingName("utf-8");
			settings.setUserAgentString("JediClient");
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			settings.setJavaScriptEnabled(true);
			Resources res = getResources();
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			int textColor = prefs.getInt("textColor", res
					.getInteger(R.integer.COLOR_BLACK));
			int backColor = prefs.getInt("backColor", res
					.getInteger(R.integer.COLOR_GRAY));
			int citfon = prefs.getInt("citfon",
					res.getInteger(R.integer.COLOR_fon));
			// Quote-box background as #RRGGBB. The mask drops alpha, so 0x80FFEE00 formats as
			// #FFEE00.
			String stringColor = String
					.format("#%06X", (0xFFFFFF & citfon));

			webView.setBackgroundColor(backColor);
			// The base URL is null, and the page is the inline stylesheet built from the text,
			// background and quote colors plus the joined list, which has zero or one entry.
			webView.loadDataWithBaseURL(
					null,
					"<html><head>"
							+ // < -----------Это все для CSS
							"<meta name=viewport content=initial-scale=1.0, user-scalable=no /> "
							+ "<style>.postimg {max-width: 100%}A .postimg {max-width: 100%}IMG {max-width: 100%}body{color:"
							+ String.format("#%06X",
									(0xFFFFFF & textColor))
							+ ";} "
							+ ".incqbox{ background-color:"
							+ stringColor
							+ "; width: 100%; OVERFLOW: hidden;} "
							+ "DIV.postleft DT {FONT-WEIGHT: bold; font-size: 15}"
							+ "DIV.postmsg H4 {FONT-WEIGHT: bold; font-size: 14}"
							+ "TD.tcl H3 {FONT-WEIGHT: bold; font-size: 1.2em}"
							+ "DIV.forminfo H3 {FONT-WEIGHT: bold; font-size: 14}"
							+ "P.postlink {FONT-WEIGHT: bold; font-size: 14}"
							+ "DIV.linkst LI {FONT-WEIGHT: bold; font-size: 12}"
							+ "DIV.linksb LI {FONT-WEIGHT: bold; font-size: 12}"
							+ "DIV.postlinksb LI {FONT-WEIGHT: bold; font-size: 12}"
							+

							".pun BLOCKQUOTE, DIV.codebox {MARGIN: 5px 15px 15px 15px;PADDING: 8px;}}"
							+ "#viewprofile DT, #viewprofile DD {PADDING: 0 3px;LINE-HEIGHT: 2em;}"
							+ "#viewprofile DT {FLOAT: left;WIDTH: 13em;}"
							+ ".postsignature{width:100%; OVERFLOW: hidden;}"
							+

							// общее .pun
							".pun TABLE, .pun DIV, .pun FORM, .pun P, .pun H1, .pun H2, .pun H3, .pun H4, .pun PRE, .pun BLOCKQUOTE, .pun UL, .pun OL, .pun LI, .pun DL, .pun DT, .pun DD, .pun TH, .pun TD, .pun FIELDSET, .pun IMG "
							+ "{MARGIN: 0px;PADDING: 3px;"
							+ "FONT-WEIGHT: normal" + ";LIST-STYLE: none;}"

							+ "img.poll_bar {border-right: 2px solid #0066B9;background-color: #006FC9;height: 1.2em;margin: 0;}"
							+

							// для тега FIELDSET
							".pun FIELDSET {PADDING: 0px 12px 0px 12px;}"
							+ "</style>"
							+

							"</style><body >"
							+ TextUtils.join("", s)
							+ "</body></html>",
							"text/html", "utf-8", null);

			// The spinner was started in onPreExecute and is completed only if still shown, which
			// covers both menu and pull-down loads.
			if (mPullToRefreshLayout.isRefreshing()) {
				mPullToRefreshLayout.setRefreshComplete();
			}

			can = true;
			// Shows the page title captured in doInBackground, in the header text color.
			getSupportActionBar().setTitle(
					Html.fromHtml("<font color="
							+ String.format("#%06X",
									(0xFFFFFF & textheadColor)) + ">" + title
							+ "</font>"));
		}

	}

	// Object exposed to page scripts as "interface"
	final class MyJavaScriptInterface {
		public void back() {
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		public void fback() {
		}
	}

	// SharedPreferences
	static SharedPreferences mSettings;
	public static final String APP_PREFERENCES = "jediclient";
	public static final String APP_PREFERENCES_NAME = "Nickname";
	public static final String APP_PREFERENCES_PASS = "Pass";
	public static final String APP_PREFERENCES_TRUE = "false";
	public static final String APP_PREFERENCES_HI = "";

	// Pull to refresh
	@Override
	public void onRefreshStarted(View view) {
		// A pull-down starts a fresh task on the same link, just as the Refresh menu item does.
		new load().execute(li);

	}
}
