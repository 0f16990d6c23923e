/*
 * Holds the string keys under which the ISO Builder page's field editors save their settings in
 * the preference store.
 */
package cyvanex.preferences;

public class PreferenceConstants {
	  public static final String P_ISOEPATH     = "isoePathPref";
	  public static final String P_ISOEHELPDIR  = "isoeHelpDir";
	  public static final String P_MAXCDROM     = "isoeMaxCdRom";
	  public static final String P_LASTDIR      = "lastDirPref";	  
}
