/*
 * Moves outgoing packets from the VPN interface to the server channel. Each pass reads one packet,
 * waits up to five seconds for the channel to accept writes, prefixes the packet with its 4-byte
 * length, compresses that through BitVPN.compressPackets and writes a frame of marker, compressed
 * length and compressed bytes. Sent bytes are added to AppConfig.uploadTotal and broadcast; the
 * loop ends when stop() sets its flag or on any exception.
 */
package com.seldetec.vpn.seldetec;

import android.content.Intent;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

public final class TunReader implements Runnable {
    private static byte[] header = {96};
    private BitVPN vpn = null;
    private Object lock = null;
    private LinkedBlockingDeque queue = null;
    private FileInputStream tunInput = null;
    /**
     * Must be array-backed, since run reads into array(); a direct buffer throws
     * UnsupportedOperationException there.
     */
    private ByteBuffer readBuffer = null;
    private ByteBuffer lengthBuffer = null;
    private ByteBuffer compressedLengthBuffer = ByteBuffer.allocate(4);
    private boolean reading = true;
    private String logTag = "VPN Interface Reader";
    private boolean stopped = false;
    private boolean stopRequested = false;
    private ByteBuffer inputBuffer = ByteBuffer.allocateDirect(8192);
    private ByteBuffer mergedBuffer = ByteBuffer.allocateDirect(16384);
    /**
     * compressPackets is expected to leave this flipped, data from position to limit, because its
     * limit is sent as the length and the write drains it from its position.
     */
    private ByteBuffer compressedBuffer = ByteBuffer.allocateDirect(4096);
    private SocketChannel channel = null;
    private Selector selector = null;

    TunReader(FileInputStream tunInput, ByteBuffer lengthBuffer, ByteBuffer readBuffer, BitVPN vpnInstance, SocketChannel channel) {
        this.tunInput = tunInput;
        this.readBuffer = readBuffer;
        this.lengthBuffer = lengthBuffer;
        this.vpn = vpnInstance;
        this.channel = channel;
        try {
            this.selector = Selector.open();
            // The channel must be non-blocking or register throws IllegalBlockingModeException,
            // which is not an IOException; if opening fails, selector stays null and run ends on
            // its first packet.
            this.channel.register(this.selector, SelectionKey.OP_WRITE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        try {
            this.tunInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Closing the selector wakes a thread waiting in select and makes later selector calls
            // throw, which run's catch-all turns into leaving the loop.
            this.selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopRequested = true;
    }

    @Override
    public final void run() {
        while (!this.stopRequested) {
            try {
                if (this.reading) {
                    int bytesRead;
                    bytesRead = tunInput.read(readBuffer.array());
                    if (bytesRead > 0) {
                        // If no write readiness comes within 5000 ms no key is selected, the inner
                        // loop doesn't run and the packet just read is not sent.
                        selector.select(5000);
                        Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                        while (iterator.hasNext()) {
                            SelectionKey key = iterator.next();
                            iterator.remove();
                            SocketChannel sink = (SocketChannel) key.channel();
                            // Position is 0 after the clear below, so limiting to bytesRead makes
                            // the put copy only the packet.
                            readBuffer.limit(bytesRead);
                            lengthBuffer.putInt(bytesRead);
                            lengthBuffer.flip();
                            mergedBuffer.put(lengthBuffer);
                            mergedBuffer.put(readBuffer);
                            // Example: a 60-byte packet gives 64 merged bytes, the length 60 then
                            // the packet, and 64 is passed as the size to compress.
                            mergedBuffer.flip();
                            vpn.compressPackets(mergedBuffer, mergedBuffer.limit(), compressedBuffer);
                            compressedLengthBuffer.putInt(compressedBuffer.limit());
                            compressedLengthBuffer.flip();
                            // Frame sent upstream: marker byte, compressed length, compressed payload
                            ByteBuffer[] bufferArray = new ByteBuffer[3];
                            bufferArray[0] = ByteBuffer.wrap(header);
                            bufferArray[1] = compressedLengthBuffer;
                            bufferArray[2] = compressedBuffer;
                            // A gathering write drains its buffers in order, so an unfinished
                            // marker or length leaves compressedBuffer untouched and checking it
                            // alone is enough.
                            long written = sink.write(bufferArray);
                            // A busy channel may take only part of the frame; the rest follows.
                            while (compressedBuffer.hasRemaining()) {
                                written += sink.write(bufferArray);
                            }
                            // Counts the whole frame: 50 compressed bytes add 55, including the
                            // marker and length.
                            AppConfig.uploadTotal += written;
                            Intent broadcastintent = new Intent(AppConfig.uploadAction);
                            broadcastintent.putExtra("transferred", (int) written);
                            vpn.broadcastManager.sendBroadcast(broadcastintent);
                            mergedBuffer.clear();
                            compressedLengthBuffer.clear();
                            readBuffer.clear();
                            lengthBuffer.clear();
                            compressedBuffer.clear();
                            Thread.sleep(2);
                        }
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                break;
            } catch (InterruptedException e2) {
                e2.printStackTrace();
                break;
            } catch (Exception e3) {
                e3.printStackTrace();
                break;
            }
        }
        stopped = true;
        Log.i(logTag, "Interface reader thread interrupted");
    }
}
