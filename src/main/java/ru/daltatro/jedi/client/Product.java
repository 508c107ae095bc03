/*
 * Holds one list entry as four strings: its text, link, icon marker and type.
 */
package ru.daltatro.jedi.client;

public class Product {
	  String forum;
	  String link;
	  String ico;
	  String type;

	  Product(String _forum, String _link,String _ico,String _type) {
	    forum = _forum ;
	    link  = _link;
	    ico   = _ico;
	    type  = _type;
	    
	  }
}
