package com.seldetec.vpn.seldetec.ssl;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A PacketPipeline is used to transport packets between the remote and local endpoints:
 * the file descriptor shared with TUN2SOCKS on one side, and a SocketConnection on the other.
 * Subclasses provide the Runnable tasks that move data in each direction.
 */
public abstract class PacketPipeline {

    //Manages task spawn
    ExecutorService executor;
    //When this transitions to false, all communication is halted
    public volatile boolean running = false;
    //Number of pool threads - one for each direction of the pipeline
    private int poolSize = 2;

    //Reference to the local IPC end of the pipeline, where we and the TUN2SOCK module
    //write data to. Data is only ever sent to the remote host
    //if it has been transferred to this end
    ParcelFileDescriptor descriptor;

    //Reference to the ENCRYPTED remote end of the pipeline
    SocketConnection connection;

    //Counts datastream
    TrafficCounter trafficListener;

    public PacketPipeline(ParcelFileDescriptor pfd, SocketConnection conn, TrafficCounter counter) {
        this.descriptor = pfd;
        this.connection = conn;
        this.trafficListener = counter;
        this.executor = Executors.newFixedThreadPool(poolSize);
    }

    ;

    //Simple passthrough getter to the Descriptor object
    public final ParcelFileDescriptor getDescriptor() {
        return this.descriptor;
    }

    /**
     * Main body of PacketHandler.
     * <p/>
     * Uses createUplinkTask() and createDownlinkTask() to get the two tasks that
     * ferry data, and runs them concurrently.
     * <p/>
     * One task reads data from the descriptor and writes it to the remote host,
     * while the other reads data from the remote host and writes it into
     * the descriptor, where it shall eventually be used by TUN2SOCKS. Blocks
     * until both tasks have completed.
     *
     * @throws <code>InterruptedException</code>
     */
    public final void runPumps() throws InterruptedException {
        this.running = true;
        List<Callable<Object>> tasks = new ArrayList<Callable<Object>>(this.poolSize);
        Runnable localTask = createUplinkTask();
        Runnable remoteTask = createDownlinkTask();

        tasks.add(Executors.callable(localTask));
        tasks.add(Executors.callable(remoteTask));

        executor.invokeAll(tasks);
    }

    ;

    /**
     * Getter for the SocketConnection - the remote (secure) end of the pipeline.
     *
     * @return SocketConnection object
     */
    public final SocketConnection getConnection() {
        return this.connection;
    }

    /**
     * Creates a Runnable.
     * <p/>
     * Concrete subclasses are responsible for creating some form of a Runnable
     * object which will read from the Descriptor end of the pipeline, encode
     * the data and write it to the remote end of the pipeline
     *
     * @return Runnable task implementor
     */
    abstract Runnable createUplinkTask();

    /**
     * Creates a Runnable.
     * <p/>
     * Concrete subclasses are responsible for creating some form of a Runnable
     * object which will read from the remote end of the pipeline, decode
     * the received data, and write the data to the local
     * end of the pipeline
     *
     * @return Runnable
     */
    abstract Runnable createDownlinkTask();

    ;

    /**
     * Sets the PacketPipline task running to
     * false, thereby halting execution
     */
    public final void stop() {
        running = false;
        PipelineStopper pipelineFinalizer = new PipelineStopper(this);
        new Thread(pipelineFinalizer).start();
    }

}
