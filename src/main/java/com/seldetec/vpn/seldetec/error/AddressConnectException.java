package com.seldetec.vpn.seldetec.error;

/**
 * Thrown when we cannot connect to the address
 * supplied.
 */
public final class AddressConnectException extends Exception {


    public AddressConnectException() {
        super("Could not connect to supplied address");
    }
}
