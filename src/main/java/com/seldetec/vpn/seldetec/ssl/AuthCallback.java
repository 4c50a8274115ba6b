package com.seldetec.vpn.seldetec.ssl;

/**
 * Used by the login threads to relay login status
 */
public interface AuthCallback {

    /**
     * Called after the Authenticator receives a response from
     * the VPN server with the authentication details.
     *
     * @param session A completed SessionConfiguration object.
     */
    void onAuthenticated(SessionConfig session);

    /**
     * Called when an error occurs while authenticating.
     *
     * @param message Message describing what happened
     * @param e       Exception that caused the error
     */
    void onAuthError(String message, Exception e);
}
