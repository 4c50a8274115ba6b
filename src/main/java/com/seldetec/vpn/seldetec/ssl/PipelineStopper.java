/*
 * Frees a pipeline's resources on its own thread: it closes the connection, which ends any blocked
 * socket read in the downlink pump, and the descriptor.
 */
package com.seldetec.vpn.seldetec.ssl;

import java.io.IOException;

/**
 * Takes care of freeing the resources associated with a given PacketHandler pipeline
 */
final class PipelineStopper implements Runnable {

    private PacketPipeline handler;

    PipelineStopper(PacketPipeline h) {
        this.handler = h;
    }

    @Override
    public final void run() {
        try {
            this.handler.connection.close();
            this.handler.descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The 200 ms pause gives the pumps time to exit before shutdown; an interrupt forces
            // shutdownNow instead.
            Thread.sleep(200);
            this.handler.executor.shutdown();
        } catch (InterruptedException e1) {
            this.handler.executor.shutdownNow();
        }
    }
}
