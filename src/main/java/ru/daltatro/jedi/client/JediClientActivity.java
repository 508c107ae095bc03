package ru.daltatro.jedi.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import org.jsoup.select.Elements;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class JediClientActivity extends SherlockActivity implements
		OnRefreshListener {

	SharedPreferences mSettings;
	public static final String APP_PREFERENCES = "jediclient";
	public static final String APP_PREFERENCES_NAME = "Nickname";
	public static final String APP_PREFERENCES_PASS = "Pass";
	public static final String APP_PREFERENCES_TRUE = "false";
	public static final String APP_PREFERENCES_HI = "";
	private PullToRefreshLayout mPullToRefreshLayout;
	RelativeLayout back;
	private static Map<String, String> cookies = new HashMap<String, String>();
	public int headColor = 0, ico=0, backColor = 0, textheadColor = 0,
			textColor = 0;
	public String nick = "", pass = "";
	public final int all[] = new int[68];
	BoxAdapter boxAdapter;
	RelativeLayout control, head;
	ArrayList<Product> products;
	public static final int OK = 1;
	String message = "";

	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Bitmap bitmap;
		ByteArrayOutputStream baos;
		if (message.contains("strong")) {
			int x = dpToPx(16);
			int y = dpToPx(16);
			int r = dpToPx(13);

			baos = new ByteArrayOutputStream();
			Paint mPaint = new Paint();
			mPaint.setColor(Settings.message_fon);
			mPaint.setAntiAlias(true);
			Paint mPaint2 = new Paint();
			mPaint2.setColor(Settings.message_text);
			mPaint2.setAntiAlias(true);
			bitmap = Bitmap.createBitmap(dpToPx(32), dpToPx(32),
					Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(bitmap);
			mCanvas.drawCircle(x, y, r, mPaint);
			mPaint2.setTextSize(dpToPx(15));
			mCanvas.drawText(" !", dpToPx(11), dpToPx(20), mPaint2);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			BitmapDrawable draw = new BitmapDrawable(getResources(), bitmap);

			menu.add("Личные сообщения").setIcon(draw)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.priv);
			bg.setColorFilter(Settings.ico, PorterDuff.Mode.SRC_IN);
			menu.add("Личные сообщения").setIcon(bg).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		menu.add("Обновить").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("Настройки").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("Избранное").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("Выход").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle() == "Выход") {
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString(APP_PREFERENCES_NAME, "");
			editor.putString(APP_PREFERENCES_PASS, "");
			editor.putString(APP_PREFERENCES_TRUE, "true");
			editor.putString(APP_PREFERENCES_HI, "");
			editor.commit();
			this.finish();
			Intent intent2 = new Intent(getApplicationContext(),
					JediClientActivity.class);
			startActivity(intent2);
		}
		if (item.getTitle() == "Избранное") {
			Intent intent2 = new Intent(getApplicationContext(), mainoko.class);
			startActivity(intent2);
		}
		if(item.getTitle()=="Обновить") {
			new load().execute();
		}
		if (item.getTitle() == "Личные сообщения") {
			Intent intent = new Intent(getApplicationContext(), privat.class);
			intent.putExtra("link", "message_list.php");
			intent.putExtra("title", "Личные сообщения");
			intent.putExtra("map", (HashMap<String, String>) cookies);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case (1):
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ini(this);

		Resources res = getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		headColor= prefs.getInt("headColor", res.getInteger(R.integer.COLOR_BLUE));
		backColor = prefs.getInt("backColor", res.getInteger(R.integer.COLOR_GRAY));
		textheadColor= prefs.getInt("textheadColor", res.getInteger(R.integer.COLOR_WHITE));
		Settings.textheadColor= prefs.getInt("textheadColor", res.getInteger(R.integer.COLOR_WHITE));
		Settings.headColor = prefs.getInt("headColor", res.getInteger(R.integer.COLOR_BLUE));
		
		Settings.ico = prefs.getInt("ico", res.getInteger(R.integer.COLOR_WHITE));
		Settings.navi= prefs.getInt("navi", res.getInteger(R.integer.COLOR_BLUE));
		Settings.citfon= prefs.getInt("citfon", res.getInteger(R.integer.COLOR_cit));
		Settings.message_fon= prefs.getInt("message_fon", res.getInteger(R.integer.COLOR_WHITE));//color of message fon
		Settings.message_text= prefs.getInt("message_text", res.getInteger(R.integer.COLOR_BLUE));
		textColor = prefs.getInt("textColor", res.getInteger(R.integer.COLOR_BLACK)); 
		textColor = prefs.getInt("ico", res.getInteger(R.integer.COLOR_WHITE)); 
		nick=prefs.getString(APP_PREFERENCES_NAME, "");
		pass=prefs.getString(APP_PREFERENCES_PASS, ""); 
		
		
		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.backg);
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bg.setColorFilter(headColor, PorterDuff.Mode.SRC_IN);
		getSupportActionBar().setBackgroundDrawable(bg);
		
		//=============== Действие на верхней панели в новом стиле  NEW STYLE==================================
		getSupportActionBar().setTitle(Html.fromHtml("<font color="+String.format("#%06X", 0xFFFFFF & textheadColor)+"></font>"));
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		BitmapDrawable backbutton = (BitmapDrawable) getResources().getDrawable(
				R.drawable.main);
		getSupportActionBar().setLogo(backbutton);
		Intent intents = getIntent();
		if (Intent.ACTION_VIEW.equals(intents.getAction())) {
			Uri uri = intents.getData();
			String id = uri.getQueryParameter("id");
			String page = uri.getQueryParameter("p");
			String l = uri.toString();
			if (l.contains("topic")) {
				Toast.makeText(getApplicationContext(), "Идет перенаправление...",
					     Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getApplicationContext(),
						forum.class);
				intent.putExtra("link", "http://jediru.net/viewtopic.php?id="+id+"&p="+1);
				intent.putExtra("title", intents.getStringExtra("title"));
				try {
					intent.putExtra("p", Integer.parseInt(page));
				} catch (Exception e) {
					intent.putExtra("p", 1);
				}
				intent.putExtra("map", (HashMap<String, String>) cookies);
				for (Map.Entry<String, String> entry : cookies.entrySet()) {
					intent.putExtra("punbb_coockie", entry.getValue());
				}
				finish();
				startActivity(intent);
			}
		}
		// обновление списка =============Обновление списка Update List-- BEGIN
		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
		ActionBarPullToRefresh.from(this).allChildrenArePullable()
				.listener(this).setup(mPullToRefreshLayout);
		// обновление списка END 
		back = (RelativeLayout) findViewById(R.id.relativeLayout2);
		back.setBackgroundColor(backColor);
		ListView lvMain = (ListView) findViewById(R.id.list);
		lvMain.setCacheColorHint(backColor);
		//===================================LOGIN IN FORUM System===========================BEGIN
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		Settings.fromuser = mSettings.getString(APP_PREFERENCES_NAME, "");
		
		if (mSettings.getString(APP_PREFERENCES_NAME, "").equals("")
				|| mSettings.getString(APP_PREFERENCES_PASS, "").equals("")
				|| mSettings.getString(APP_PREFERENCES_HI, "").equals("")
				|| mSettings.getString(APP_PREFERENCES_TRUE, "false").equals("false")) {
			Intent intent = new Intent(getApplicationContext(), LOGIN.class);
			startActivityForResult(intent, 1);
		}
		// =======================================LOGIN END OF FORUM System===========================END
		
		//===================================================Массив listview BEGIN
		products = new ArrayList<Product>();
		boxAdapter = new BoxAdapter(this, products);
		//Запрос к сайту
		new load().execute();
		//Создание коннекта для переход на тему
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (products.get(position).link != "") {
					Intent intent = new Intent(getApplicationContext(),
							theme.class);
					intent.putExtra("link", products.get(position).link
							.replace("forum/", "viewforum.php?id="));
					intent.putExtra("title", products.get(position).forum);
					intent.putExtra("map", (HashMap<String, String>) cookies);
					for (Map.Entry<String, String> entry : cookies.entrySet()) {
						intent.putExtra("punbb_coockie", entry.getValue());
					}
					startActivity(intent);
				}
			}
		});
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public boolean ini(Context thiss) {
		// new posts in the favourites are looked for every quarter of an hour
		PendingIntent check = PendingIntent.getBroadcast(thiss, 0, new Intent(thiss, RepeatingAlarmService.class), 0);
		((AlarmManager) thiss.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, check);
		return true;
	}

	@Override
	public void onRefreshStarted(View view) {
		new load().execute();
	}

// Query of URL and add List links ==============================over URL Get dev and add===================================
	private class load extends
			AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getSupportActionBar().setTitle(Html.fromHtml("<font color="+String.format("#%06X", 0xFFFFFF & textheadColor)+">Загрузка</font>"));
			mPullToRefreshLayout.setRefreshing(true);
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			// each load gets its own rows: a pull-down and "Обновить" can overlap
			ArrayList<String> list = new ArrayList<String>();
			try {
				Connection.Response form = Jsoup.connect("http://jediru.net/login.php").timeout(50000).method(Connection.Method.GET).execute();
				String html=form.body();
				Document document = Jsoup.parse(html);
				Element inputElement = document.select("input[name=csrf_token]").get(0);
				String attr =inputElement.attr("value");
				
				Connection.Response res = Jsoup
						.connect("http://jediru.net/login/")
						.data("req_username", mSettings.getString(APP_PREFERENCES_NAME, ""))
						.data("req_password", mSettings.getString(APP_PREFERENCES_PASS, ""))
						.data("redirect_url", "index.php")
						.data("form_sent", "1")
						.data("save_pass", "1")
						.header("X-CSRF-Token", attr)
						.header("Referer", "http://jediru.net/login.php")
						.data("csrf_token", attr)
						.timeout(50000)
						.method(Connection.Method.POST)
						.execute();
						
				cookies = res.cookies();

// checking messages
                Document doc = res.parse();
				try {
					Elements me = doc.select("#visit-pun_pm");
					message = me.html();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Elements links = doc.select(".main-item");// Collect array
															// elements list-forums
				for (Element link : links) {
					
					String linkText = link.html();
					list.add(linkText);
				}
			} catch (Exception ex) {

				ex.printStackTrace();
			}

			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<String> arr) {
			super.onPostExecute(arr);
			products.clear();
			
			// Связываем данные с адаптером
			ListView lvMain = (ListView) findViewById(R.id.list);
			
			lvMain.setAdapter(boxAdapter);
			getSupportActionBar().setTitle(Html.fromHtml("<font color="+String.format("#%06X", 0xFFFFFF & textheadColor)+">Добро пожаловать, "+mSettings.getString(APP_PREFERENCES_HI, "")+"</font>"));
			if(arr.size()<1) {
				products.add(new Product("Произошла ошибка!", "", "",""));
			}
			
			for (int i = 0; i < arr.size(); i++) {
				

				if (i == 0) {
					products.add(new Product("общие", "", "","section"));
				}
				if (i == 17) {
					products.add(new Product("костромские", "", "","section"));
				}
				if (i == 21) {
					products.add(new Product("реклама", "", "","section"));
				}
				if (i == 26) {
					products.add(new Product("покупка/продажа", "", "","section"));
				}				
				if (i == 33) {
					products.add(new Product("областные", "", "","section"));
				}				
				if (i == 34) {
					products.add(new Product("деловые", "", "","section"));
				}				
				if (i == 42) {
					products.add(new Product("творческие", "", "","section"));
				}				
				if (i == 46) {
					products.add(new Product("хобби", "", "","section"));
				}				
				if (i == 52) {
					products.add(new Product("околокомпьютерные", "", "","section"));
				}				
				if (i == 57) {
					products.add(new Product("тестовые", "", "","section"));
				}				
					
					Document doc = Jsoup.parseBodyFragment(arr.get(i));
					Elements title = doc.select("h3");
					Element link = doc.select("a").first();
					String icon="";
					if(title.text().contains("( Новые сообщения )")) icon="new";
					products.add(new Product(title.text().replace("( Новые сообщения )", ""), link.attr("href"), icon,"item"));
				}
			if(message.contains("strong")) {invalidateOptionsMenu();}
			arr.clear();
			if (mPullToRefreshLayout.isRefreshing())
				mPullToRefreshLayout.setRefreshComplete();
		}
	}
}
