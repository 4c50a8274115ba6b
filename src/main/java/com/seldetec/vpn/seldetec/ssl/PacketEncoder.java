package com.seldetec.vpn.seldetec.ssl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Used to encode the data coming from the TUN2SOCKS bridge, adding
 * a tiered header specifying packet type and length, and compressing
 * the packet by LZO. The resulting compressed content is returned
 * ready to be written to the TLS socket.
 */
public interface PacketEncoder {

    /**
     * The payload workhorse.
     * <p/>
     * This method takes the data read from the InputStream (after TUN2SOCKs
     * gets the TCP connection at its end), compresses it, and adds the
     * tiered header
     *
     * @param source InputStream object from which to draw data
     * @return <code>PacketResult</code> containing the compressed content
     * @throws IOException
     */
    PacketResult encode(InputStream source) throws IOException;
}
