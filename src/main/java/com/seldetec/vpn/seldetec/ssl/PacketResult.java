package com.seldetec.vpn.seldetec.ssl;

/**
 * Simple class to be used as the return type for PacketDecoders.
 * Wraps the decompressed bytes in a neat abstract container, with
 * subclasses being able to override every container and the
 * return type is defined by this class, but can be implemented
 * in ANY way.
 */
public abstract class PacketResult {
    public static int TYPE_DATA = 1;

    public abstract byte[] getBytes();

    public abstract int getLength();

    public abstract int getOffset();

    public abstract int getType();
}
