/*
 * Feeds the main forum list from a list of Product rows, each drawn with the privatlist layout.
 * Rows whose type is "section" get the header colours and no icon. Every other row gets the normal
 * text colour and an icon tinted by whether its ico is "new". Colours come from the default shared
 * preferences, falling back to integer resources, and FavoritAdapter reuses row and color with a
 * getView of its own.
 */
package ru.daltatro.jedi.client;

import android.content.Context;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// Список форумов на главной: заголовки разделов и форумы с отметкой новых сообщений
public class BoxAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	/**
	 * The adapter reads the caller's list itself, so that list's size and order are exactly the
	 * rows shown.
	 */
	ArrayList<Product> objects;

	BoxAdapter(Context context, ArrayList<Product> products) {
		ctx = context;
		objects = products;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are inserted or removed.
		return position;
	}

	// строка списка (новая или повторно используемая) с названием
	View row(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as is and only a null convertView inflates a new one, so
		// getView must set every attribute it changes.
		if (view == null) {
			view = lInflater.inflate(R.layout.privatlist, parent, false);
		}
		((TextView) view.findViewById(R.id.privatm)).setText(((Product) getItem(position)).forum);
		return view;
	}

	// цвет из настроек или по умолчанию из ресурсов
	int color(String key, int defaultColor) {
		// Example: with no "headColor" saved, the value of R.integer.COLOR_BLUE is used; a saved
		// int always takes precedence.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key,
				ctx.getResources().getInteger(defaultColor));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = row(position, convertView, parent);
		TextView text = (TextView) view.findViewById(R.id.privatm);
		ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
		Product p = (Product) getItem(position);
		if ("section".equals(p.type)) {
			view.setBackgroundColor(color("headColor", R.integer.COLOR_BLUE));
			text.setTextColor(color("textheadColor", R.integer.COLOR_WHITE));
			icon.setVisibility(View.GONE);
		} else {
			// Both branches set the background, the text colour and the icon visibility, because a
			// recycled view may have been either kind of row before.
			view.setBackgroundColor(0);
			text.setTextColor(color("textColor", R.integer.COLOR_BLACK));
			icon.setVisibility(View.VISIBLE);
			int read = color("iconr", R.integer.COLOR_read);
			int unread = color("iconur", R.integer.COLOR_BLUE);
			// SRC_IN keeps the icon's shape and replaces its colour; ico "new" picks the unread
			// colour, and anything else, null included, picks the read one.
			icon.setColorFilter("new".equals(p.ico) ? unread : read, PorterDuff.Mode.SRC_IN);
		}
		return view;
	}
}
