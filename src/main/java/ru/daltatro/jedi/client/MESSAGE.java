/*
 * Composes a reply to a forum topic. onCreate takes the topic link, the quoted post's text and
 * author, and the session cookies from the starting intent. When there is text to quote, it is
 * stripped of markup and placed in the message box as a [quote] block. Tapping send posts the box
 * contents in a background task, then closes the screen on success or shows a toast on failure.
 */
package ru.daltatro.jedi.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class MESSAGE extends Activity {
	
	String li="";
	String title="";
	String text,name;
	/**
	 * Static, so every instance shares it; onCreate replaces it with the map from the "map" extra.
	 */
	private static Map<String, String> cookies = new HashMap<String, String>();

	public static final String APP_PREFERENCES = "jediclient";
	public static final String APP_PREFERENCES_NAME = "Nickname"; 
	public static final String APP_PREFERENCES_PASS = "Pass";
	public static final String APP_PREFERENCES_TRUE = "false";
	public static final String APP_PREFERENCES_HI = "";


	   SharedPreferences mSettings;
	@Override
	   public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.message);
	        Intent intent = getIntent();
  			li =intent.getStringExtra("link");
  			try {
	  			title = intent.getStringExtra("title");
	  			text = intent.getStringExtra("text");
	  			name = intent.getStringExtra("name");} 
	  			catch(Exception e) {
	  				title = "";
	  				text = "";
	  				name = "";
	  			}
  			cookies = (HashMap<String, String>) intent.getSerializableExtra("map");
  			mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	        EditText mes = (EditText) findViewById(R.id.messagetext);
	        Button btn = (Button) findViewById(R.id.sendmessage);
	        try {
	        // Null or empty text leaves the box empty. Whitelist.none keeps only text content, and
	        // each "&quot" sequence becomes a double quote followed by a space. For example, name
	        // "Obi" and text "Hi" append "[quote=Obi]Hi[/quote]".
	        if (text != null && !text.equals(""))
	        {
	        	text = Jsoup.clean(text, Whitelist.none());
	        	mes.append("[quote="+name+"]"+text.replace("&quot","\" ")+"[/quote]");
	        }
	        } catch (Exception e) {
	                   
	        }
	        View.OnClickListener btnok= new View.OnClickListener() {
			   public void onClick(View v) {
				   // sent off the main thread; the screen closes once it is
				   new AsyncTask<Void, Void, Boolean>() {
				   @Override
				   protected Boolean doInBackground(Void... params) {
			 	  try{
		 			 EditText mes = (EditText) findViewById(R.id.messagetext);
	        		
	 		       
		             // The topic id is everything after the first '=' in the link, trimmed, so
		             // "viewtopic.php?id=123" gives "123". A link with no '=' gives indexOf -1, so
		             // the whole link is used. form_user is the greeting saved at sign-in.
		             Jsoup.connect("http://jediru.net/post.php?action=post&tid="+li.substring(li.indexOf("=")+"=".length(), li.length()).trim())
	            		   .data("form_sent", "1")
	            		   .data("form_user", mSettings.getString(APP_PREFERENCES_HI, "") )
		            		.data("req_message",mes.getText().toString())
							.cookies(cookies)
							.timeout(50000)
							.method(Connection.Method.POST)
							.execute();
	                   
			            return true;
			 	      } catch (Exception e) {
	                   e.printStackTrace();
	                   return false;
			 	      }
				   }

				   @Override
				   protected void onPostExecute(Boolean sent) {
				   // True only when execute returned without throwing; any exception, including
				   // one from a null link, gives false.
				   if (sent) {
			            MESSAGE.this.finish();
				   } else {
	     			   Toast toast = Toast.makeText(getApplicationContext(), 
	     						"\u0420\u045b\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 \u0420\u0455\u0421\u201a\u0420\u0457\u0421\u0402\u0420\u00b0\u0420\u0406\u0420\u0454\u0420\u0451 \u0421\u0403\u0420\u0455\u0420\u0455\u0420\u00b1\u0421\u2030\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f.", Toast.LENGTH_SHORT); 
	     			   toast.show();
			 	      }
				   }
				   }.execute();
         	
			   }};
	        btn.setOnClickListener(btnok);
	   }
	
}
