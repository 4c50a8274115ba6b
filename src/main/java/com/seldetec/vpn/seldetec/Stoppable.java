package com.seldetec.vpn.seldetec;

/**
 * Told through stop() that the SSL service it was handed to is destroyed; the app's listeners then
 * connect again.
 */
public interface Stoppable {
    void stop();
}
