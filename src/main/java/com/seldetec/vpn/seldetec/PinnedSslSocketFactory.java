/*
 * SSL socket factory that trusts only the certificate read from an app asset and limits every SSL
 * socket it makes to TLSv1.2. The constructor turns that certificate into trust managers for a
 * private TLS context; each createSocket overload asks that context's factory for the socket and
 * passes it through enableTls12, while the cipher-suite queries go straight to the same factory.
 */
package com.seldetec.vpn.seldetec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class PinnedSslSocketFactory extends SSLSocketFactory {
    /**
     * Asset name opened through AppConfig.openAsset; the file must hold an X.509 certificate in
     * PEM or DER form.
     */
    private static String certAsset = "seldetec.crt";
    private SSLSocketFactory delegate;

    public PinnedSslSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream caInput = new BufferedInputStream(AppConfig.openAsset(certAsset));
        Certificate ca;
        try {
            ca = certFactory.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            // Closed in finally so the asset stream is released even when parsing throws; that
            // exception still leaves the constructor.
            caInput.close();
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and password creates an empty store; setting an entry before
        // any load throws KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // Built from a store holding only that certificate, these trust managers accept a server
        // chain only if it leads to it.
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered, and null picks the
        // default random source.
        context.init(null, tmf.getTrustManagers(), null);
        this.delegate = context.getSocketFactory();
    }

    private static Socket enableTls12(Socket socket) {
        // Null and non-SSL sockets are returned untouched; an SSL socket gets TLSv1.2 as its only
        // protocol, so a server without it fails the handshake.
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override
    public final Socket createSocket() throws IOException {
        return enableTls12(this.delegate.createSocket());
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return enableTls12(this.delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(this.delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port) throws IOException {
        return enableTls12(this.delegate.createSocket(address, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the SSL
        // socket also closes that one.
        return enableTls12(this.delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }
}
