/*
 * Background job behind the reload icon: passes the fragment's activity to
 * MainActivity.fetchBackupServers.
 */
package com.seldetec.vpn.seldetec;

final class ServerLoadTask implements Runnable {
    private ReloadServersClickListener listener;

    ServerLoadTask(ReloadServersClickListener reloadServersClickListener) {
        this.listener = reloadServersClickListener;
    }

    @Override
    public final void run() {
        MainActivity.fetchBackupServers(this.listener.fragment.getActivity());
    }
}
