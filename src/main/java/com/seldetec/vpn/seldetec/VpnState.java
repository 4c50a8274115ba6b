/*
 * Lists four connection states numbered 1 to 4 in order. copyValues returns a separate copy of the
 * constant array.
 */
package com.seldetec.vpn.seldetec;

/**
 * VPN connection states.
 */
public enum VpnState {
    Starting(1),
    Started(2),
    Stopping(3),
    Stopped(4);

    private int value = 1;
    VpnState(int newValue) {
        this.value = newValue;
    }

    public static VpnState[] copyValues() {
        return values().clone();
    }
}
