package com.seldetec.vpn.seldetec.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Abstracts the connection used to communicate with the proxy and the remote
 * server. Subclasses supply the streams through which data is read and written.
 */
public abstract class SocketConnection {

    //InetAddress to which to connect
    InetSocketAddress address;

    //Underlying plain socket
    Socket socket = null;

    //Classes that implement the ConnectionListener interface can
    //be notified of connection status
    ConnectionListener listener;

    /**
     * Class constructor - instantiates a new Socket object, upon which SSL/TLS magic is
     * eventually dropped
     */
    public SocketConnection(InetSocketAddress address, ConnectionListener listener) throws IOException {
        this.listener = listener;
        this.address = address;
        this.socket = SocketChannel.open().socket();
    }

    /**
     * Simple getter for a reference to the held socket object.
     * Used for purposes of setting up connection to the remote
     * server.
     */
    public final Socket getSocket() {
        return this.socket;
    }

    /**
     * Simple method that opens a SSL-aware InputStream
     */
    public abstract InputStream openInputStream() throws IOException;

    /**
     * Simple method that returns an OutputStream object that
     * directly writes to the underlying SSL connection, and effectively
     * the proxy server
     */
    public abstract OutputStream openOutputStream() throws IOException;

    /**
     * Closes the underlying connection to the remote server.
     *
     * @throws IOException
     */
    public final void close() throws IOException {
        if (!socket.isClosed()) {
            socket.close();
        }
    }
}
