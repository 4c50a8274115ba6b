package com.seldetec.vpn.seldetec.ssl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Used to encode data coming from the local TUN2SOCKS module.
 * <p/>
 * The TUN2SOCKS module will write a TCP data to this class by means of the
 * encode() API. The data is compressed and a tiered header is added to it.
 * <p/>
 * The resulting packet is used to return a PacketResult object.
 */
public class LocalPacketEncoder implements PacketEncoder {

    static {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("lzo-static");
        System.loadLibrary("packet_parser");
    }

    private static byte[] headerMarkerA = new byte[]{0x60};
    private static byte[] headerMarkerB = new byte[]{(byte) 0xf0};
    private ByteBuffer inDirect;
    private ByteBuffer outDirect;
    private ByteBuffer inHeap;
    private byte[] inBytes;

    private BufferedPacket result = new BufferedPacket();

    /**
     * Class constructor
     */
    public LocalPacketEncoder() {
        this.inDirect = ByteBuffer.allocateDirect(10240);
        this.outDirect = ByteBuffer.allocateDirect(10240);
        this.inBytes = new byte[5 * 1024];
        this.inHeap = ByteBuffer.allocate(5 * 1024);
    }

    /**
     * Encodes a data packet received from the tun2socks module.
     * <p/>
     * This method's job is to compress the received data and add a tiered
     * header to it.
     *
     * @param is InputStream provided by the associated TUN2SOCKS module.
     *           The stream is open while there is data persisting in it.
     * @return <code>PacketResult</code> object
     */
    @Override
    public final PacketResult encode(InputStream is) throws IOException {
        ((Buffer) inHeap).clear();
        int actual = is.read(inBytes);
        if (actual == -1) {
            throw new EOFException("End of the tun stream");
        }
        inHeap.putInt(actual);
        inHeap.put(inBytes, 0, actual);
        int inLen = inHeap.position();

        byte[] in = inHeap.array();
        byte[] out = inBytes;

        inDirect.put(in, 0, inLen);
        int outLen = compress(inDirect, inDirect.position(), outDirect);
        outDirect.get(out, 0, outLen);

        ((Buffer) inDirect).clear();
        ((Buffer) outDirect).clear();

        ((Buffer) inHeap).clear();
        inHeap.put(headerMarkerA);
        inHeap.putInt(outLen + 5);
        inHeap.put(headerMarkerB);
        inHeap.putInt(inLen);
        inHeap.put(inBytes, 0, outLen);

        final int poslen = inHeap.position();
        ((Buffer) inHeap).rewind();
        inHeap.get(result.buffer, 0, poslen);

        result.length = poslen;
        result.offset = 0;
        return result;
    }

    /**
     * Native C method to compress an array of bytes
     * <p/>
     * The libraries that will perform the compression are >> NOT << java classes,
     * hence the need for native calls
     *
     * @param in         ByteBuffer object containing data to be compressed (or compressed direct)
     * @param inputLen   number of bytes to compress
     * @param compressed the resulting compressed data
     * @return length of the compressed data
     */
    public native int compress(ByteBuffer in, int inputLen, ByteBuffer compressed);
}
