package com.seldetec.vpn.seldetec;

import com.seldetec.vpn.seldetec.error.SendCallback;

/**
 * Listener whose start and stop do nothing.
 */
final class NoOpVpnListener implements SendCallback {
    private BitVPN vpn;

    NoOpVpnListener(BitVPN vpn) {
        this.vpn = vpn;
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onStart() {
    }
}
