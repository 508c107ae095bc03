/*
 * Holds one private-message row: its display text, link and icon marker.
 */
package ru.daltatro.jedi.client;

public class PRIVATES {
	String forum;
	String link;
	String ico;
	PRIVATES(String _forum, String _link,String _ico)
	{
		forum = _forum ;
		link = _link;
		ico = _ico;
		
	}

}
