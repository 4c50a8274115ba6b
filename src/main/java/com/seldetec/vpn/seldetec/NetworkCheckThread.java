/*
 * Runs five connectivity checks in order on its own thread: an active network, resolving the
 * selected server, TCP connects to ports 443 and 8553, and an HTTP fetch of the config URL. Step 1
 * stores the resolved address in serverAddress, which the two port checks read, so the steps rely
 * on that order. Each step is timed and reported to the CheckListener. A summary toast is posted
 * unless the run was cancelled.
 */
package com.seldetec.vpn.seldetec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs the diagnosis checks one after another; each step reports its name, then a Pair of its
 * time in milliseconds and whether it passed, and the run ends with onChecksFinished.
 */
final class NetworkCheckThread extends Thread {
    /**
     * Used for the socket connect and for OkHttp's connect and read timeouts, so a hung check
     * fails after about three seconds per phase.
     */
    private static final int TIMEOUT_MS = 3000;
    private static final String CONFIG_URL = "http://www.configs.example/conf.json";
    private static final String[] STEPS = {
            "Checking network connection",
            "Resolving server address",
            "Connecting to server port 443",
            "Connecting to server port 8553",
            "Reaching config service"
    };
    private TestActivity activity;
    private CheckListener listener;
    /**
     * Volatile because cancel runs on another thread while run polls the flag before each step.
     */
    private volatile boolean cancelled = false;
    private InetAddress serverAddress;

    NetworkCheckThread(TestActivity activity, CheckListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Stops the run after the current step; the listener ignores what is reported from then on.
     */
    final void cancel() {
        cancelled = true;
        interrupt();
    }

    @Override
    public final void run() {
        int passed = 0;
        for (int i = 0; i < STEPS.length && !cancelled; i++) {
            listener.onStepStarted(STEPS[i], i, cancelled);
            // Wall-clock time, since each step waits on the real network.
            long start = System.nanoTime();
            boolean ok = runCheck(i);
            long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            if (ok) {
                passed++;
            }
            listener.onPingResult(new Pair<>(elapsed, ok), i, cancelled);
        }
        // Called even after cancel, with true, so the listener can tell a stopped run from a
        // finished one.
        listener.onChecksFinished(cancelled);
        if (!cancelled) {
            // For example, if steps 0, 1, 2 and 4 pass and the 8553 connect fails, the toast reads
            // 4 of 5 checks passed.
            activity.postToUiThread("Diagnosis finished: " + passed + " of " + STEPS.length + " checks passed");
        }
    }

    private boolean runCheck(int step) {
        try {
            switch (step) {
                case 0:
                    NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getActiveNetworkInfo();
                    // A null info means there is no active network at all.
                    return info != null && info.isConnected();
                case 1:
                    // An empty address would resolve to loopback, so no selected server fails here.
                    String address = AppConfig.getCurrentAddress(activity);
                    serverAddress = address.isEmpty() ? null : InetAddress.getByName(address);
                    return serverAddress != null;
                case 2:
                    return connect(443);
                case 3:
                    return connect(8553);
                default:
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            .build();
                    Response response = client.newCall(new Request.Builder().url(CONFIG_URL).build()).execute();
                    response.close();
                    return response.isSuccessful();
            }
        } catch (IOException e) {
            // Any I/O failure, including an unknown host or a timeout, counts as a failed step
            // rather than ending the run.
            return false;
        }
    }

    private boolean connect(int port) throws IOException {
        // Set by step 1. When resolution failed, both port checks fail without trying to connect.
        if (serverAddress == null) {
            return false;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(serverAddress, port), TIMEOUT_MS);
            // Only reachability is tested: the socket is closed in finally right after the
            // connect, whether it succeeded or threw.
            return true;
        } finally {
            socket.close();
        }
    }
}
