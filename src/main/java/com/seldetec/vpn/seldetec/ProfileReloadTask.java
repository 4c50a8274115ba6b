/*
 * Background job behind the profile long press: passes the fragment's activity to
 * MainActivity.downloadConfigs.
 */
package com.seldetec.vpn.seldetec;

final class ProfileReloadTask implements Runnable {
    private ProfileLongClickListener listener;

    ProfileReloadTask(ProfileLongClickListener profileLongClickListener) {
        this.listener = profileLongClickListener;
    }

    @Override
    public final void run() {
        MainActivity.downloadConfigs(this.listener.fragment.getActivity());
    }
}
