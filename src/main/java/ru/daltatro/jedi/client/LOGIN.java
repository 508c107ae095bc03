/*
 * Signs the user in to the forum and remembers the account. Tapping the button runs the login
 * task. The task loads the sign-in page to read its csrf_token, then posts the nickname, password
 * and token. The text of the first strong element in the reply is taken as the greeting. A
 * non-empty greeting is saved with the credentials in the "jediclient" preferences, the screen
 * closes with RESULT_OK and JediClientActivity is started; onDestroy reads that greeting back.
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
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LOGIN extends SherlockActivity {  
	
	public static final String APP_PREFERENCES = "jediclient";
	public static final String APP_PREFERENCES_NAME = "Nickname"; 
	public static final String APP_PREFERENCES_PASS = "Pass";
	public static final String APP_PREFERENCES_TRUE = "false";
	public static final String APP_PREFERENCES_HI = "";


	   SharedPreferences mSettings;
	@Override
	   public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			
		       BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.backg);
		         bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		         // The tiled drawable is tinted with SRC_IN, so only its alpha shape survives and
		         // every visible pixel takes the COLOR_BLUE tint.
		         bg.setColorFilter(getResources().getInteger(R.integer.COLOR_BLUE), PorterDuff.Mode.SRC_IN);
		 	    getSupportActionBar().setBackgroundDrawable(bg);  
				// "%06X" pads to six upper-case hex digits, so 0xFFFFFF becomes "#FFFFFF" and the
				// title shows in white.
				getSupportActionBar().setTitle(Html.fromHtml("<font color="+String.format("#%06X", 0xFFFFFF)+">JediClient</font>"));
				getSupportActionBar().setHomeButtonEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(true);  
	        
	        setContentView(R.layout.login);
	        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		       
	        Button btn = (Button) findViewById(R.id.dolog);
	        View.OnClickListener btnok= new View.OnClickListener() {
			   public void onClick(View v) {
				   new login().execute();
				   
			   }};
	        btn.setOnClickListener(btnok);
	   }  
	   
	   /**
	    * Back has no earlier screen to return to: the task is moved back, the activity finished
	    * and the process ended.
	    */
	   public void onBackPressed() {
         moveTaskToBack(true);
         finish();
         System.runFinalizersOnExit(true);
         System.exit(0); 
        
    }
	   public void onDestroy(){
        super.onDestroy();
        // closing the sign-in screen ends the app, unless it has just signed the user in
        if (mSettings.getString(APP_PREFERENCES_HI, "").equals("")) {
        System.runFinalizersOnExit(true);
        System.exit(0);
        }
    }
	   /**
	    * Runs the two-step sign-in off the main thread; it returns an empty string on success and
	    * an error text otherwise, which onPostExecute turns into a toast.
	    */
	   private class login extends AsyncTask<Void, Void, String> {

			@Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Hides the button while the request runs so the form cannot be sent twice;
                // onPostExecute reverses both changes.
                ProgressBar l = ((ProgressBar) findViewById(R.id.loginprogress));
				l.setVisibility(View.VISIBLE);
				Button btn = (Button) findViewById(R.id.dolog);
				btn.setVisibility(View.INVISIBLE);
                
            }
			@Override
	        protected String doInBackground(Void... params) {
				String status = "";
				try {
					EditText nickname = (EditText) findViewById(R.id.login);
					EditText password = (EditText) findViewById(R.id.password);
            		// The sign-in page is fetched first because the post must echo back its hidden
            		// csrf_token; if the page has no such input, get(0) throws and the catch
            		// reports the error text.
            		Connection.Response form = Jsoup.connect("http://jediru.net/login.php")
					.timeout(50000)
					.method(Connection.Method.GET)
					.execute();
            		

			        String html = form.body();
			        Document document = Jsoup.parse(html);
			        Elements element = document.select("input[name=csrf_token]");
			        String csrf = element.get(0).attr("value");
              		Connection.Response res = Jsoup.connect("http://jediru.net/login/")
              				.data("req_username",nickname.getText().toString())
							.data("req_password", password.getText().toString())
							.data("redirect_url", "http://jediru.net/index.php")
							.data("form_sent", "1")
							.data("save_pass", "1")
							.header("X-CSRF-Token", csrf)
							.header("Referer", "http://jediru.net")
							.data("csrf_token", csrf)
							.timeout(50000)
							.method(Connection.Method.POST)
							.execute();
	                Document doc2 = res.bufferUp().parse(); // bufferUp: the body is logged after the parse
	                // If the reply has no strong element, first() yields null, text() throws and
	                // the catch turns it into the error text.
	                Element greeting = doc2.select("strong").first();
	                Log.d("9999999999999","-------"+res.body());
	                if(!greeting.text().equals(""))
	                {
	                	  // commit writes synchronously, so the greeting is stored before the
	                	  // screen finishes and onDestroy checks it.
	                	  SharedPreferences.Editor editor = mSettings.edit();
	                	    editor.putString(APP_PREFERENCES_NAME, nickname.getText().toString());
	                	    editor.putString(APP_PREFERENCES_PASS, password.getText().toString());
	                	    editor.putString(APP_PREFERENCES_TRUE, "true");
	                	    editor.putString(APP_PREFERENCES_HI, greeting.text());
	                	    editor.commit();
	                		Intent returnIntent = new Intent();
	                
	        				// The caller gets RESULT_OK, and status stays empty, so no toast is
	        				// shown.
	        				setResult(RESULT_OK,returnIntent);     
	        				LOGIN.this.finish();
	                } else {
	                	return "Ошибка входа.";
	                }
	                Intent intent = new Intent(getApplicationContext(), JediClientActivity.class);
	    			   startActivity(intent);
				} catch (Exception e ) {
					e.printStackTrace();
					status = "Ошибка входа.";
				}
				return status;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Only a non-empty result gives a toast; the button and progress bar are restored
				// either way.
				if(result!="") {
				Toast toast = Toast.makeText(getApplicationContext(), 
						result, Toast.LENGTH_SHORT); 
				toast.show();
				}
				Button btn = (Button) findViewById(R.id.dolog);
				ProgressBar l = ((ProgressBar) findViewById(R.id.loginprogress));
				l.setVisibility(View.INVISIBLE);
				btn.setVisibility(View.VISIBLE);
			}
		}
}
