/*
 * A long press on the server spinner shows a toast and runs ServerReloadTask on a new thread;
 * returning true consumes the press so no click follows.
 */
package com.seldetec.vpn.seldetec;

import android.view.View;

final class ServerLongClickListener implements View.OnLongClickListener {
    final MainTabFragment fragment;

    ServerLongClickListener(MainTabFragment mainTabFragment) {
        this.fragment = mainTabFragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.fragment.getActivity().runOnUiThread(new ToastMessageRunnable(this.fragment, "Reloading servers..."));

        new Thread(new ServerReloadTask(this)).start();
        return true;
    }
}
