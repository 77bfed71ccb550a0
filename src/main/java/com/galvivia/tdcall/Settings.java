package com.galvivia.tdcall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Its values are stored in the default SharedPreferences under "ip",
 * "sound" and "vibration", where MainActivity.LoadSettings reads them.
 */
public class Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
