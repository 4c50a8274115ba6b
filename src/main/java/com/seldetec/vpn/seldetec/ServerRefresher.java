package com.seldetec.vpn.seldetec;

/**
 * Runnable that refreshes the given MainActivity by downloading configs and then fetching servers,
 * in that order.
 */
final class ServerRefresher implements Runnable {
  private MainActivity activity;
      ServerRefresher(MainActivity activity) {
        this.activity = activity;
      }

      public final void run() {
        MainActivity.downloadConfigs(activity);
        MainActivity.fetchServers(activity);
      }
}
