package ru.daltatro.jedi.client;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import com.actionbarsherlock.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

public class mainoko extends SherlockActivity {


	 	private TodoDbAdapter mDbHelper;
	    /**
	     * Backing list shared by the adapter and both click handlers; ListView positions index
	     * straight into it, so it is changed only by clearing and refilling it in _id order.
	     */
	    ArrayList<Product> products = new ArrayList<Product>();
	    FavoritAdapter adapter;
	    

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {

	    	// The home logo acts as a back button and ends this activity.
	    	if (item.getItemId() == android.R.id.home) {
	    		finish();
				
			}
	        return super.onOptionsItemSelected(item);
	    }
        
	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.okolist);
	        
	        BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.backg);
	        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        bg.setColorFilter(Settings.headColor, PorterDuff.Mode.SRC_IN);
	        getSupportActionBar().setBackgroundDrawable(bg);
			getSupportActionBar().setHomeButtonEnabled(true);
	        getSupportActionBar().setDisplayShowHomeEnabled(true);
	        // The mask drops the alpha byte so the colour fits a six-digit HTML value; for
	        // example, 0xFF112233 becomes #112233.
	        getSupportActionBar().setTitle(Html.fromHtml("<font color="+String.format("#%06X", 0xFFFFFF & Settings.textheadColor)+">Избранное</font>"));
	        
	        BitmapDrawable backbutton = (BitmapDrawable) getResources().getDrawable(R.drawable.homeback);
			backbutton.setColorFilter(Settings.ico, PorterDuff.Mode.SRC_IN);
			getSupportActionBar().setLogo(backbutton);

	        mDbHelper = new TodoDbAdapter(this);
	        final ListView listView = (ListView) findViewById(R.id.okol);
	        adapter = new FavoritAdapter(this, products);
	        listView.setAdapter(adapter);
			
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
	        		final QuickAction qa = new QuickAction(view);
	        		ActionItem ai = new ActionItem();
	                ai.setTitle("Удалить");
	                ai.setIcon(getResources().getDrawable(R.drawable.del));
	     
	                //Setup Listener
	                ai.setOnClickListener(new View.OnClickListener()
	                {
	                    @Override
	                    public void onClick(View v){
	                    	// The database is reopened for each delete because onCreate closes it
	                    	// after the first load.
	                    	mDbHelper.open();
				    		// delete matches on title, so every saved row with the same title as
				    		// this one is removed.
				    		mDbHelper.delete(products.get(position).forum);
				    		Cursor todosCursor = mDbHelper.getnews();
				    		
				    		// The list is rebuilt from column 1 (title) and column 2 (link) the
				    		// same way onCreate fills it, so positions line up with the remaining
				    		// rows.
				    		products.clear();
				    		if (todosCursor.getCount() > 0) {
				                while (todosCursor.moveToNext()) {
				                	products.add(new Product(todosCursor.getString(1), todosCursor.getString(2),"", "section"));
				                }
				        
				            } else {
				            	products.add(new Product("Пусто","","", "section"));
				            }
				    		todosCursor.close();
							mDbHelper.close();
							// Setting the adapter again and notifying it makes the ListView redraw
							// from the refilled list.
							listView.setAdapter(adapter);
				    		adapter.notifyDataSetChanged();
	                    	qa.dismiss();
	                    }
	                });
	     
	                //Add Action Item
	                qa.addActionItem(ai);
	                // The delete popup is skipped for the placeholder row, which is recognised by
	                // comparing against its title text.
	                if(products.get(position).forum != "Пусто"){
	                qa.show();
	                }
	                return true;
				}
	        });

	        
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
	        	@Override
	        	public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id)
	        	{
	        		Intent intent = new Intent(mainoko.this.getApplicationContext(),JediClientActivity.class);
        			intent.setAction(Intent.ACTION_VIEW);	        			
        			// The link is sent both as the intent data and as an extra, with the title as
        			// a second extra.
        			intent.setData(Uri.parse(products.get(position).link));
        			intent.putExtra("link", products.get(position).link);
        			intent.putExtra("title", products.get(position).forum);
        			Log.d("+", products.get(position).link);
        			startActivity(intent);
        			
	        	}
	            
	           
	        });
	        mDbHelper.open();
    		Cursor todosCursor = mDbHelper.getnews();
    		// The adapter already holds this same list, so the rows added here are what the
    		// ListView shows when it first draws.
    		if (todosCursor.getCount() > 0) {
                startManagingCursor(todosCursor);
                while (todosCursor.moveToNext()) {
                	products.add(new Product(todosCursor.getString(1), todosCursor.getString(2),"", "section"));
                } 
                stopManagingCursor(todosCursor);
            } else {
            	products.add(new Product("Пусто","","", "section"));
            }
    		todosCursor.close();
			mDbHelper.close();

	    }
	 
}
