/*
 * Shows one forum topic as a themed page inside a WebView. The load task fetches a topic page with
 * Jsoup, using the cookie map passed in the launching Intent, and collects each post's HTML; its
 * onPostExecute rebuilds the posts as HTML tables and loads them into the WebView. A JavaScript
 * bridge registered as "interface" lets taps in that page call back into Java to change page, open
 * a profile, quote a post into the reply box or cast a poll vote, and each call posts to the UI
 * handler. The fields page, to, li, message, vote and can carry state between loads and the
 * bridge, and can stays false while a load runs so navigation taps are ignored until a page is
 * shown. The send and voteaction tasks post to the forum and then reload the current page.
 */
package ru.daltatro.jedi.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class forum extends SherlockActivity implements OnRefreshListener {
	public static final String APP_PREFERENCES = "jediclient";
	public static final String APP_PREFERENCES_NAME = "Nickname";
	public static final String APP_PREFERENCES_PASS = "Pass";
	public static final String APP_PREFERENCES_TRUE = "false";
	public static final String APP_PREFERENCES_HI = "";
	/**
	 * Assigned in onCreate and read later by the logout menu item and by send, so onCreate must
	 * have run before either of them.
	 */
	static SharedPreferences mSettings;

	/**
	 * Replaced in onCreate by the map from the Intent extra "map". It is sent with every request
	 * and passed on to the Profile and privat screens.
	 */
	private static Map<String, String> cookies = new HashMap<String, String>();
	RelativeLayout head;
	RelativeLayout back;
	RelativeLayout post;
	RelativeLayout control;
	RelativeLayout fna;
	/**
	 * Current page, counted from 1. It is limited to 1..to after each load and saved under "p"
	 * when the activity state is saved.
	 */
	int page = 1;
	/**
	 * Used only to give the message cell its width attribute, as x - 120.
	 */
	int x = 0;
	Parcelable state = null;
	String title = "";
	/**
	 * Last page number, kept as a string and parsed wherever it is compared. It stays "1" for a
	 * topic that has a single page.
	 */
	String to = "1";
	/**
	 * Set false by load.onPreExecute and true at the end of load.onPostExecute. The bridge's
	 * paging methods do nothing while it is false.
	 */
	Boolean can = false;
	/**
	 * Topic URL from the Intent. Page URLs are built as li + "&p=" + page, and send takes the text
	 * after its first "=" as the topic id.
	 */
	String li = "";
	/**
	 * HTML of the #visit-pun_pm element from the last successful load. If it contains "strong",
	 * the menu draws a badge icon.
	 */
	String message = "";
	/**
	 * Value of the poll_id input on the last page. When it is empty, no vote link is rendered.
	 */
	String vote = "";
	public int headColor = 0;
	public int backColor = 0;
	public int textheadColor = 0;
	public int textColor = 0;
	public String nick = "";
	public String pass = "";
	public static final int OK = 1;
	/**
	 * Created while the activity is built on the main thread. Bridge methods run on a WebView
	 * thread, so they post their view work and new loads here.
	 */
	private Handler handler = new Handler();
	/**
	 * Returned by votetask. The load task builds its own local list instead.
	 */
	ArrayList<String> list = new ArrayList<String>();

	private PullToRefreshLayout mPullToRefreshLayout;

	/**
	 * Reduces scraped HTML to Jsoup's relaxed whitelist plus a class attribute on every tag, and
	 * resolves relative links against the base URI. All forum markup that reaches the WebView as
	 * HTML passes through here.
	 */
	private static String cleanPost(String html) {
		return Jsoup.clean(html, "http://jediru.net/",
				Whitelist.relaxed().addAttributes(":all", "class"));
	}

	/**
	 * Escapes a value for a single-quoted JavaScript string that sits inside an HTML onclick
	 * attribute. Backslashes are doubled first so the later escapes are not doubled again; the
	 * result is then HTML-encoded for the attribute. For example, a value of it's becomes it\'s,
	 * then it\&#39;s, which the browser decodes back to it\'s.
	 */
	private static String jsString(String value) {
		return TextUtils.htmlEncode(value.replace("\\", "\\\\")
				.replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n"));
	}

	/**
	 * Uses the system display density and truncates the result. At density 2.0, 16dp gives 32px;
	 * at 1.5, 13dp gives 19.5, truncated to 19.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem()
				.getDisplayMetrics();
		int px = (int) (dp * displayMetrics.density);
		return px;
	}

	/**
	 * Item titles here are the strings that onOptionsItemSelected matches on. "Ответить" is added
	 * twice, once as an action icon and once as a plain item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		BitmapDrawable bg2 = (BitmapDrawable) this.getResources().getDrawable(
				R.drawable.add);
		bg2.setColorFilter(Settings.ico, PorterDuff.Mode.SRC_IN);

		menu.add("Ответить").setIcon(bg2)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		try {
			if (message.replace("Личные сообщения", "").replace("[", "")
					.replace("]", "").replace(" ", "").length() > 0) {

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Draws a 32dp badge instead of the stock icon: a circle of radius 13dp centred at 16dp,
		// with " !" in 15dp text. At density 2 this is a 64×64 px bitmap with a circle of radius
		// 26 at (32,32).
		if(message.contains("strong")){
			int x = dpToPx(16), y = dpToPx(16), r = dpToPx(13);
			// создаем баос для записи в него битмапа

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// создаем бумагу

			Paint mPaint = new Paint();

			mPaint.setColor(Settings.message_fon);
			mPaint.setAntiAlias(true);

			Paint mPaint2 = new Paint();

			mPaint2.setColor(Settings.message_text);
			mPaint2.setAntiAlias(true);

			// создаем битмап
			Bitmap bitmap = Bitmap.createBitmap(dpToPx(32), dpToPx(32),
					Bitmap.Config.ARGB_8888);

			// создаем канвас
			Canvas mCanvas = new Canvas(bitmap);

			// рисуем круг
			mCanvas.drawCircle(x, y, r, mPaint);
			mPaint2.setTextSize(dpToPx(15));

			// рисуем текст
			mCanvas.drawText(" !", dpToPx(11), dpToPx(20), mPaint2);

			// сохраняем битмап в баос
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

			menu.add("Личные сообщения").setIcon(drawable)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}else{
			// Stock private-messages icon, tinted with Settings.ico.
			BitmapDrawable bg = (BitmapDrawable) this.getResources().getDrawable(
					R.drawable.priv);
			bg.setColorFilter(Settings.ico, PorterDuff.Mode.SRC_IN);
			menu.add("Личные сообщения").setIcon(bg)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}


		menu.add("Ответить");
		menu.add("Обновить");
		menu.add("Настройки");
		menu.add("Избранное");
		menu.add("Выход");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The reply box is looked up again on every call rather than taken from the field.
		post = (RelativeLayout) findViewById(R.id.qost);


		if (item.getItemId() == android.R.id.home) {

			finish();
		}

		if (item.getTitle() == "Ответить") {
			// Toggles the reply box. onCreate starts it as GONE, so the first tap shows it and the
			// next tap hides it as INVISIBLE.
			if (post.getVisibility() != View.VISIBLE) {
				post.bringToFront();
				post.setVisibility(View.VISIBLE);

			} else {
				post.setVisibility(View.INVISIBLE);

			}

		}

		// Logout: clears the stored name and password and sets the flag entry. commit writes the
		// changes synchronously before this screen finishes and JediClientActivity starts.
		if (item.getTitle() == "Выход") {
			// FINISH
			SharedPreferences.Editor editor = mSettings.edit();

			editor.putString(APP_PREFERENCES_NAME, "");
			editor.putString(APP_PREFERENCES_PASS, "");
			editor.putString(APP_PREFERENCES_TRUE, "true");
			editor.putString(APP_PREFERENCES_HI, "");

			editor.commit();
			finish();
			Intent intent = new Intent(getApplicationContext(),
					JediClientActivity.class);
			startActivity(intent);
			// END FINISH

		}
		if (item.getTitle() == "Избранное") {
			Intent intent = new Intent(this.getApplicationContext(),
					mainoko.class);
			startActivity(intent);

		}
		if (item.getTitle() == "Обновить") {
			// Reloads the current page without changing page.
			new load().execute(li + "&p=" + page);

		}
        if (item.getTitle() == "Личные сообщения") {
            Intent intent = new Intent(this.getApplicationContext(),
                    privat.class);
            intent.putExtra("link", "message_list.php");
            intent.putExtra("title", "Личные сообщения");
            intent.putExtra("map", (HashMap<String, String>) cookies);

            // Every cookie value is written under the same extra key, so the extra ends up holding
            // the value of the last entry in the map's iteration order.
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                intent.putExtra("punbb_coockie", entry.getValue());

            }
            startActivity(intent);

        }
		if (item.getTitle() == "Настройки") {
			Intent i = new Intent(this, Prefs.class);
			startActivity(i);
		}

		return super.onOptionsItemSelected(item);

	}


    /**
     * Order matters here: mPullToRefreshLayout must be assigned before the first load.execute,
     * because load.onPreExecute runs synchronously inside execute and calls setRefreshing on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forummain);

        Resources res = getResources();
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);


        int ico = prefs.getInt("ico", res.getInteger(R.integer.COLOR_WHITE));
        head = (RelativeLayout) findViewById(R.id.relativeLayout2);

        headColor = prefs.getInt("headColor", res.getInteger(R.integer.COLOR_BLUE));
        // This local shadows the backColor field, so the field is not set here.
        int backColor = prefs.getInt("backColor", res.getInteger(R.integer.COLOR_GRAY));
        textheadColor = prefs.getInt("textheadColor", res.getInteger(R.integer.COLOR_WHITE));

        back = (RelativeLayout) findViewById(R.id.relativeLayout1);
        post = (RelativeLayout) findViewById(R.id.qost);
        post.setVisibility(View.GONE);
        post.setBackgroundColor(backColor);
        head.setBackgroundColor(headColor);
        back.setBackgroundColor(backColor);

        BitmapDrawable bg = (BitmapDrawable) this.getResources().getDrawable(
                R.drawable.backg);
        BitmapDrawable bg2 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.backg);

        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bg.setColorFilter(headColor, PorterDuff.Mode.SRC_IN);
        bg2.setColorFilter(headColor, PorterDuff.Mode.SRC_IN);

        getSupportActionBar().setBackgroundDrawable(bg);
        // Starts with an empty coloured title; load.onPreExecute replaces it with "Загрузка" and
        // onPostExecute with the topic title.
        getSupportActionBar().setTitle(
                Html.fromHtml("<font color="
                        + String.format("#%06X", (0xFFFFFF & textheadColor))
                        + "></font>"));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        BitmapDrawable backbutton = (BitmapDrawable) this.getResources()
                .getDrawable(R.drawable.homeback);
        backbutton.setColorFilter(Settings.ico, PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setLogo(backbutton);

        WebView webView = (WebView) findViewById(R.id.webView1);
        webView.setBackgroundColor(backColor);

        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        ActionBarPullToRefresh.from(this).allChildrenArePullable()
                .listener(this).setup(mPullToRefreshLayout);


        Intent intent = getIntent();

        // li starts as "", so it becomes the extra's value; a missing extra is concatenated as the
        // text "null".
        li += (intent.getStringExtra("link"));
        title = (intent.getStringExtra("title"));
        // page comes from the extra "p" and defaults to 1. The first load below still fetches li
        // without "&p=", leaving the server to choose the page.
        page = (intent.getIntExtra("p", 1));

        // The incoming map replaces the static cookie map for every later request from this
        // screen.
        cookies = (HashMap<String, String>) intent
                .getSerializableExtra("map");
        if (savedInstanceState != null) {

            WebView webView1 = ((WebView) findViewById(R.id.webView1));

            webView1.restoreState(savedInstanceState);
            // the page is loaded again, so that its controls reach this screen
            page = savedInstanceState.getInt("p", page);
            new load().execute(li + "&p=" + page);

        } else {
            new load().execute(li);
        }



        TextView tcount = (TextView) findViewById(R.id.tmes);
        tcount.setTextColor(textheadColor);

        ImageView pass = (ImageView) findViewById(R.id.refresh);
        pass.setColorFilter(ico, PorterDuff.Mode.SRC_IN);
        // The refresh icon starts hidden; load.onPreExecute also hides it each time.
        pass.setVisibility(View.INVISIBLE);


        pass.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                new load().execute(li + "&p=" + page);

            }
        });
        ImageView prev = (ImageView) findViewById(R.id.prev);
        prev.setColorFilter(ico, PorterDuff.Mode.SRC_IN);

        // The back arrow simply leaves the topic.
        prev.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                finish();

            }
        });

        ImageView add = (ImageView) findViewById(R.id.postform);
        add.setColorFilter(ico, PorterDuff.Mode.SRC_IN);

        // Unlike the menu item, this always shows the reply box and never hides it.
        add.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                post = (RelativeLayout) findViewById(R.id.qost);

                post.bringToFront();
                post.setVisibility(View.VISIBLE);

            }
        });

        Button postbutton = (Button) findViewById(R.id.dopost);
        postbutton.setBackgroundColor(Settings.headColor);
        postbutton.setTextColor(Settings.textheadColor);
        postbutton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                new send().execute();

            }
        });

    }

	/**
	 * onCreate reads back both values: it restores the WebView and reloads the page stored under
	 * "p".
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("p", page);

		WebView webView1 = ((WebView) findViewById(R.id.webView1));

		webView1.saveState(outState);
	}

	/**
	 * The first back press closes an open reply box; only when the box is not visible does back
	 * leave the screen.
	 */
	@Override
	public void onBackPressed() {
		post = (RelativeLayout) findViewById(R.id.qost);
		if (post.getVisibility() == View.VISIBLE) {
			post.setVisibility(View.GONE);
		} else {
			finish();
		}

	}

	/**
	 * Returns a recoloured drawable as a Base64 PNG, ready for a data: URI. LightingColorFilter
	 * computes each channel as channel × (corner pixel's channel)/255 + color, clamped, and keeps
	 * the pixel's alpha. So if the corner pixel's RGB is 0, every pixel takes the RGB of color
	 * while keeping its shape. It returns "" when the drawable is null.
	 */
	public String getimage64(int imgname, int color) {

		String itog = "";
		Drawable key = getResources().getDrawable(imgname);
		if (key != null) {

			BitmapDrawable bitDw = ((BitmapDrawable) key);

			Bitmap bitmap = bitDw.getBitmap();
			// A mutable copy is needed for a Canvas to draw into it.
			Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			// Paint
			Paint pnt = new Paint();
			// Canvas
			Canvas myCanvas = new Canvas(mutableBitmap);

			// Pixel Color
			int myColor = mutableBitmap.getPixel(0, 0);

			ColorFilter filter = new LightingColorFilter(myColor, color);
			pnt.setColorFilter(filter);

			// draw bitmap first. The use the colour to overlay
			myCanvas.drawBitmap(mutableBitmap, (float) 0.0, (float) 0.0, pnt);
			ByteArrayOutputStream st = new ByteArrayOutputStream();

			mutableBitmap.compress(CompressFormat.PNG, 100, st);

			itog = Base64.encodeToString(st.toByteArray(), Base64.DEFAULT);

		}

		return itog;

	}

	/**
	 * A pull-down gesture reloads the current page.
	 */
	@Override
	public void onRefreshStarted(View view) {
		new load().execute(li + "&p=" + page);
	}



	/**
	 * Takes a page URL and returns the inner HTML of each post on that page, in page order;
	 * onPostExecute turns them into the WebView page.
	 */
	private class load extends AsyncTask<String, Void, ArrayList<String>> {




		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks bridge paging until this load has rendered, so taps cannot start loads from a
			// stale page.
			can = false;


			ImageView refresh = ((ImageView) findViewById(R.id.refresh));
			refresh.setVisibility(View.INVISIBLE);

			mPullToRefreshLayout.setRefreshing(true);

			getSupportActionBar().setTitle(
					Html.fromHtml("<font color="
							+ String.format("#%06X", (0xFFFFFF & textheadColor))
							+ ">Загрузка</font>"));


		}

		@Override
		protected ArrayList<String> doInBackground(String... param) {

			String url = "";

			if (param.length > 0) {
				url = param[0];

			}
			// each load gets its own posts: loads can overlap (a pull-down and "Обновить")
			ArrayList<String> list = new ArrayList<String>();
			Log.d("urllll", url);

			try {



				// Uses a 50 s timeout and the session cookies. Any exception here is swallowed and
				// leaves list empty, so onPostExecute shows the error toast, while message and
				// vote keep their values from the previous load.
				Document doc = Jsoup.connect(url).timeout(50000).cookies(cookies)
						.get();

				Elements me = doc.select("#visit-pun_pm");

				// message and vote are written on the background thread and read on the UI thread
				// in onPostExecute.
				message = me.html();
				vote = doc.select("input[name=poll_id]").val();








				Elements links = doc.select(".post");
				for (Element link : links) {
					String linkText = link.html();

					list.add(linkText);
				}
				try {


					// Finds the last page by parsing the pager, removing the "Далее" and
					// "Ответить" links and taking the text of the last link left. For example,
					// links "1 2 3 Далее" give "3". This runs only while to is "1", so the count
					// is read once; a failure resets to to "1", which lets a later load read it
					// again.
					Elements total = doc
							.select("#brd-pagepost-top");

					Document pre = Jsoup.parse(total.html());
					pre.select("a:contains(Далее)").remove();
					pre.select("a:contains(Ответить)").remove();
					if (Integer.parseInt(to) == 1) {
						to = pre.select("a").last().text();
					}


				} catch (Exception e2) {
					to = "1";


				}



			} catch (Exception e) {


			}



			return list;

		}

		/**
		 * Runs even when result is empty: the toast is shown and an empty page with the pager is
		 * still rendered.
		 */
		@Override
		protected void onPostExecute(
				final ArrayList<String> result) {
			super.onPostExecute(result);
			if (result.size() < 1) { // the page did not load
				Toast.makeText(getApplicationContext(), "Ошибка!", Toast.LENGTH_SHORT).show();
			}
			WebView webView = (WebView) findViewById(R.id.webView1);
			WebSettings webSettings = webView.getSettings();

			webSettings.setDefaultTextEncodingName("utf-8");
			webSettings.setUserAgentString("JediClient");
			// Serves from the WebView cache when it can. JavaScript must be on because every
			// control in the page calls the bridge.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webSettings
					.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

			webSettings.setJavaScriptEnabled(true);

			// Bridge exposed to the page. Each method posts to handler, so view changes and new
			// loads run on the UI thread.
			final class MyJavaScriptInterface {

				/**
				 * what is the href of the post's byline link. It is passed as "link" to the
				 * Profile screen, together with the cookies.
				 */
				@JavascriptInterface
				public void profile(final String what) {

					handler.post(new Runnable() {
						public void run() {
							Intent intent = new Intent(
									getApplicationContext(), Profile.class);
							intent.putExtra("link", what);
							intent.putExtra("title", "Профиль");

							intent.putExtra("map", (HashMap<String, String>) cookies);

							for (Map.Entry<String, String> entry : cookies
									.entrySet()) {
								intent.putExtra("punbb_coockie", entry.getValue());

							}
							startActivity(intent);
						}
					});
				}

				/**
				 * Goes back one page only when can is true and page is above 1; on page 1 it does
				 * nothing.
				 */
				@JavascriptInterface
				public void back() {

					handler.post(new Runnable() {
						public void run() {
							if (can) {
								if (page > 1) {
									page--;
									if (page < 1) {
										page = 1;
									}
									new load().execute(li + "&p="
											+ page);
								} else {
								}
							}

						}

					});

				}

				/**
				 * Jumps to page 1 when can is true.
				 */
				@JavascriptInterface
				public void fback() {

					handler.post(new Runnable() {
						public void run() {
							if (can) {
								page = 1;

								new load().execute(li + "&p=" + page);
							}

						}

					});

				}

				/**
				 * Goes forward one page only while page is below to. For example, with to "5" a
				 * tap on page 5 does nothing.
				 */
				@JavascriptInterface
				public void next() {

					handler.post(new Runnable() {
						public void run() {
							if (can) {
								if (page < Integer.parseInt(to)) {

									page++;
									if (page > Integer.parseInt(to)) {
										page = Integer.parseInt(to);
									}
									new load().execute(li + "&p="
											+ page);
								} else {

								}
							}

						}

					});

				}

				/**
				 * id is the poll_id rendered into the vote link; voteaction submits the vote.
				 */
				@JavascriptInterface
				public void dovote(final String id) {

					handler.post(new Runnable() {
						public void run() {

							new voteaction().execute(id);
						}

					});

				}

				/**
				 * Jumps to the last page, taken from to.
				 */
				@JavascriptInterface
				public void fnext() {

					handler.post(new Runnable() {
						public void run() {
							if (can) {
								page = Integer.parseInt(to);

								new load().execute(li + "&p=" + page);
							}

						}

					});

				}

				/**
				 * Opens pickdialog with the page count and the current page; OnReadyListener
				 * receives the page that was picked. Unlike the other paging methods, it does not
				 * check can.
				 */
				@JavascriptInterface
				public void navi() {
					handler.post(new Runnable() {
						public void run() {
							final pickdialog myDialog = new pickdialog(forum.this,
									Integer.parseInt(to), page,
									new OnReadyListener());
							myDialog.show();
						}
					});
				}

				/**
				 * Replaces any text already in the reply box with the quote, then shows the box
				 * above the other views.
				 */
				@JavascriptInterface
				public void cit(final String what) {
					handler.post(new Runnable() {
						public void run() {
							post = (RelativeLayout) findViewById(R.id.qost);
							EditText posttext = (EditText) findViewById(R.id.posttext);
							posttext.setText(what);
							post.bringToFront();
							post.setVisibility(View.VISIBLE);

						}
					});

				}
			}

			// The page's scripts call this object as window.interface.
			webView.addJavascriptInterface(new MyJavaScriptInterface(),
					"interface");

			// Keeps the displayed page within 1..to. For example, with to "3" and page 7 from the
			// Intent, page becomes 3.
			if (page < 1) {
				page = 1;
			}
			if (page > Integer.parseInt(to)) {
				page = Integer.parseInt(to);

			}

			Resources res = getResources();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			// The display options are read on every render, so changes made in Prefs apply from
			// the next load.
			boolean avatarON = prefs.getBoolean("avatar", true);

			boolean repa = prefs.getBoolean("repa", true);

			boolean podpis = prefs.getBoolean("podpis", false);

			boolean image = prefs.getBoolean("image", true);

			// These locals shadow the fields of the same names; the poll bar CSS uses
			// Settings.headColor instead.
			int headColor = prefs.getInt("headColor", res.getInteger(R.integer.COLOR_BLUE));

			int textColor = prefs.getInt("textColor", res.getInteger(R.integer.COLOR_BLACK));

			int backColor = prefs.getInt("backColor", res.getInteger(R.integer.COLOR_GRAY));

			int citfon = prefs.getInt("citfon", res.getInteger(R.integer.COLOR_cit));

			int citfonttext = prefs.getInt("cittext", res.getInteger(R.integer.COLOR_BLACK));

			int info = prefs.getInt("info", res.getInteger(R.integer.COLOR_fon));

			int pla = prefs.getInt("pla", res.getInteger(R.integer.COLOR_BLUE));

			int mes = prefs.getInt("mes", res.getInteger(R.integer.COLOR_fon));

			int tpla = prefs.getInt("tpla", res.getInteger(R.integer.COLOR_WHITE));

			// Masking drops the alpha byte to get #RRGGBB. For example, 0xFF3366CC becomes
			// "#3366CC".
			String citfoncolor = String.format("#%06X", (0xFFFFFF & citfon));
			String citfontextcolor = String.format("#%06X", (0xFFFFFF & citfonttext));


			int navi = prefs.getInt("navi", res.getInteger(R.integer.COLOR_BLUE));

			webView.setBackgroundColor(backColor);
			String html = "";

			for (int i = 0; i < result.size(); i++) {

				// Each post is parsed into its own document, so the selectors below only match
				// inside that post.
				final Document doc = Jsoup
						.parse("" + result.get(i));

				// podp and podps hold the same nodes. remove() detaches them from doc, but podp
				// still reads their HTML, while later selections such as .entry-content can no
				// longer include the signature.
				Elements podp = doc.select(".sig-content");
				Elements podps = doc.select(".sig-content");
				podps.remove();
				Elements title = doc.select(".entry-content");
				Elements avatar = doc.select(".useravatar img");
				Elements name = doc.select(".post-byline");
				String profile = "" + doc.select(".post-byline a").attr("href");
				// Reputation comes from dd elements that contain a link; its labels are stripped
				// in _rep below.
				Elements rep = doc.select("dd:has(a)");
				Elements data = doc.select(".permalink");
				Elements postnum = doc.select(".post-num");
				Elements status = doc.select(".usertitle");

				Elements nam = doc.select(".post-entry");


				// Profile fields are found by their label text in the post.
				Elements mec = doc.select("span:contains(Сообщений)");
				Elements city = doc.select("span:contains(откуда)");
				Elements sex = doc.select("span:contains(пол)");
				Elements age = doc.select("span:contains(Возраст)");
				Elements online = doc.select(".userstatus");

				Elements plap = doc.select(".rep_plus_minus");

				Log.d("---------!!!!!!!------", nam.html());
				// The avatar is shown only if its src contains "." and the avatar preference is
				// on.
				String _img = (avatar.attr("src").contains(".") && (avatarON == true)) ? "<img src=\"" + TextUtils.htmlEncode(avatar.attr("src")) + "\">": "";
				String _city = (!city.text().equals("")) ? "<br><span align=left>" + TextUtils.htmlEncode(city.text()) + "</span>": "";
				String _sex = (!sex.text().equals("")) ? "<br><span align=left>" + TextUtils.htmlEncode(sex.text()) + "</span>": "";
				// the age is cut before its bracketed part
				String _age = (age.text().indexOf("[") > 0) ? "<br><span align=left>"
						+ TextUtils.htmlEncode(age.text().substring(0,
						age.text().indexOf("[") - 1)) + "</span>": "";
				String _rep = (!rep.text().equals("") && repa) ? "<br><span align=left>"
						+ TextUtils.htmlEncode(rep.text()
						.replace("–", "")
						.replace("+", "")
						.replace("E-mail", "")
						.replace("Email", "")
						.replace("Приват", "")
						.replace("Вебсайт", ""))
						+ "</span>"
						: "";
				// The signature is shown only when the podpis preference is on (default false) and
				// the signature is not empty.
				String _podp = (!podp.html().equals("") && podpis) ? cleanPost(podp.html())
						: "";

				// relative links such as img/smilies/ are resolved against the forum address
				String _text = (image) ? cleanPost(title
						.html())
						.replace("<blockquote> ",
								"<font color=" + citfontextcolor + ">")
						.replace("</blockquote>", "</font><blockquote>") : cleanPost(title
						.html())
						.replaceAll("<.*?src=\"(.*?)\".*?>", "[img]")
						.replace("<blockquote> ",
								"<font color=" + citfontextcolor + ">")
						.replace("</blockquote>", "</font><blockquote>");

				// Each post becomes one table: a header row with date and post number, a row with
				// the author column (tapping it opens the profile) and the message, then a footer
				// row. Scraped text is HTML-encoded, markup goes through cleanPost, and values
				// placed in onclick go through jsString.
				html += "  <script type='text/javascript'> "
						+ "   function citata(toast) { "
						+ "       interface.cit(toast); " + "   }"
						+ "</script><table width=100% cellspacing=0 border=0 cellpadding=2>"
						+ "<tbody>"
						+ "<tr>"
						+ "<td   bgcolor="
						+ String.format("#%06X", (0xFFFFFF & pla))
						+ " class=postleft style=text-align:left;>"
						+ "<font size=1 color="
						+ String.format("#%06X", (0xFFFFFF & tpla)) + ">"
						+ TextUtils.htmlEncode(data.text()) + "</font>" + "</td>"
						+ "<td  bgcolor="
						+ String.format("#%06X", (0xFFFFFF & pla))
						+ " "
						+ " style=text-align:right;>&nbsp;"
						+ "<font color="
						+ String.format("#%06X", (0xFFFFFF & tpla))
						+ ">" + cleanPost(postnum.outerHtml()) + "</td>"
						+ "</tr>"
						+ "<tr>"
						+ "<td onclick=\"window.interface.profile('"
						+ jsString(profile)
						+ "')\" bgcolor="
						+ String.format("#%06X", (0xFFFFFF & info))
						+ " valign=top width=120px>" + "<center><b>"
						+ TextUtils.htmlEncode(name.text().replace("Ответ от", "")) + "</b><br><font size=2>"
						+ TextUtils.htmlEncode(status.text()) + "</font>"
						+ "</center>"
						+ "<br /><center>"
						+ _img
						+ "</center>"
						+ "<br>"
						+ "<font size=2>"
						+ _city
						+ _sex
						+ _age
						+ "<br>" + TextUtils.htmlEncode(mec.text()) + _rep + "</font>"
						+ "</td>"
						+ "<td bgcolor="
						+ String.format("#%06X", (0xFFFFFF & mes))
						+ " valign=top width="
						+ (x - 120)
						+ "><p>"
						+ _text
						+ "</p><br>"
						+ "<span  style=;>" + "<font size=1>"
						+ _podp
						+ "</font>"
						+ "</td>"
						+ "</tr>";


				// The footer holds the online status and a "Цитировать" cell. Tapping that cell
				// passes [quote=author]text[/quote], with quote marks stripped from the text,
				// through citata to interface.cit.
				html += "<tr>"
						+ "<td bgcolor="
						+ String.format("#%06X", (0xFFFFFF & info))
						+ "><b>"
						+ TextUtils.htmlEncode(online.text())
						+ "</b>"
						+ "</td>"
						+ "<td  onclick=\"citata('"
						+ jsString("[quote="
						+ name.text().replace("Ответ от ", "")
						+ "]"
						+ title.text().replace("'", "").replace("\"", "")
						+ "[/quote]")
						+ "')\" align=right bgcolor="
						+ String.format("#%06X", (0xFFFFFF & mes))
						+ "> "
						+ "<font size=2><span ><b><a>Цитировать</b></span>"
						+ "</font>"

						+ "</td>"
						+ "</tr>" + "</tbody>" + "</table>" + "<br>";

			}

			// The final document has the CSS built from the chosen colours, an optional empty-vote
			// link, the posts, a "1 / page / to" indicator, and five navigation icons tinted with
			// navi, each calling one bridge method.
			webView.loadDataWithBaseURL(
					null,
					"<html><head>"
							+ "<meta name=viewport content=initial-scale=1.0, user-scalable=no /> "
							+

							"<style>.postimg {max-width: 100%}"
							+ "A .postimg {max-width: 100%}"
							+ "IMG {max-width: 100%}"
							+

							("body{" + "color:" + String.format("#%06X", (0xFFFFFF & textColor)) + ";" + "}")
							+ (" .quotebox{ background-color:" + citfoncolor
							+ "; width: 100%; OVERFLOW: hidden;}")
							+ (" DIV.postleft DT {FONT-WEIGHT: bold; font-size: 15}")
							+ ("DIV.postmsg H4 {FONT-WEIGHT: bold; font-size: 14}")
							+ ("TD.tcl H3 {FONT-WEIGHT: bold; font-size: 1.2em}")
							+ ("DIV.forminfo H3 {FONT-WEIGHT: bold; font-size: 14}")

							+ ("P.postlink {FONT-WEIGHT: bold; font-size: 14}")

							+ ("DIV.linkst LI {FONT-WEIGHT: bold; font-size: 12}")
							+ ("DIV.linksb LI {FONT-WEIGHT: bold; font-size: 12}")
							+ ("DIV.postlinksb LI {FONT-WEIGHT: bold; font-size: 12}")
							+ (".pun BLOCKQUOTE, DIV.codebox {MARGIN: 5px 15px 15px 15px;PADDING: 8px;}")

							+ (".postsignature{width:100%; OVERFLOW: hidden;}")
							+ (".pun TABLE, .pun DIV, .pun FORM, .pun P, .pun H1, .pun H2, .pun H3, .pun H4, .pun PRE, .pun BLOCKQUOTE, .pun UL, .pun OL, .pun LI, .pun DL, .pun DT, .pun DD, .pun TH, .pun TD, .pun FIELDSET, .pun IMG {MARGIN: 0px;PADDING: 3px;FONT-WEIGHT: normal;LIST-STYLE: none;}")
							+ ("img.poll_bar {border-right: 2px solid " + String.format("#%06X", (0xFFFFFF &Settings.headColor)) + "!important;background-color: " + String.format("#%06X", (0xFFFFFF &Settings.headColor)) + "!important;height: 1.2em;margin: 0;}")
							+ (".pun FIELDSET {PADDING: 0px 12px 0px 12px;}")

							+ "</style></style><body class=pun>"
							+ (vote.equals("") ? "" : "<a onclick=\"window.interface.dovote('" + jsString(vote) + "')\">Пустой голос</a><br>") + html
							+ "<br><br><table width=98%><td align=left width=10%>1</td><td style=text-align:center;><font size=5><b>" + (page) + "<b>"
							+ "</font></td><td align=right width=10%>" + to +
							"</td>"
							+ "</table>"
							+ "<br>"
							+
                            "<table width=97% height=50px><td align=left>"
                            + "<img width=40px align=left onclick=window.interface.fback() src='data:image/png;base64,"+getimage64(R.drawable.fback,navi) +"'/>"+ "</td>" +
                            "<td align=left><img width=40px   onclick=window.interface.back() src='data:image/png;base64,"+getimage64(R.drawable.back,navi) +"'/>"+ "</td>" +
                            "<td align=center><img width=40px  onclick=window.interface.navi() src='data:image/png;base64,"+getimage64(R.drawable.dialog,navi) +"'/>"+ "</td>" +
                            "<td align=right><img width=40px align=right onclick=window.interface.next() src='data:image/png;base64,"+getimage64(R.drawable.next,navi) +"'/>"+ "</td>" +
                            "<td align=right><img width=40px onclick=window.interface.fnext() src='data:image/png;base64,"+getimage64(R.drawable.fnext,navi) +"'/>" + "</td>" +
                            "</table>"
							+ "</body></html>", "text/html", "utf-8", null);
			// Paging taps are accepted again only after the new page has been handed to the
			// WebView.
			can = true;
			getSupportActionBar().setTitle(
					Html.fromHtml("<font color="
							+ String.format("#%06X", (0xFFFFFF & textheadColor))
							+ ">" + title + "</font>"));

			// Makes onCreateOptionsMenu run again so the badge icon is drawn.
			if(message.contains("strong")){
				forum.this.invalidateOptionsMenu();
			}


			// Stops the pull-to-refresh spinner that onPreExecute started.
			if (mPullToRefreshLayout.isRefreshing()) {
				mPullToRefreshLayout.setRefreshComplete();
			}
		}
	}

	/**
	 * Sends a reply in two requests: a GET of the post form to read its csrf_token, then a POST
	 * with the message, sending the token both as a field and as a header.
	 */
	private class send extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Button btn = (Button) findViewById(R.id.dopost);
			// The button stays disabled until onPostExecute, so a second tap cannot send the same
			// text twice.
			btn.setEnabled(false);

		}

		@Override
		protected String doInBackground(String... param) {

			try {
				EditText mes = (EditText) findViewById(R.id.posttext);
				// The topic id is the text after the first "=" in li. For example, "…?id=123"
				// gives "123"; any later parameters would stay attached to it.
				Connection.Response form = Jsoup
						.connect(
								"http://jediru.net" + "/post.php?tid="
										+ li.substring(li.indexOf("=") + "=".length(), li.length()))
						.cookies(cookies).timeout(50000).method(Connection.Method.GET).execute();

				String html = form.body();
				Document doc = Jsoup.parse(html);
				Elements token = doc.select("input[name=csrf_token]");
				// get(0) throws when the form has no token, which goes to the catch block and
				// reports the error.
				String csrf = token.get(0).attr("value");

				Connection.Response resp = Jsoup
						.connect(
								"http://jediru.net" + "/post.php?tid="
										+ li.substring(li.indexOf("=") + "=".length(), li.length()).trim())
						.data("form_sent", "1")
						.data("form_user", mSettings.getString(APP_PREFERENCES_HI, ""))
						.header("X-CSRF-Token", csrf)
						.header("Referer", li)
						.data("csrf_token", csrf)
						.data("req_message", mes.getText().toString()).cookies(cookies)
						.timeout(50000).method(Connection.Method.POST).execute();

			} catch (Exception e) {
				e.printStackTrace();
				// a toast can only be shown from the UI thread
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), ":( Ошибка",
								Toast.LENGTH_SHORT).show();
					}
				});
				// null tells onPostExecute that sending failed.
				return null;
			}
			// The response is not inspected: any request that completes without an exception is
			// reported as sent.
			return "Сообщение отправлено.";
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			if (result == null) {
				// not sent: the box stays open with its text
				((Button) findViewById(R.id.dopost)).setEnabled(true);
				return;
			}

			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT)
					.show();

			// On success the box is hidden and the current page is reloaded so the new post
			// appears.
			post = (RelativeLayout) findViewById(R.id.qost);
			post.setVisibility(View.GONE);
			Button btn = (Button) findViewById(R.id.dopost);
			btn.setEnabled(true);

			new load().execute(li + "&p=" + page);
		}

	}

	private class votetask extends
			AsyncTask<String, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected ArrayList<String> doInBackground(String... param) {

			if (param.length > 0) {
				String url = param[0];

			}

			return list;

		}

		@Override
		protected void onPostExecute(
				final ArrayList<String> result) {
			super.onPostExecute(result);

		}

	}

	/**
	 * Submits an empty vote ("Пустой голос") for the poll id, reports the result in a toast, then
	 * reloads the page.
	 */
	private class voteaction extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... param) {
			String url = "";

			if (param.length > 0) {
				url = param[0];

			}

			try {
				// Redirects are not followed, so the text checked below is taken from the first
				// response itself.
				Document res = Jsoup.connect("http://jediru.net/vote.php")
						.referrer(li).data("form_sent", "1")
						.data("form_user", Settings.fromuser)
						.data("null", "Пустой голос").data("poll_id", url)
						.data("accesskey", "n").followRedirects(false)
						.cookies(cookies).cookie("Daos_mutex", "stat")
						.timeout(50000).method(Connection.Method.POST).post();
				String status = "";

				// Success is decided only by this phrase in the response; any other page counts as
				// an error.
				if (res.toString().contains("Ваш голос засчитан")) {
					status = "Ваш голос засчитан";
				} else {
				    status = "Ошибка!";

				}

				Log.d("status", li + status);

				System.out.println(res);
				return status;
			} catch (Exception e) {

				// Any network or parse failure is reported as a connection error.
				e.printStackTrace();
				try {
					return "Ошибка соединения.";
				} catch (Exception e1) {

				}

			}
			return "Ошибка соединения.";

		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT)
					.show();
			// Reloads the current page whatever the result, so the poll is redrawn.
			new load().execute(li + "&p=" + page);

		}

	}

	/**
	 * Receives the page chosen in pickdialog, sets page to it and loads it; onPostExecute then
	 * limits the displayed number to 1..to.
	 */
	private class OnReadyListener implements pickdialog.ReadyListener {

		public String getReportContent() {
			return null;
		}

		@Override
		public void ready(final int gotop) {

			handler.post(new Runnable() {
				public void run() {

					page = gotop;
					new load().execute(li + "&p=" + gotop);

				}
			});
		}
	}

}
