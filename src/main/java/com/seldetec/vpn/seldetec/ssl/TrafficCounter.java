package com.seldetec.vpn.seldetec.ssl;

/**
 * Interface to be implemented by classes that need to receive periodic updates on how much
 * data was sent, and how much data was received.
 */
public interface TrafficCounter {

    //Called after encoded data has been written to the SocketConnection
    void onBytesSent(int bytesSent);

    //Called after decoded data has been written to the local descriptor
    void onBytesReceived(int bytesReceived);
}
