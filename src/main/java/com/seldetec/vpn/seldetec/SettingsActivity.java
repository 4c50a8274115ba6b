package com.seldetec.vpn.seldetec;

import android.os.Bundle;

/**
 * The settings screen; its preferences are read back through AppConfig.
 */
public class SettingsActivity extends PreferenceActivityCompat {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
