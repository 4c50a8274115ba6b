package com.seldetec.vpn.seldetec;

import android.app.Activity;
import android.widget.Toast;

/**
 * Runnable that refills MainActivity's config spinner from MainActivity.configJson and then shows
 * a short toast in the given activity; it touches views, so it must run on the UI thread.
 */
final class ConfigReloader implements Runnable {
  private Activity activity;
    
      ConfigReloader(Activity activity) {
        this.activity = activity;
      }

      public final void run() {
        MainActivity.populateSpinner(MainActivity.configJson, MainActivity.configSpinner);
        Toast.makeText(activity, "Config reload completed", Toast.LENGTH_SHORT)
            .show();
      }
}
