/*
 * When a profile is chosen in the spinner, loads that profile's decrypted JSON file and hands it
 * to AppConfig.setConfig.
 */
package com.seldetec.vpn.seldetec;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

final class ProfileSelectedListener implements AdapterView.OnItemSelectedListener {
    private MainTabFragment fragment;

    ProfileSelectedListener(MainTabFragment mainTabFragment) {
        this.fragment = mainTabFragment;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int pos, long code) {
        String selectedItem = (String) adapterView.getItemAtPosition(pos);
        // Nothing loads until MainActivity.configJson is set. Otherwise a name such as "Home"
        // reads Home.json from the app's files directory, and a parse failure passes null on to
        // setConfig.
        if (MainActivity.configJson != null) {
            String path = this.fragment.getContext().getFilesDir().getAbsolutePath() + String.format("/%s.json", selectedItem);
            Log.i("Main", path);
            JSONObject json = this.fragment.readConfigJson(path);
            AppConfig.setConfig(json);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
