/*
 * Binds a list of THEMES rows to inflated themelists views. getView reads the user's text and
 * badge colors from the default preferences on every call and the row background colors from the
 * static Settings fields. It then picks the icon tint from the row's message and the layout from
 * its type.
 */
package ru.daltatro.jedi.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ThemeAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<THEMES> objects;

	ThemeAdapter(Context context, ArrayList<THEMES> products) {
		ctx = context;
		objects = products;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// кол-во элементов
	@Override
	public int getCount() {
		return objects.size();
	}

	/**
	 * Returns a shallow copy of the backing list, or null if cloning throws.
	 */
	public Object getItems() {
		try {

			return objects.clone();

		} catch (Exception e) {
			return null;
		}

	}

	// элемент по позиции
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id does not follow its row when the list changes.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// используем созданные, но не используемые view
		View view = convertView;
		if (view == null) {
			// Inflated without attaching, since the list adds the returned view itself.
			view = lInflater.inflate(R.layout.themelists, parent, false);
		}

		THEMES p = getProduct(position);
		Resources res = ctx.getResources();
		// заполняем View в пункте списка данными темы
		((TextView) view.findViewById(R.id.tema)).setText(p.forum);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);

		int textColor = prefs.getInt("textColor",
				res.getInteger(R.integer.COLOR_BLACK));
		int backind = prefs.getInt("backind",
				res.getInteger(R.integer.COLOR_BLUE));
		int backtext = prefs.getInt("backtext",
				res.getInteger(R.integer.COLOR_WHITE));
		int read = prefs.getInt("iconr",
				res.getInteger(R.integer.COLOR_read));
		int unread = prefs.getInt("iconur",
				res.getInteger(R.integer.COLOR_BLUE));

		((TextView) view.findViewById(R.id.tema)).setTextColor(textColor);
		((TextView) view.findViewById(R.id.textV)).setTextColor(backtext);
		((TextView) view.findViewById(R.id.textV)).setText(p.view);
		RelativeLayout rl = (RelativeLayout) view
				.findViewById(R.id.relativeLayout1);
		// mutate gives this view its own drawable state, so recoloring the badge does not change
		// other views that share the same background resource.
		GradientDrawable sd = (GradientDrawable) rl.getBackground().mutate();

		sd.setColor(backind);
		sd.invalidateSelf();

		// message chooses between the unread and read icon tints.
		if (p.message != "") {

			((ImageView) view.findViewById(R.id.imageView1)).setColorFilter(
					unread, PorterDuff.Mode.SRC_IN);
		} else {
			((ImageView) view.findViewById(R.id.imageView1)).setColorFilter(
					read, PorterDuff.Mode.SRC_IN);
		}
		// Every branch sets the row background, because a recycled view keeps whatever the
		// previous row set. Stick rows use Settings.headColor, forum rows hide the badge and use
		// Settings.message_fon, and other rows show the badge again and use Settings.backColor.
		if (p.type == "stick") {
			((LinearLayout) view.findViewById(R.id.backtheme)).setBackgroundColor(Settings.headColor);
			

		} else if (p.type == "forum") {
			((LinearLayout) view.findViewById(R.id.backtheme)).setBackgroundColor(Settings.message_fon);
			((RelativeLayout) view.findViewById(R.id.relativeLayout1))
					.setVisibility(View.INVISIBLE);
			((TextView) view.findViewById(R.id.tema)).setTextColor(textColor);

		} else {
			((RelativeLayout) view.findViewById(R.id.relativeLayout1))
					.setVisibility(View.VISIBLE);
			((LinearLayout) view.findViewById(R.id.backtheme)).setBackgroundColor(Settings.backColor);
			((TextView) view.findViewById(R.id.tema)).setTextColor(textColor);
		}

		return view;
	}

	// тема по позиции
	THEMES getProduct(int position) {
		return ((THEMES) getItem(position));
	}
}
