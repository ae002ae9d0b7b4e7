/*
 * Shows the settings screen built from the preferences XML and defines the preference keys that
 * MainActivity reacts to when values change.
 */
package eu.veltanix.relayboard;

import android.os.Bundle;

public class PreferenceActivity extends android.preference.PreferenceActivity {

	/**
	 * These strings must stay equal to the keys in the preferences XML and to the literal keys
	 * read in MainActivity and MainController.
	 */
	public final static String KEY_PREF_BOARD_COUNT = "PREF_BOARD_COUNT"; 
	public final static String KEY_PREF_BOARDS_ON_SCREEN = "PREF_APP_BOARDS_ON_SCREEN"; 
	public final static String KEY_PREF_ORIENTATION = "PREF_APP_ORIENTATION"; 
	public final static String KEY_PREF_MULTI_LANDSCAPE = "PREF_APP_MULTI_LANDSCAPE_MODE"; 
	public final static String KEY_PREF_SERVER_NAME = "PREF_SERVER_NAME"; 
	public final static String KEY_PREF_SERVER_PASSWORD = "PREF_SERVER_PASSWORD"; 
	public final static String KEY_PREF_SERVER_TCP_PORT = "PREF_SERVER_TCP_PORT"; 
	
	@Override
		public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        }
}
