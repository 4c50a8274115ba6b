/*
 * Authentication outcomes; each constant's number matches the server code that Authenticator maps
 * to it.
 */
package com.seldetec.vpn.seldetec.ssl;

public enum AuthStatus {

    SUCCESSFUL(1),
    FAILED(2),
    DUPLICATE(4),
    EXPIRED(3),
    OVERLOAD(5);

    private int code = 0;

    AuthStatus(int c) {
        code = c;
    }

    public static AuthStatus[] copyOfValues() {
        return values().clone();
    }
}
