/*
 * Creates a new topic in a forum. The starting intent supplies the forum link and the session
 * cookies. Tapping the button runs the send task, which loads the new-topic form for the forum id
 * to read its csrf_token. It then posts the subject, message and token with the same cookies.
 * Whatever the outcome, a toast is shown and the screen closes.
 */
package ru.daltatro.jedi.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class POST extends SherlockActivity {  
	String li="";
	String title="";

	private static Map<String, String> cookies = new HashMap<String, String>();
	public static final String APP_PREFERENCES = "jediclient";
	public static final String APP_PREFERENCES_NAME = "Nickname"; 
	public static final String APP_PREFERENCES_PASS = "Pass";
	public static final String APP_PREFERENCES_TRUE = "false";
	public static final String APP_PREFERENCES_HI = "";
	/**
	 * The home icon closes the screen; the item is still passed on to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		if (item.getItemId() == android.R.id.home) {
			POST.this.finish();
			   }
	    return super.onOptionsItemSelected(item);
	  }
	   SharedPreferences mSettings;
	@Override
	   public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.post);
	        BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.backg);
	         bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	         // Colours come from Settings statics. headColor tints the tiled bar and the button,
	         // ico tints the back logo, and textheadColor colours the title and button text.
	         bg.setColorFilter(Settings.headColor, PorterDuff.Mode.SRC_IN);
	 	    getSupportActionBar().setBackgroundDrawable(bg);  
			// Masking drops the alpha byte so the format gets six hex digits: 0xFF112233 becomes
			// "#112233". The font element holds no text.
			getSupportActionBar().setTitle(Html.fromHtml("<font color="+String.format("#%06X", (0xFFFFFF & Settings.textheadColor))+"></font>"));
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			BitmapDrawable backbutton = (BitmapDrawable) getResources().getDrawable(R.drawable.homeback);
			backbutton.setColorFilter(Settings.ico, PorterDuff.Mode.SRC_IN);
			getSupportActionBar().setLogo(backbutton);  
	        
	        
			 
		       Intent intent = getIntent();
	        li =intent.getStringExtra("link");
	        title = intent.getStringExtra("title");
	        cookies = (HashMap<String, String>) intent.getSerializableExtra("map");
	        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	        Button btn = (Button) findViewById(R.id.posttheme);
	        btn.setBackgroundColor(Settings.headColor);
	        btn.setTextColor(Settings.textheadColor);
	        
	        View.OnClickListener btnok= new View.OnClickListener() {
			   public void onClick(View v) {
				   new send().execute();
				   
			   }};
	        btn.setOnClickListener(btnok);
	   }
	   
	   /**
	    * The button is disabled for the whole request and never re-enabled, since onPostExecute
	    * always finishes the activity.
	    */
	   private class send extends AsyncTask<String, Void, String> {

			@Override
            protected void onPreExecute() {
                super.onPreExecute();
                Button btn = (Button) findViewById(R.id.posttheme);
				btn.setEnabled(false);
               
            }
			@Override
	        protected String doInBackground(String... params) {
				String status="";
				try {
					
					EditText zag = (EditText) findViewById(R.id.zag);
					EditText mes = (EditText) findViewById(R.id.me);
 				
	            		 // The forum id is the text after the first '=' in the link, so
	            		 // "viewforum.php?id=7" gives "7". The form page is loaded with the
	            		 // cookies because it carries the csrf_token that the post must repeat.
	            		 // get(0) throws if the page has none.
	            		 Connection.Response form = Jsoup.connect("http://jediru.net/post.php?fid="+li.substring(li.indexOf("=")+"=".length(), li.length()))
	            			 .cookies(cookies)
			            	 .timeout(50000)
							 .method(Connection.Method.GET)
						     .execute();
	            		 Log.d("КОД!","http://jediru.net/post.php?fid="+li.substring(li.indexOf("=")+"=".length(), li.length()));
				        String html = form.body();
				        Document document = Jsoup.parse(html);
				        Elements element = document.select("input[name=csrf_token]");
				        String csrf = element.get(0).attr("value");
				       

							
							
		                	 // The token is sent both as a header and as a field, with the link as
		                	 // Referer and the saved greeting as form_user. The 50000 ms timeout
		                	 // applies to each request.
		                	 Connection.Response res = Jsoup.connect("http://jediru.net/post.php?&fid="+li.substring(li.indexOf("=")+"=".length(), li.length()))
		            				.data("form_sent", "1")
		                			.header("X-CSRF-Token", csrf)
		            				.header("Referer", li)
		            				.data("csrf_token", csrf)
		            				.data("form_user", mSettings.getString(APP_PREFERENCES_HI, "") )
		            				.data("req_subject", zag.getText().toString())
		            				.data("req_message", mes.getText().toString())
		            				.data(" pun_poll_block_open", "0")
									.cookies(cookies)
									.timeout(50000)
									.method(Connection.Method.POST)
									.execute();


		                	String html1 = res.body();
		                	System.out.print(html1);
		                	// The success text is set whenever both requests complete without an
		                	// exception; the reply body is printed but not checked.
		                	status = "Тема создана";
				} catch (Exception e ) {
					e.printStackTrace();
					status = "Ошибка!";
				}
				return status;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Toast toast = Toast.makeText(getApplicationContext(), 
						result, Toast.LENGTH_SHORT); 
				toast.show();
				POST.this.finish();
				
			}
		}
	   
}
