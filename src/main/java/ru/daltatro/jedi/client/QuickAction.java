/*
 * Shows a row of ActionItem entries in a PopupWindow dropped below an anchor view. Items are
 * collected with addActionItem. show then builds one TextView per item, in insertion order,
 * coloured from the same header settings as BoxAdapter's section rows. dismiss closes the last
 * window shown.
 */
package ru.daltatro.jedi.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

// Всплывающее меню у строки списка: пункты ActionItem в ряд, нажатие выполняет действие пункта
public class QuickAction {
	private final View anchor;
	private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	/**
	 * Stays null until show runs; dismiss checks for that, so calling it before show does nothing.
	 */
	private PopupWindow window;

	public QuickAction(View anchor) {
		this.anchor = anchor;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	public void show() {
		Context ctx = anchor.getContext();
		Resources res = ctx.getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int padding = JediClientActivity.dpToPx(8);
		// A LinearLayout is horizontal by default, so the items sit side by side with each icon
		// above its title.
		LinearLayout row = new LinearLayout(ctx);
		for (ActionItem item : items) {
			TextView view = new TextView(ctx);
			view.setText(item.title);
			view.setTextColor(prefs.getInt("textheadColor", res.getInteger(R.integer.COLOR_WHITE)));
			view.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
			view.setPadding(padding, padding, padding, padding);
			view.setOnClickListener(item.listener);
			row.addView(view);
		}
		// Passing true makes the window focusable; together with setOutsideTouchable, a touch
		// outside the window closes it.
		window = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(prefs.getInt("headColor",
				res.getInteger(R.integer.COLOR_BLUE))));
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (window != null) {
			window.dismiss();
		}
	}
}
