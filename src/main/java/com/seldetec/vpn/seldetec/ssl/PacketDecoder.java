package com.seldetec.vpn.seldetec.ssl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Used to decode the packet coming in from the remote VPN server,
 * reading and interpreting the tiered headers sent with it, and
 * returning a byte array with the data contents to be sent back to
 * the phone's TCP stack.
 */
public interface PacketDecoder {

    /**
     * The workhorse of an incoming packet Refinement Interface.
     * <p/>
     * Called when a SocketConnection object has an incoming packet
     *
     * @param source InputStream from which to read the bytes from
     *               the packet
     * @return <code>PacketResult</code> Object (usually <code>BufferedPacket</code>
     * @throws IOException
     */
    PacketResult decode(InputStream source) throws IOException;
}
