package com.seldetec.vpn.seldetec.ssl;

import com.seldetec.vpn.seldetec.Stoppable;

public interface TunnelListener {

    void onStatusChanged(Stoppable s);

    void onRunningChanged(boolean b);
}
