package com.seldetec.vpn.seldetec.ssl;

import com.seldetec.vpn.seldetec.HttpResponse;
import com.seldetec.vpn.seldetec.PinnedSslSocketFactory;
import com.seldetec.vpn.seldetec.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocket;

/**
 * Subclass of SocketConnection which connects over TCP, upgrades the
 * connection to TLS and opens a CONNECT tunnel through the proxy.
 */
public final class SslConnection extends SocketConnection {

    /**
     * Class constructor.
     *
     * @param address  The remote address to connect to
     * @param listener The ConnectionListener object implementing
     *                 locally
     * @throws IOException
     */
    public SslConnection(InetSocketAddress address, ConnectionListener listener) throws IOException {
        super(address, listener);
    }

    /**
     * Returns the stream for reading through the SSL connection.
     */
    @Override
    public final InputStream openInputStream() throws IOException {
        return sslSocket.getInputStream();
    }

    /**
     * Returns the stream for writing through the SSL connection.
     */
    @Override
    public final OutputStream openOutputStream() throws IOException {
        return sslSocket.getOutputStream();
    }

    //TLS socket layered over the plain TCP socket
    private SSLSocket sslSocket;

    /**
     * Opens the plain TCP connection to the remote address
     * and notifies the listener.
     */
    public final void connectTcp() throws IOException {
        this.socket.connect(address, 10000); //Connect with a max 10 sec timeout
        this.listener.onConnected();
    }

    /*
     * Turns the TCP connection into a TLS connection and asks the proxy
     * to open a tunnel to the remote address. Errors are reported to the listener.
     */
    public final void establishTunnel() {
        if (!socket.isConnected()) {
            listener.onConnectionError(new IllegalStateException("Incomplete connection"));
            return;
        }
        try {
            this.sslSocket = (SSLSocket) new PinnedSslSocketFactory().createSocket(socket, AppConfig.getHost(), 443, true);

            Method m = sslSocket.getClass().getMethod("setHostname", String.class);
            // The socket class may be non-public (Conscrypt on a JVM), so its public method is made reachable.
            m.setAccessible(true);
            m.invoke(this.sslSocket, AppConfig.getHost());
            this.sslSocket.startHandshake();

            //Ask the proxy to open a tunnel to the remote address
            String payload = String.format("CONNECT %s:%s HTTP/1.1\r\nHost: %s\r\n\r\n", address.getHostName(), address.getPort(), address.getHostName());

            OutputStream os = sslSocket.getOutputStream();
            os.write(payload.getBytes());

            InputStream is = sslSocket.getInputStream();

            HttpResponse response = new HttpHeaderReader(is).readHeader();
            byte[] buffer;
            int read;

            if (response.getContentLength() > 0) {
                buffer = new byte[response.getContentLength()];
                // The body may arrive over several reads.
                for (int got = 0; got < buffer.length; got += read) {
                    read = is.read(buffer, got, buffer.length - got);
                    if (read == -1) {
                        throw new IOException("EOF error while reading response body");
                    }
                }
            }

            if (response.getReasonPhrase().toLowerCase().equals("connection established")) {
                listener.onTunnelEstablished();
            } else {
                listener.onConnectionError(new IOException("Tunnel refused: " + response.getStatusCode() + " " + response.getReasonPhrase()));
            }

        } //IO Errors
        //Error verifying certificate
        //Error initializing SSLContext
        catch (KeyManagementException e) {
            listener.onConnectionError(e);
        } catch (NoSuchAlgorithmException e) {
            listener.onConnectionError(e);
        } catch (IOException e) {
            listener.onConnectionError(e);
        } catch (CertificateException e) {
            listener.onConnectionError(e);
        } catch (KeyStoreException e) {
            listener.onConnectionError(e);
        } catch (NoSuchMethodException e) {
            listener.onConnectionError(e);
        } catch (IllegalAccessException e) {
            listener.onConnectionError(e);
        } catch (InvocationTargetException e) {
            listener.onConnectionError(e);
        }
    }
}
