/*
 * Holds one popup-menu entry: a title, an icon and a click listener, all filled in by the setters
 * and read directly by QuickAction.show when it builds its row.
 */
package ru.daltatro.jedi.client;

import android.graphics.drawable.Drawable;
import android.view.View;

// Пункт всплывающего меню QuickAction: значок, название и действие
public class ActionItem {
	String title = "";
	Drawable icon;
	View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
