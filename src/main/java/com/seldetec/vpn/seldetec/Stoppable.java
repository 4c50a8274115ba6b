package com.seldetec.vpn.seldetec;

/**
 * Something that can be shut down by one call.
 */
public interface Stoppable {
    void stop();
}
