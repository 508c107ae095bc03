/*
 * Feeds a list view from a list of PRIVATES, one privatlist row each. Rows are recycled through
 * convertView. Each bind reads its colours from the default shared preferences, so a changed
 * colour setting shows on the next bind.
 */
package ru.daltatro.jedi.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PrivatAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<PRIVATES> objects;
	
	PrivatAdapter(Context context, ArrayList<PRIVATES> PRIVATES) {
		ctx = context;
		objects = PRIVATES;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return objects.size();
	}
	
	/**
	 * Returns a shallow copy of the list, so the PRIVATES objects stay shared with the adapter;
	 * returns null if cloning throws.
	 */
	public Object getItems(){
		 Object clone=null;
		    try {
		      clone=objects.clone();
		    } catch (Exception e) {
		     
		    }
	     return clone;
	}

	public Object getItem(int position) {
		return objects.get(position);
	}

	/**
	 * The id is the position itself, so ids change when the list order changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.privatlist, parent, false);
		}
		
		Resources res = ctx.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int textColor = prefs.getInt("textColor", res.getInteger(R.integer.COLOR_BLACK));
        ((TextView) view.findViewById(R.id.privatm)).setTextColor(textColor);
		// A non-empty ico tints the icon with "iconur" (default COLOR_BLUE); an empty one uses
		// "iconr" (default COLOR_read). ico must not be null.
		int read = prefs.getInt("iconr", res.getInteger(R.integer.COLOR_read));
		int unread = prefs.getInt("iconur", res.getInteger(R.integer.COLOR_BLUE));
		
		PRIVATES p = getProduct(position);
		((TextView) view.findViewById(R.id.privatm)).setText(p.forum);
		if (!p.ico.equals(""))
		{	
		((ImageView) view.findViewById(R.id.imageView1)).setColorFilter(unread, PorterDuff.Mode.SRC_IN);
		}
		else
		{
		((ImageView) view.findViewById(R.id.imageView1)).setColorFilter(read, PorterDuff.Mode.SRC_IN);	
		}

		return view;
	}
	 PRIVATES getProduct(int position) {
		return ((PRIVATES) getItem(position));
	}

}
