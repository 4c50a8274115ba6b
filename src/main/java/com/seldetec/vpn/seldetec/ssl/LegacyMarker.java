package com.seldetec.vpn.seldetec.ssl;

/**
 * Legacy marker interface implemented by the Authenticator.
 */

@Deprecated
public interface LegacyMarker {
}
