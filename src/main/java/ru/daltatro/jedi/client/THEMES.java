/*
 * Row record for ThemeAdapter: forum and view are displayed, and type and message choose the
 * styling.
 */
package ru.daltatro.jedi.client;

public class THEMES {
	String forum;
	String link;
	String type;
	String view;
	String message;

	THEMES(String _forum, String _link, String _type, String _view,
			String _message) {
		forum = _forum;
		link = _link;
		type = _type;
		view = _view;
		message = _message;
	}
}
