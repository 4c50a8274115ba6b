/*
 * Whenever the server spinner's selection changes, and once MainActivity.serversJson is loaded,
 * saves the chosen server's position, decrypted address and name to default shared preferences.
 */
package com.seldetec.vpn.seldetec;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

final class ServerSelectedListener implements AdapterView.OnItemSelectedListener {
    private MainTabFragment fragment;

    ServerSelectedListener(MainTabFragment mainTabFragment) {
        this.fragment = mainTabFragment;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int pos, long j) {
        String selectedItem = (String) adapterView.getItemAtPosition(pos);
        if (MainActivity.serversJson != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.fragment.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            // The position is put before the lookup, so it is committed even when the lookup or
            // decryption throws. In that case the address and name keep their old values; for
            // example, position 2 is stored alongside the previous address.
            editor.putInt("current_ip", pos);
            try {
                String encAddr = MainActivity.serversJson.getString(selectedItem);
                String currentAddr = MainActivity.decrypt(encAddr);
                editor.putString("current_address", currentAddr);
                editor.putString("current_server_name", selectedItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
            editor.commit();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
