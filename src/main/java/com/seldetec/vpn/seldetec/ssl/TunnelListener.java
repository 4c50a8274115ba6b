/*
 * Callbacks for registering a stop listener and disconnecting the tunnel.
 */
package com.seldetec.vpn.seldetec.ssl;

import com.seldetec.vpn.seldetec.Stoppable;

public interface TunnelListener {

    void setStopListener(Stoppable listener);

    void disconnect(boolean giveUp);
}
