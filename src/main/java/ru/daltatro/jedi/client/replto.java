/*
 * Shows a form for writing a private message to the user named in the launching intent, and posts
 * it to the forum with the session cookies passed in that same intent. onCreate reads the link,
 * title, recipient and cookie map from the intent, colors the header and background from the
 * default preferences, and then wires up the send button. Pressing the button loosens the thread
 * policy and starts an AsyncTask that POSTs the subject, text and recipient. The task then either
 * closes the screen or shows an error toast.
 */
package ru.daltatro.jedi.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class replto extends Activity {
	public static final String APP_PREFERENCES = "jediclient";
	public static final String APP_PREFERENCES_NAME = "Nickname";
	public static final String APP_PREFERENCES_HI = "";
	public static final String APP_PREFERENCES_PASS = "Pass";
	public static final String APP_PREFERENCES_TRUE = "false";
	SharedPreferences mSettings;
	RelativeLayout head;
	RelativeLayout back;
	RelativeLayout control;
	String li = "";
	String title = "";
	String to = "";
	/**
	 * Captured once at class load, then overwritten by each setPermissiveThreadPolicy call so that
	 * resetThreadPolicy can put it back.
	 */
	static StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.getThreadPolicy();

	/**
	 * Saves the current policy before building a looser copy that permits network, disk reads and
	 * disk writes; it does nothing on API level 9 and below.
	 */
	protected static void setPermissiveThreadPolicy() {
		if (android.os.Build.VERSION.SDK_INT > 9) {
			oldThreadPolicy = StrictMode.getThreadPolicy();
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(
					oldThreadPolicy).permitNetwork().permitDiskReads()
					.permitDiskWrites().build());
		}
	}

	protected static void resetThreadPolicy() {
		// The null check keeps this from installing a missing saved policy.
		if (android.os.Build.VERSION.SDK_INT > 9 && oldThreadPolicy != null) {
			StrictMode.setThreadPolicy(oldThreadPolicy);
		}
	}

	/**
	 * Static, so every instance shares one map; onCreate replaces it with the map from the intent.
	 */
	private static Map<String, String> cookies = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.replto);
		Intent io = getIntent();
		li = io.getStringExtra("link");
		title = io.getStringExtra("title");
		to = io.getStringExtra("to");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Resources res = getResources();
		// The resource integers act as fallbacks only when the preference key has never been
		// stored.
		int headcolor = prefs.getInt("headColor",
				res.getInteger(R.integer.COLOR_BLUE));
		int backcolor = prefs.getInt("backColor",
				res.getInteger(R.integer.COLOR_GRAY));
		int textheadcolor = prefs.getInt("textheadColor",
				res.getInteger(R.integer.COLOR_WHITE));
		head = (RelativeLayout) findViewById(R.id.relativeLayout2);
		back = (RelativeLayout) findViewById(R.id.relativeLayout1);
		head.setBackgroundColor(headcolor);
		back.setBackgroundColor(backcolor);
		TextView tit = (TextView) findViewById(R.id.totitleto);
		tit.setTextColor(textheadcolor);
		tit.setText("Сообщение для :" + to);
		// The cast requires the "map" extra to be a HashMap; any other Serializable type throws
		// ClassCastException here.
		cookies = (HashMap<String, String>) io
				.getSerializableExtra("map");
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

		Button btn = (Button) findViewById(R.id.postpriva);
		View.OnClickListener btnok = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setPermissiveThreadPolicy();

				// sent off the main thread, so a slow forum doesn't freeze the screen; it closes once sent
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							// Both fields are read when the task runs, so the text sent is
							// whatever is typed at the moment of pressing.
							EditText zag = (EditText) findViewById(R.id.zagg);
							EditText mes = (EditText) findViewById(R.id.mepriva);
							Jsoup
									.connect(
											"http://jediru.net/message_send.php?action=send")
									.data("form_sent", "1")
									.data("form_user",
											mSettings.getString(APP_PREFERENCES_HI, ""))
									.data("req_subject", zag.getText().toString())
									.data("req_message", mes.getText().toString())
									.data("req_username", to).cookies(cookies)
									.timeout(50000).method(Connection.Method.POST).execute();
							return true;

						} catch (IOException e) {

							e.printStackTrace();
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean sent) {
						// Runs on the UI thread; true closes this screen and returns to the
						// previous activity.
						if (sent) {
							finish();
						} else {
							Toast.makeText(getApplicationContext(), "Ошибка",
									Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
				// Runs right after execute() schedules the task, without waiting for the POST to
				// finish.
				resetThreadPolicy();

			}
		};
		btn.setOnClickListener(btnok);

	}

}
