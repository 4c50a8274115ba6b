package com.seldetec.vpn.seldetec.ssl;

import android.os.ParcelFileDescriptor;

/**
 * The <code>PacketHandler</code> instance takes packets from the VPN server
 * and returns them to the native TUN2SOCKS side through the descriptor.
 * Simultaneously, it also encapsulates the data from the local TUN2SOCKS
 * module, and passes it onto the SocketConnection connected to the
 * proxy.
 */

public final class PacketHandler extends PacketPipeline {

    //Debug tag to be used in logging
    private String tag = "PacketHandler";

    /**
     * Class constructor
     *
     * @param descriptor ParcelFileDescriptor from TUN2SOCKS
     * @param connection the SocketConnection established to communicate with the proxy server
     * @param counter    receives the number of bytes sent and received
     */
    public PacketHandler(ParcelFileDescriptor descriptor, SocketConnection connection, TrafficCounter counter) {
        super(descriptor, connection, counter);
    }

    /**
     * Returns the task that ferries packets from the descriptor to the remote server.
     */
    @Override
    final Runnable createUplinkTask() {
        return new LocalToRemotePump(this);
    }

    ;

    @Override
    final Runnable createDownlinkTask() {
        return new RemoteToLocalPump(this);
    }

    ;
}
