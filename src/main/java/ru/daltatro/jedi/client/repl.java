/*
 * Lets the user write a reply to a private message and posts it to the forum's send form. The
 * recipient name, the original title and the session cookies come in as intent extras, and the
 * sender name is read from the private preferences file. Pressing send runs the POST on a
 * background task. The screen closes only when the request finishes without an exception;
 * otherwise a short toast appears and the typed text stays for another try.
 */
package ru.daltatro.jedi.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class repl extends Activity {
	/**
	 * APP_PREFERENCES names the private preferences file, and the constants below are key names in
	 * it; only APP_PREFERENCES_HI is read here, as the sender name.
	 */
	public static final String APP_PREFERENCES = "jediclient";
	public static final String APP_PREFERENCES_NAME = "Nickname";
	public static final String APP_PREFERENCES_PASS = "Pass";
	public static final String APP_PREFERENCES_TRUE = "false";
	public static final String APP_PREFERENCES_HI = "";
	RelativeLayout head;
	RelativeLayout back;
	RelativeLayout control;
	String li = "";
	String title = "";
	String to = "";
	SharedPreferences mSettings;
	/**
	 * Filled from the map extra in onCreate and attached to the POST.
	 */
	private static Map<String, String> cookies = new HashMap<String, String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.repl);
		Intent intent = getIntent();
		li = intent.getStringExtra("link");
		title = intent.getStringExtra("title");
		// The recipient's user name, shown in the heading and sent as req_username.
		to = intent.getStringExtra("to");

		Resources res = getResources();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		int headColor = prefs.getInt("headColor",
				res.getInteger(R.integer.COLOR_BLUE));
		int backColor = prefs.getInt("backColor",
				res.getInteger(R.integer.COLOR_GRAY));
		int textheadColor = prefs.getInt("textheadColor",
				res.getInteger(R.integer.COLOR_WHITE));
		head = (RelativeLayout) findViewById(R.id.relativeLayout2);
		back = (RelativeLayout) findViewById(R.id.relativeLayout1);
		head.setBackgroundColor(headColor);
		back.setBackgroundColor(backColor);
		TextView tit = (TextView) findViewById(R.id.totitle);

		tit.setTextColor(textheadColor);
		tit.setText("Сообщение для :" + to);
		cookies = (HashMap<String, String>) intent
				.getSerializableExtra("map");
		// Opened here but read only when send is pressed, so the stored sender name is current at
		// that moment.
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		final EditText text = (EditText) findViewById(R.id.repla);
		Button btn = (Button)findViewById(R.id.send);
		btn.setBackgroundColor(Settings.headColor);
		btn.setTextColor(Settings.textheadColor);
		View.OnClickListener btnok = new View.OnClickListener() {
			public void onClick(View v) {
				// sent off the main thread; the screen closes once it is
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							EditText mes = (EditText) findViewById(R.id.repla);
							// The form carries form_sent set to 1, the sender, the recipient, the
							// subject as RE: followed by the incoming title, and the typed body,
							// with a 50000 ms timeout. Any exception, a network failure included,
							// makes the task return false.
							Jsoup
									.connect("http://jediru.net/message_send.php?action=send")
									.data("form_sent", "1")
									.data("form_user", mSettings.getString(APP_PREFERENCES_HI, ""))
									.data("req_username", to)
									.data("req_subject", "RE:" + title)
									.data("req_message", mes.getText().toString())
									.cookies(cookies).timeout(50000)
									.method(Connection.Method.POST).execute();
							// Success means only that execute returned without throwing; the
							// response is not inspected.
							return true;
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean sent) {
						// On failure the activity stays open, so the typed message remains in the
						// field.
						if (sent) {
							repl.this.finish();
						} else {
							Toast.makeText(getApplicationContext(), "Ошибка", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			}
		};
		btn.setOnClickListener(btnok);
	}
}
