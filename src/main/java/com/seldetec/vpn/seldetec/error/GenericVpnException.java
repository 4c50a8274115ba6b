/*
 * Checked exception for VPN failures, carrying a caller-supplied message.
 */
package com.seldetec.vpn.seldetec.error;

public final class GenericVpnException extends Exception {

    public GenericVpnException(String message) {
        super(message);
    }
}
