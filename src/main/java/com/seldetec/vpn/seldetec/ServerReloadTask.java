/*
 * Background job behind a long press on the server spinner: passes the fragment's activity to
 * MainActivity.fetchAlternateServers.
 */
package com.seldetec.vpn.seldetec;

final class ServerReloadTask implements Runnable {
    private ServerLongClickListener listener;

    ServerReloadTask(ServerLongClickListener serverLongClickListener) {
        this.listener = serverLongClickListener;
    }

    @Override
    public final void run() {
        MainActivity.fetchAlternateServers(this.listener.fragment.getActivity());
    }
}
