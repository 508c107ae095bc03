package ru.daltatro.jedi.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// Список избранных тем: только название темы
public class FavoritAdapter extends BoxAdapter {

	FavoritAdapter(Context context, ArrayList<Product> products) {
		super(context, products);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.privatlist, parent, false);
		}
		Resources res = ctx.getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		TextView text = (TextView) view.findViewById(R.id.privatm);
		text.setText(((Product) getItem(position)).forum);
		text.setTextColor(prefs.getInt("textColor", res.getInteger(R.integer.COLOR_BLACK)));
		((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.sled);
		return view;
	}
}
