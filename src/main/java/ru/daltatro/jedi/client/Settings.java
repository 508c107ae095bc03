/*
 * Shared constants for the preferences file and its keys, plus static color fields that other
 * classes read directly, such as ico in Profile and headColor, message_fon and backColor in
 * ThemeAdapter. All start at zero or empty.
 */
package ru.daltatro.jedi.client;

public class Settings 
{
  public static final String APP_PREFERENCES = "jediclient";
  public static final String APP_PREFERENCES_NAME = "Nickname";
  public static final String APP_PREFERENCES_PASS = "Pass";
  public static final String APP_PREFERENCES_TRUE = "false";
  public static final String APP_PREFERENCES_HI = "";

  public static String fromuser = "";
  
  public static int headColor = 0;
  public static int backColor = 0;
  public static int textheadColor = 0;
  public static int textColor = 0;
  public static int ico = 0;
  public static int navi = 0;
  public static int message_fon = 0;
  public static int message_text = 0;
  public static int citfon  = 0;
}
