/*
 * Checks the packet framing of both tunnels against LZO1X from the anarres library. On the SSL
 * path, the frame LocalPacketEncoder sends is unpacked by hand, and a server-style frame is built
 * for RemotePacketDecoder to read. On the plain path, TunReader reads a packet from a temporary
 * file and sends a frame over a loopback socket pair, and BitVPN.decompressPackets writes that
 * frame into another temporary file that acts as the tun. A trailing partial frame must be left
 * unconsumed, and data that is not LZO must be refused.
 */
package com.seldetec.vpn.seldetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.seldetec.vpn.seldetec.ssl.LocalPacketEncoder;
import com.seldetec.vpn.seldetec.ssl.PacketResult;
import com.seldetec.vpn.seldetec.ssl.RemotePacketDecoder;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.LzoTransformer;
import org.anarres.lzo.lzo_uintp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The JNI library: LZO framing of the SSL tunnel and of the plain tunnel. */
@RunWith(RobolectricTestRunner.class)
public class NativePacketTest {
    /**
     * Repeated words give LZO something to compress; the same bytes serve as the packet in every
     * test.
     */
    private final byte[] ip = "E pretend IPv4 packet, packet, packet, packet, packet".getBytes();

    /**
     * Runs LZO1X in either direction into a buffer of outSize bytes. n starts as that capacity and
     * comes back as the number of bytes written, so the result is trimmed to it. Any return code
     * other than LZO_E_OK fails the test, including output that does not fit.
     */
    private static byte[] lzo(boolean compress, byte[] in, int outSize) {
        byte[] out = new byte[outSize];
        lzo_uintp n = new lzo_uintp(outSize);
        LzoLibrary lib = LzoLibrary.getInstance();
        int rc = compress ? lib.newCompressor(LzoAlgorithm.LZO1X, null).compress(in, 0, in.length, out, 0, n)
                : lib.newDecompressor(LzoAlgorithm.LZO1X, null).decompress(in, 0, in.length, out, 0, n);
        assertEquals(LzoTransformer.LZO_E_OK, rc);
        return Arrays.copyOf(out, n.value);
    }

    /**
     * Builds a frame with a 4-byte big-endian length, the 0xf0 byte, the 4-byte uncompressed
     * length and then the compressed bytes. The length counts everything after itself, so 30
     * compressed bytes give 35.
     */
    private static byte[] sslDownFrame(byte[] inner, byte[] compressed) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(compressed.length + 5);
        out.writeByte(0xf0);
        out.writeInt(inner.length);
        out.write(compressed);
        return bytes.toByteArray();
    }

    @Test
    public void sslPacketComesBackWholeAfterServerReframing() throws IOException {
        PacketResult up = new LocalPacketEncoder().encode(new ByteArrayInputStream(ip));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(up.getBytes(), up.getOffset(), up.getLength()));
        // The outgoing frame is the same layout as sslDownFrame, prefixed by a 0x60 byte.
        assertEquals(0x60, in.readByte());
        byte[] compressed = new byte[in.readInt() - 5];
        assertEquals((byte) 0xf0, in.readByte());
        int plainLength = in.readInt();
        in.readFully(compressed);
        // 8192 bytes is the output capacity; the decompressed block is a 4-byte packet length
        // followed by the packet.
        ByteBuffer plain = ByteBuffer.wrap(lzo(false, compressed, 8192));
        // The declared uncompressed length must match what LZO actually produced.
        assertEquals(plainLength, plain.limit());
        byte[] packet = new byte[plain.getInt()];
        plain.get(packet);
        assertArrayEquals(ip, packet);

        // The server answers as RemotePacketDecoder reads: length + 1, type, packet, LZO, outer header.
        byte[] inner = ByteBuffer.allocate(packet.length + 5).putInt(packet.length + 1)
                .put((byte) PacketResult.TYPE_DATA).put(packet).array();
        // The reply inside carries the packet length plus one for the type byte, then the type,
        // then the packet. The decoder must undo both the LZO and the outer header.
        PacketResult down = new RemotePacketDecoder().decode(
                new ByteArrayInputStream(sslDownFrame(inner, lzo(true, inner, 8192))));
        assertEquals(PacketResult.TYPE_DATA, down.getType());
        assertArrayEquals(ip, Arrays.copyOfRange(down.getBytes(), down.getOffset(), down.getOffset() + down.getLength()));
    }

    @Test
    public void tunReaderFrameIsWrittenToTheTunAndPartialFrameWaits() throws Exception {
        // get() does not run onCreate, so the broadcast manager field is filled in by hand.
        BitVPN vpn = Robolectric.buildService(BitVPN.class).get();
        vpn.broadcastManager = LocalBroadcastManager.getInstance(vpn);
        // tunIn holds the one packet TunReader will read; tunOut collects what decompressPackets
        // writes.
        File tunIn = File.createTempFile("tun-in", null), tunOut = File.createTempFile("tun-out", null);
        Files.write(tunIn.toPath(), ip);
        Packet packet = new Packet(0);
        // The frame read from the socket is copied into this Packet's buffer so it can be fed back
        // to decompressPackets.
        ByteBuffer frame = packet.buffer;
        // Port 0 lets the system pick a free loopback port; channel is TunReader's end and peer is
        // the end the test reads.
        try (ServerSocketChannel server = ServerSocketChannel.open()
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel channel = SocketChannel.open(server.getLocalAddress());
             SocketChannel peer = server.accept()) {
            channel.configureBlocking(false);
            TunReader reader = new TunReader(new FileInputStream(tunIn), ByteBuffer.allocate(4), ByteBuffer.allocate(8192), vpn, channel);
            Thread thread = new Thread(reader);
            thread.start();
            // The 10-second timeout makes a frame that never arrives fail the read instead of
            // hanging.
            peer.socket().setSoTimeout(10000);
            DataInputStream up = new DataInputStream(peer.socket().getInputStream());
            // On this path the frame is the marker byte, a 4-byte compressed length and the
            // compressed bytes, with no uncompressed length field.
            byte marker = up.readByte();
            byte[] compressed = new byte[up.readInt()];
            up.readFully(compressed);
            frame.put(marker).putInt(compressed.length).put(compressed);
            // stop and join make sure the reader thread has finished before the socket pair
            // closes.
            reader.stop();
            thread.join();
        }
        // whole is the size of one complete frame.
        int whole = frame.position();
        // Appends the frame's first 8 bytes again (marker, length and three data bytes), so a
        // second frame begins but its data stops short.
        for (int i = 0; i < 8; i++) frame.put(frame.get(i));
        frame.flip();
        try (ParcelFileDescriptor tun = ParcelFileDescriptor.open(tunOut, ParcelFileDescriptor.MODE_READ_WRITE)) {
            vpn.makeFdBlocking(tun.getFd());
            vpn.decompressPackets(frame, frame.limit(), packet, tun.getFd(), new ArrayList());
        }
        // Only the complete frame is consumed; the 8 trailing bytes stay for a later read.
        assertEquals(whole, packet.getNumUsed());
        // The tun file receives the packet exactly once.
        assertArrayEquals(ip, Files.readAllBytes(tunOut.toPath()));
    }

    @Test
    public void framesThatAreNotLzoAreRefused() throws Exception {
        // Four bytes that are not a valid LZO stream.
        byte[] junk = {9, 9, 9, 9};
        assertThrows(IOException.class, () -> new RemotePacketDecoder().decode(
                new ByteArrayInputStream(sslDownFrame(new byte[64], junk))));

        BitVPN vpn = Robolectric.buildService(BitVPN.class).get();
        File tunOut = File.createTempFile("tun-out", null);
        Packet packet = new Packet(0);
        // A plain-path frame: 0x60, a length of 4 and the junk, flipped so its limit is the
        // frame's end.
        packet.buffer.put((byte) 0x60).putInt(junk.length).put(junk).flip();
        try (ParcelFileDescriptor tun = ParcelFileDescriptor.open(tunOut, ParcelFileDescriptor.MODE_READ_WRITE)) {
            vpn.decompressPackets(packet.buffer, packet.buffer.limit(), packet, tun.getFd(), new ArrayList());
        }
        // More than was read: BitVPN drops the buffer as over its packet limit.
        assertTrue(packet.getNumUsed() > packet.buffer.limit());
        // Nothing reaches the tun.
        assertEquals(0, tunOut.length());
    }
}
