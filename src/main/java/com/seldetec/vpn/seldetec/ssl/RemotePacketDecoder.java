package com.seldetec.vpn.seldetec.ssl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Class that receives data from the remote VPN server, decompressing it and
 * removing the tiered header by it, before writing to the local TUN2SOCKS module
 */
public class RemotePacketDecoder implements PacketDecoder {

    static {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("lzo-static");
        System.loadLibrary("packet_parser");
    }

    private String logTag = "RemotePacketDecoder";
    private ByteBuffer inDirect;
    private ByteBuffer outDirect;
    private byte[] buffer = new byte[10240];
    private BufferedPacket result = new BufferedPacket();

    /**
     * Class cosntructor
     */
    public RemotePacketDecoder() {
        this.inDirect = ByteBuffer.allocateDirect(10240);
        this.outDirect = ByteBuffer.allocateDirect(10240);
    }

    /**
     * Receives data from the remote VPN server, and decompresses it.
     * <p/>
     * The remote VPN server sends compressed data with a tiered header. We
     * decompress it and strip the header, so the payload can be written to the
     * local TUN2SOCKS module.
     *
     * @param is_ <code>InputStream</code> object to receive data from javax.ssl layer
     */
    @Override
    public final PacketResult decode(InputStream is_) throws IOException {
        DataInputStream is = new DataInputStream(is_);
        int len = is.readInt() - 5; // 1 byte for type, 4 for int len
        byte type = is.readByte();
        int originalPayloadLen = is.readInt();
        int net;
        int totalRead;

        if (len == -1 || type == -1 || originalPayloadLen == -1) {
            throw new IOException("EOF reached. Aborting read");
        }
        if (len < 0 || len > buffer.length || len > inDirect.capacity()) {
            throw new IOException("Malformed packet gotten");
        }
        totalRead = 0;
        while (totalRead != len) {
            net = is.read(buffer, totalRead, len - totalRead);
            if (net == -1) {
                throw new IOException("EOF reached, aborting read");
            }
            totalRead += net;
        }

        byte[] in = buffer;
        byte[] out = buffer;

        inDirect.put(in, 0, totalRead);

        int decompressLen;
        decompressLen = decompress(inDirect, totalRead, outDirect);
        if (decompressLen < 0 || decompressLen > outDirect.capacity() || decompressLen > out.length) {
            ((Buffer) inDirect).clear();
            ((Buffer) outDirect).clear();
            throw new IOException("Malformed packet gotten");
        }
        outDirect.get(out, 0, decompressLen);

        ((Buffer) inDirect).clear();
        ((Buffer) outDirect).clear();

        is = new DataInputStream(new ByteArrayInputStream(buffer, 0, decompressLen));

        len = is.readInt() - 1; //1 for type
        type = is.readByte();
        if (len < 0 || len > result.buffer.length) {
            throw new IOException("Malformed packet gotten");
        }
        if (is.read(result.buffer, 0, len) != len) {
            throw new IOException("Malformed packet gotten");
        }
        result.offset = 0;
        result.length = len;
        result.type = type;

        is.close();
        return result;
    }

    /**
     * Native C method to decompress bytes received from remote VPN server
     *
     * @param in       ByteBuffer object containing data to be decompressed (or decompressed direct)
     * @param inputLen number of bytes to decompress
     * @return length of the decompressed data
     */
    public native int decompress(ByteBuffer in, int inputLen, ByteBuffer decompressed);
}
