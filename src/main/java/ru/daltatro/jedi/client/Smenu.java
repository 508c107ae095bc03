/*
 * Plain holder pairing an icon resource id with a title.
 */
package ru.daltatro.jedi.client;

public class Smenu {
	public Smenu() {
	}
	public Smenu(int _icon, String _title) {
		 icon = _icon;
		 title = _title;
	}

	  public int icon;
	  public String title;
}
