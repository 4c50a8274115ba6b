package com.seldetec.vpn.seldetec.ssl;

/**
 * Classes which implement this interface can receive status
 * updates from the SocketConnection implementation passed to them
 * by the parent thread
 */
public interface ConnectionListener {

    /**
     * Called when a connection event occurs
     */
    void onConnected();

    /**
     * Called when an error occurs with the connection
     * to the remote server
     *
     * @param e Any Exception thrown by Socket
     */
    void onConnectionError(Exception e);

    /**
     * Called once the proxy reports the tunnel to the remote
     * server as established
     */
    void onTunnelEstablished();
}
