package com.seldetec.vpn.seldetec;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp callback that ignores the reply to the request that BitVPN.stopTunReader sends.
 */
final class NoOpVpnListener implements Callback {
    private BitVPN vpn;

    NoOpVpnListener(BitVPN vpn) {
        this.vpn = vpn;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
    }

    @Override
    public final void onResponse(Call call, Response response) {
    }
}
