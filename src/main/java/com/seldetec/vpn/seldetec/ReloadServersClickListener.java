/*
 * A tap on the reload icon shows a toast and runs ServerLoadTask on a new thread, which calls
 * MainActivity.fetchBackupServers off the UI thread.
 */
package com.seldetec.vpn.seldetec;

import android.view.View;

final class ReloadServersClickListener implements View.OnClickListener {
    final MainTabFragment fragment;

    ReloadServersClickListener(MainTabFragment mainTabFragment) {
        this.fragment = mainTabFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.getActivity().runOnUiThread(new ToastMessageRunnable(this.fragment, "Reloading servers..."));

        new Thread(new ServerLoadTask(this)).start();
    }
}
