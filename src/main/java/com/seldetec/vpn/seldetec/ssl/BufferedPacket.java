package com.seldetec.vpn.seldetec.ssl;

/**
 * The <code>BufferedPacket</code> class is used for the return type of
 * the PacketDecoder and PacketEncoder implementor - the static byte[]
 * which the Decoder is supposed to fill up with the uncompressed data,
 * is pushed into this struct, which is then passed onto the appropriate
 * writer.
 */
public final class BufferedPacket extends PacketResult {

    byte[] buffer = new byte[4096];
    int length = 0;
    int offset = 0;
    int type = TYPE_DATA;

    @Override
    public final byte[] getBytes() {
        return buffer;
    }

    @Override
    public final int getLength() {
        return length;
    }

    @Override
    public final int getOffset() {
        return offset;
    }

    @Override
    public final int getType() {
        return this.type;
    }
}
