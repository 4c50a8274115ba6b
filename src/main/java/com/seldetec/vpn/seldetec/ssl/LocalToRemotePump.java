package com.seldetec.vpn.seldetec.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class, which given a <code>PacketHandler</code> instance, acts as an
 * independent thread to ferry packets from the local VpnService to the
 * remote VPN Server
 */
final class LocalToRemotePump implements Runnable {

    private PacketHandler handler;

    LocalToRemotePump(PacketHandler h) {
        this.handler = h;
    }

    @Override
    public final void run() {
        try {
            FileInputStream fis = new FileInputStream(this.handler.getDescriptor().getFileDescriptor());
            OutputStream os = this.handler.getConnection().openOutputStream();

            PacketEncoder encoder = new LocalPacketEncoder();
            while (handler.running) {
                PacketResult data = encoder.encode(fis);
                os.write(data.getBytes(), data.getOffset(), data.getLength());
                handler.trafficListener.onBytesSent(data.getLength());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Whichever pump ends first stops the pipeline, so the other pump and the service end too.
            if (handler.running) {
                handler.stop();
            }
        }
    }
}
