package com.seldetec.vpn.seldetec.error;

/**
 * Thrown to indicate that we cannot receive necessary configuration
 * information from the remote server.
 */
public final class ConfigReceiveException extends Exception {
    public ConfigReceiveException() {
        super("Could not receive VPN configuration from VPN server");
    }
}
