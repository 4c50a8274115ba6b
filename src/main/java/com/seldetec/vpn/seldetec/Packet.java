/*
 * A mutable holder for one packet's bytes and its metadata: size, use count, last read time,
 * protocol, address and port. It has three preallocated buffers and a lock object; fields are
 * public and the accessors are thin.
 */
package com.seldetec.vpn.seldetec;

import java.nio.ByteBuffer;

public class Packet {
    public byte[] packet = null;
    public int size = 0;

    public int numUsed = 0;
    public long lastTimeRead = 0;
    public short protocol = 0x03;
    public String ipAddress="";
    public short port=0;
    public  ByteBuffer buffer=null;
    public  ByteBuffer sliceHolder=null;
    public  ByteBuffer packetBuffer = null;

    private int mId=0;
    /**
     * Intended for callers to synchronize on; nothing in this class locks it.
     */
    public final Object lock=new Object();

    public Packet() {
        // Allocates one direct buffer of 3072 bytes and two heap buffers of 2048 and 32768 bytes.
        // Both allocating constructors use the same sizes and differ only in the id.
        buffer=ByteBuffer.allocateDirect(3072);
        sliceHolder=ByteBuffer.allocate(2048);
        packetBuffer = ByteBuffer.allocate(32768);
    }

    public Packet(int id){
        this.mId=id;
        buffer=ByteBuffer.allocateDirect(3072);
        sliceHolder=ByteBuffer.allocate(2048);
        packetBuffer = ByteBuffer.allocate(32768);
    }

    // creates a packet without allocating any buffers
    public Packet(boolean lightweight) {}

    public byte[] getPacket() {
        return packet;
    }

    public long getLastTimeRead() {
        return lastTimeRead;
    }
    public String ipPort(){
        return ipAddress+port;
    }
    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
    public int getNumUsed() {
        return numUsed;
    }

    public int id() {
        return mId;
    }

    public void setPacket(byte[] packet) {
        this.packet = packet;
    }
}
