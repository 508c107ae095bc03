/*
 * Opens the app's preference screen built from R.xml.prefs; its values land in the default shared
 * preferences, where the adapters and topic pages read them.
 */
package ru.daltatro.jedi.client;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

// Настройки вида темы: avatar, repa, podpis, image (общие настройки приложения)
public class Prefs extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
