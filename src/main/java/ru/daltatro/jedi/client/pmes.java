/*
 * Shows one private message in a WebView and lets the user reply to it or delete it. onCreate
 * reads the message link, title, page and cookie map from the launching Intent, then starts load.
 * load fetches the page with those cookies, keeps the message HTML and the two csrf_token form
 * values, and renders the message as a colored table. The reply button starts send, which posts
 * the typed text to the sender that load found. The delete menu item starts del and then closes
 * the screen; both requests rely on the fields load filled, and the can flag blocks delete while
 * load runs.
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
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class pmes extends SherlockActivity {
	public static final String APP_PREFERENCES = "jediclient";
	public static final String APP_PREFERENCES_NAME = "Nickname";
	public static final String APP_PREFERENCES_PASS = "Pass";
	public static final String APP_PREFERENCES_TRUE = "false";
	public static final String APP_PREFERENCES_HI = "";
	/**
	 * Opened in onCreate with APP_PREFERENCES; send reads its form_user value from here.
	 */
	SharedPreferences mSettings;
	String page = "1";
	RelativeLayout back;
	RelativeLayout control;
	RelativeLayout post;
	Parcelable state = null;
	String title = "";
	String to = "1";
	String user = "";
	String userto = "";
	/**
	 * Set false by load's onPreExecute and back to true in its onPostExecute, so a delete chosen
	 * while the page loads is ignored.
	 */
	Boolean can = true;

	/**
	 * Filled by load: csrf_del from the second csrf_token input on the page and csrf_send from the
	 * first; send and del each read one of them.
	 */
	String csrf_del = "";
	String csrf_send = "";

	/**
	 * Starts empty and gets the Intent's "link" extra appended; if the extra is absent, Java
	 * string concatenation makes this "null". send and del cut it from "message_id=" to the end;
	 * if that text is missing, indexOf gives -1, substring throws, and the task's catch shows an
	 * error toast.
	 */
	String li = "";

	/**
	 * load appends to this list and never clears it, so every load adds one more entry.
	 */
	ArrayList<String> list = new ArrayList<String>();
	/**
	 * Static and replaced by the Intent's "map" extra in onCreate; all three tasks send these
	 * cookies as the session.
	 */
	static private Map<String, String> cookies = new HashMap<String, String>();

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		// SRC_IN tinting makes the icon's opaque pixels take the Settings.ico color.
		BitmapDrawable bg2 = (BitmapDrawable) getResources().getDrawable(
				R.drawable.add);
		bg2.setColorFilter(Settings.ico, PorterDuff.Mode.SRC_IN);
		menu.add("Ответить")
				.setIcon(bg2)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The items have no ids; onOptionsItemSelected tells them apart only by title.
		menu.add("Ответить");
		menu.add("Удалить");

		return true;
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Looked up again on each call, since onCreate may not have set the field on every path
		// that reaches here.
		post = (RelativeLayout) findViewById(R.id.qost);
		if (item.getItemId() == android.R.id.home)
			this.finish();
		// Toggles the reply panel; bringToFront makes it draw above the WebView that shares the
		// layout.
		if (item.getTitle() == "Ответить") {
			if (post.getVisibility() != View.VISIBLE) {
				post.bringToFront();
				post.setVisibility(View.VISIBLE);
			} else {

				post.setVisibility(View.INVISIBLE);
			}
		}
		// The base URL passed here gets the message_id part of li appended inside del.
		if (item.getTitle() == "Удалить") {
			if(can)
				new del()
				.execute("http://jediru.net/misc.php?section=pun_pm&pmpage=write&");
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pmessmain);
		Resources res = getResources();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Each color falls back to a resource integer when the user never chose one.
		int headColor = prefs.getInt("headColor", res.getInteger(R.integer.COLOR_BLUE));
		int backColor = prefs.getInt("backColor", res.getInteger(R.integer.COLOR_GRAY));
		int textheadColor = prefs.getInt("textheadColor", res.getInteger(R.integer.COLOR_WHITE));
		int ico = prefs.getInt("ico", res.getInteger(R.integer.COLOR_WHITE));

		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.backg);
		final BitmapDrawable bg2 = (BitmapDrawable) getResources().getDrawable(
				R.drawable.backg);
		// Only bg is tiled for the action bar background; bg2 is only tinted.
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bg.setColorFilter(headColor, PorterDuff.Mode.SRC_IN);
		bg2.setColorFilter(headColor, PorterDuff.Mode.SRC_IN);

		getSupportActionBar().setBackgroundDrawable(bg);
		// The mask 0xFFFFFF drops alpha, so 0xFF3366CC formats as #3366CC. title is still empty
		// here because the Intent is read further down; load sets the real title when it finishes.
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color=" + String.format("#%06X", 0xFFFFFF & textheadColor) + ">" + title
						+ "</font>"));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		BitmapDrawable backbutton = (BitmapDrawable) getResources().getDrawable(
				R.drawable.homeback);
		backbutton.setColorFilter(Settings.ico, PorterDuff.Mode.SRC_IN);
		getSupportActionBar().setLogo(backbutton);

		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		back = (RelativeLayout) findViewById(R.id.relativeLayout1);
		
		post = (RelativeLayout) findViewById(R.id.qost);
		post.setBackgroundColor(backColor);
		back.setBackgroundColor(backColor);
		
		Button btn = (Button) findViewById(R.id.dopost);
		
		btn.setBackgroundColor(Settings.headColor);
		btn.setTextColor(Settings.textheadColor);

		android.view.View.OnClickListener btnok = new android.view.View.OnClickListener() {
			public void onClick(View v) {
				new send().execute(li);
			}
		};
		btn.setOnClickListener(btnok);

		// Extras are read after the button listener is attached, and load starts last, once li and
		// cookies are in place.
		Intent intent = getIntent();
		li = li + intent.getStringExtra("link");
		title = intent.getStringExtra("title");
		page = intent.getStringExtra("page");
		// Unchecked cast; if the extra is absent, cookies becomes null for every task.
		cookies = (HashMap<String, String>) intent
				.getSerializableExtra("map");
		new load().execute(li);

	}

	@Override
	public void onBackPressed() {
		

		// The first back press hides an open reply panel; only a press with the panel hidden
		// closes the screen.
		post = (RelativeLayout) findViewById(R.id.qost);
		if (post.getVisibility() == View.VISIBLE) {
			post.setVisibility(View.GONE);
		} else
			this.finish();
	}

	/*
	 * /////ПАРСИНГ///////////////////////////////////////////////////////
	 */

	private class load extends
			AsyncTask<String, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			// Blocks the delete item until onPostExecute resets the flag.
			can=false;
			super.onPreExecute();
			
			getSupportActionBar()
			.setTitle(
					Html.fromHtml("<font color=" + String.format("#%06X", 0xFFFFFF & Settings.textheadColor) + ">"
							+ "Загрузка" + "</font>"));
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			String url = "";
			if (params.length > 0)
				url = params[0];

			try {
				Connection con = Jsoup.connect(url);
				// The cookies carry the logged-in session; without them the page would not contain
				// the message or the form tokens.
				con.cookies(cookies);
				Document doc = con.get();

				Elements links = doc.select(".main-content");
				// All matching .main-content elements are joined into one HTML string, so each
				// load adds exactly one list entry.
				list.add(links.html());
				// The order of the inputs on the page decides which token lands in which field;
				// with fewer than two inputs, get(1) throws after csrf_send keeps its old value.
				Elements element = doc.select("input[name=csrf_token]");
				csrf_del = element.get(1).attr("value");
				csrf_send = element.get(0).attr("value");
			} catch (Exception e) {
				// a failed load or missing form tokens leave the fields as they were
			}

			return list;
		}

		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);
			if (result.size() < 1) { // the message did not load
				Toast.makeText(getApplicationContext(), "Ошибка!", Toast.LENGTH_SHORT).show();
			}

			final WebView webView = (WebView) findViewById(R.id.webView1);
			WebSettings webSettings = webView.getSettings();
			webSettings.setDefaultTextEncodingName("utf-8");
			webSettings.setUserAgentString("JediClient");
			// Cached content is used before the network when it is available.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			Resources res = getResources();
			int textColor = prefs
					.getInt("textColor", res.getInteger(R.integer.COLOR_BLACK));
			int backColor = prefs
					.getInt("backColor", res.getInteger(R.integer.COLOR_GRAY));
			int citfon = prefs
					.getInt("citfon", res.getInteger(R.integer.COLOR_cit));
			int citfonttext = prefs
					.getInt("cittext", res.getInteger(R.integer.COLOR_BLACK));
			int info = prefs.getInt("info", res.getInteger(R.integer.COLOR_fon));
			int pla = prefs
					.getInt("pla", res.getInteger(R.integer.COLOR_BLUE));
			int mes = prefs.getInt("mes", res.getInteger(R.integer.COLOR_fon));
			String citfoncolor = String.format("#%06X", 0xFFFFFF & citfon);
			String citfontcolor = String.format("#%06X", 0xFFFFFF & citfonttext);
			
			// Each entry is parsed again. .entry-content gives the body and the .pun_pm_msg links
			// give the name; text() drops markup, so the body shows as plain text. Each pass
			// replaces the WebView content, so only the last entry stays visible.
			for (int i = 0; i < result.size(); i++) {
				Document doc = Jsoup.parse("" + result.get(i));
				Elements chass = doc.select(".entry-content");
				Elements user = doc.select(".pun_pm_msg a");
				Log.d("--------------", chass.text() + "______" + user.text());
				// send posts this value as pm_receiver, so a reply has a recipient only after a
				// load has set it.
				userto = user.text();
				webView.setBackgroundColor(backColor);
				String html = "";
				pmes.this.user = user.text();

				// Three rows: a header with the name right-aligned, the name beside the body, and
				// a footer cell whose onclick passes a [quote=name]body[/quote] string to
				// window.interface.cit. Single quotes are removed from the body so they cannot end
				// that JavaScript string literal.
				html += "<table width=100% cellspacing=0 border=0 cellpadding=2>"
						+ "<tbody>"
						+ "<tr>"
						+ "<td bgcolor="
						+ String.format("#%06X", 0xFFFFFF & pla)
						+ " class=postleft style=text-align:left;><font size=1></font></td>"
						+ "<td bgcolor="
						+ String.format("#%06X", 0xFFFFFF & pla)
						+ "  style=text-align:right;>&nbsp;"
						+	userto +"</td>"
						+ "</tr>"
						+ "<tr>"
						+ "<td bgcolor="
						+ String.format("#%06X", 0xFFFFFF & info)
						+ " valign=top width=120px><center><b>"
						+ user.text()
						+ "</b><br></td>"
						+ "<td bgcolor="
						+ String.format("#%06X", 0xFFFFFF & mes)
						+ " valign=top ><p>"
						+ chass.text()
						+ "</p><br><span  style=;><font size=1></font></td></tr>"
						+ "<tr>"
						+ "<td bgcolor="
						+ String.format("#%06X", 0xFFFFFF & info)
						+ "><b></b></td>"
						+ "<td  onclick=\"window.interface.cit('[quote="
						+ user.text()
						+ "]"
						+ chass.text().replace("'", "").replace("\"\"", "")
						+ "[/quote]')\" align=right bgcolor="
						+ String.format("#%06X", 0xFFFFFF & mes)
						+ "> <font size=2><span ><b><a></b></span></font></td></tr></tbody></table><br>";
				// A null base URL means relative links and images in the markup have no site to
				// resolve against.
				webView.loadDataWithBaseURL(
						null,
						"<html><head><meta name=viewport content=initial-scale=1.0, user-scalable=no /> "
								+ "<style>"
								+ ".postimg {max-width: 100%}"
								+ "A .postimg {max-width: 100%}"
								+ "IMG {max-width: 100%}"
								+ "body{color:"
								+ String.format("#%06X", 0xFFFFFF & textColor)
								+ ";}"
								+ " .incqbox{ background-color:"
								+ citfoncolor
								+ "; width: 100%; OVERFLOW: hidden;}"
								+ " DIV.postleft DT {FONT-WEIGHT: bold; font-size: 15}"
								+ "DIV.postmsg H4 {FONT-WEIGHT: bold; font-size: 14}"
								+ "TD.tcl H3 {FONT-WEIGHT: bold; font-size: 1.2em}"
								+ "DIV.forminfo H3 {FONT-WEIGHT: bold; font-size: 14}"
								+ "P.postlink {FONT-WEIGHT: bold; font-size: 14}"
								+ "DIV.linkst LI {FONT-WEIGHT: bold; font-size: 12}"
								+ "DIV.linksb LI {FONT-WEIGHT: bold; font-size: 12}"
								+ "DIV.postlinksb LI {FONT-WEIGHT: bold; font-size: 12}"
								+ ".pun BLOCKQUOTE, DIV.codebox {MARGIN: 5px 15px 15px 15px;PADDING: 8px;}"
								+ ".postsignature{width:100%; OVERFLOW: hidden;}"
								+ ".pun TABLE, .pun DIV, .pun FORM, .pun P, .pun H1, .pun H2, .pun H3,"
								+ " .pun H4, .pun PRE, .pun BLOCKQUOTE, .pun UL, .pun OL, .pun LI, "
								+ ".pun DL, .pun DT, .pun DD, .pun TH, .pun TD, .pun FIELDSET, .pun IMG {MARGIN: 0px;PADDING: 3px;FONT-WEIGHT: normal;LIST-STYLE: none;}"
								+ "img.poll_bar {border-right: 2px solid #0066B9;background-color: #006FC9;height: 1.2em;margin: 0;}"
								+ ".pun FIELDSET {PADDING: 0px 12px 0px 12px;}"
								+ "</style>" + "</style>"
								+ "<body class=pun><br>" + html + "<br><br>"
								+ "</body></html>", "text/html", "utf-8", null);

			}
			// Runs after rendering even when the list is empty, so delete is always unlocked
			// again.
			can=true;
			getSupportActionBar()
			.setTitle(
					Html.fromHtml("<font color=" + String.format("#%06X", 0xFFFFFF & Settings.textheadColor) + ">"
							+ title + "</font>"));
		}
	}

	/*
	 * /////ОТПРАВКА СООБЩЕНИЯ///////////////////////////////////////////////////////
	 */
	private class send extends AsyncTask<String, Void, String> {

		EditText mes;

		@Override
		protected void onPreExecute() {
			// The button stays disabled until onPostExecute, so repeated taps cannot send the same
			// reply twice.
			super.onPreExecute();
			((Button) findViewById(R.id.dopost)).setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "";
			if (params.length > 0)
				url = params[0];

			Connection.Response response;
			try {
				mes = (EditText) findViewById(R.id.posttext);
				// Posts the form fields with the session cookies. Redirects are not followed, so
				// the body checked below is the direct answer to the POST.
				response = Jsoup
						.connect(
								"http://jediru.net/misc.php?action=pun_pm_send")
						.data("form_sent", "1")
						.data("form_user", mSettings.getString("", ""))
						.data("pm_receiver", userto)
						.header("X-CSRF-Token", csrf_del)
						.header(
								"Referer",
								"http://jediru.net/misc.php?section=pun_pm&pmpage=write&"
										+ li.substring(
												li.indexOf("message_id="),
												li.length()))
						.data("csrf_token", csrf_del)
						.cookie("Daos_mutex", "stat").data("pm_subject", "RE:"+ title)
						.data("send_action", "").data("pm_send", "Отправить")
						.followRedirects(false)
						.data("req_message", mes.getText().toString())
						.cookies(cookies).timeout(50000)
						.method(Connection.Method.POST).execute();
				// Success is judged only by the confirmation phrase appearing in the response
				// body; any other page counts as a send error.
				if (response.body()
						.contains("сообщение отправлено"))
					url = "Успешно отправлено";
				else
					url = "Ошибка отправления!";

			} catch (Exception e) {
				e.printStackTrace();
				// The caught exception's text becomes the toast, so network failures and a missing
				// message_id in li end up here alike.
				url = "Ошибка!";
			}

			return url;
		}

		/**
		 * Hides the reply panel and re-enables the button whatever the result; the typed text
		 * stays in the field.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT)
					.show();
			post = (RelativeLayout) findViewById(R.id.qost);
			post.setVisibility(View.GONE);
			((Button) findViewById(R.id.dopost)).setEnabled(true);
		}
	}

	/*
	 * /////УДАЛЕНИЕ СООБЩЕНИЯ///////////////////////////////////////////////////////
	 */
	private class del extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			String url = "";
			if (params.length > 0)
				url = params[0];
			String respons = "";
			Document res;
			if (li.contains("box=1")) {

			}
			try {
				// The URL is the base passed in plus the tail of li from "message_id="; for li
				// ending "?message_id=42&box=1", "message_id=42&box=1" is appended.
				res = Jsoup
						.connect(
								url
										+ li.substring(
												li.indexOf("message_id="),
												li.length())).data(
										"pm_delete_inbox",
										"Удалить сообщение")
						.header("X-CSRF-Token", csrf_send).referrer(li)
						.data("csrf_token", csrf_send).cookies(cookies)
						.cookie("Daos_mutex", "stat").timeout(50000)
						.method(Connection.Method.POST).post();
				// Success is judged only by the confirmation phrase appearing in the returned
				// page.
				if (res.toString().contains("Сообщение удалено"))
					respons = "Успешно удалено";
				else
					respons = "Ошибка удаления!";

				System.out.println(res);
			} catch (Exception e) {
				e.printStackTrace();

				respons = "Ошибка соединения.";
			}

			return respons;
		}

		/**
		 * Closes the screen after any result, so a failed delete is reported only by the toast.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT)
					.show();
			pmes.this.finish();
		}
	}
}
