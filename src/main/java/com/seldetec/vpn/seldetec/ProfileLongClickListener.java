/*
 * On a long press of the profile spinner, shows a toast and runs ProfileReloadTask on a new
 * thread, so MainActivity.downloadConfigs runs off the UI thread; returning true consumes the
 * press.
 */
package com.seldetec.vpn.seldetec;

import android.view.View;

final class ProfileLongClickListener implements View.OnLongClickListener {
    final MainTabFragment fragment;

    ProfileLongClickListener(MainTabFragment mainTabFragment) {
        this.fragment = mainTabFragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.fragment.getActivity().runOnUiThread(new ToastMessageRunnable(this.fragment, "Reloading configuration..."));

        new Thread(new ProfileReloadTask(this)).start();
        return true;
    }
}
