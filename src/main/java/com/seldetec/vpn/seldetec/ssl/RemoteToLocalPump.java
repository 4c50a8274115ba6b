package com.seldetec.vpn.seldetec.ssl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class that continously receives data from the remote VPN Server and writes it to the
 * locally-running <code>FileDescriptor</code>
 */
final class RemoteToLocalPump implements Runnable {

    private PacketHandler handler;

    RemoteToLocalPump(PacketHandler h) {
        this.handler = h;
    }

    @Override
    public final void run() {
        try {
            FileOutputStream fos = new FileOutputStream(this.handler.getDescriptor().getFileDescriptor());
            InputStream is = this.handler.getConnection().openInputStream();

            PacketDecoder decoder = new RemotePacketDecoder();
            PacketResult r;
            while (handler.running) {
                r = decoder.decode(is);
                if (r.getType() == PacketResult.TYPE_DATA) {
                    fos.write(r.getBytes(), r.getOffset(), r.getLength());
                    handler.trafficListener.onBytesReceived(r.getLength());
                }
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
