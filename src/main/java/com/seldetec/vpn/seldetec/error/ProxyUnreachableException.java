package com.seldetec.vpn.seldetec.error;

/**
 * Thrown when we are unable to reach the Proxy server
 * (which is then supposed to connect us to the VPN
 * server)
 */
public final class ProxyUnreachableException extends Exception {

    public ProxyUnreachableException() {
        super("Could not reach the remote VPN server through the proxy server");
    }
}
