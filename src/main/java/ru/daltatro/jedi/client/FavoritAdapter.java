/*
 * Shows favourite topics using BoxAdapter's row and color helpers: each row gets the Product's
 * forum text, the normal text colour and the fixed sled icon.
 */
package ru.daltatro.jedi.client;

import android.content.Context;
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
		View view = row(position, convertView, parent);
		((TextView) view.findViewById(R.id.privatm)).setTextColor(color("textColor", R.integer.COLOR_BLACK));
		((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.sled);
		return view;
	}
}
