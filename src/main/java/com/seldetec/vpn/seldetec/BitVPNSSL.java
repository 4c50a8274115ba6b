/*
 * Runs a VPN service that, when started, launches a worker thread to connect to a server on port
 * 443, log in, and build a tun interface that sends all IPv4 traffic through that connection until
 * the packet pumps stop. The service also acts as its own callback for login, connection, tunnel
 * and traffic events, and reports them to the app through local broadcasts, toasts and a status
 * timer that fires every second. The fields tunnel, workerThread and the two receivers are shared
 * between onStartCommand, the worker thread and shutdown. shutdown is the single teardown path,
 * and its work depends on whether a tunnel was built.
 */
package com.seldetec.vpn.seldetec;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.seldetec.vpn.seldetec.ssl.AuthCallback;
import com.seldetec.vpn.seldetec.ssl.AuthStatus;
import com.seldetec.vpn.seldetec.ssl.Authenticator;
import com.seldetec.vpn.seldetec.ssl.ConnectionListener;
import com.seldetec.vpn.seldetec.ssl.PacketHandler;
import com.seldetec.vpn.seldetec.ssl.PacketPipeline;
import com.seldetec.vpn.seldetec.ssl.SessionConfig;
import com.seldetec.vpn.seldetec.ssl.SslConnection;
import com.seldetec.vpn.seldetec.ssl.TrafficCounter;
import com.seldetec.vpn.seldetec.ssl.TunnelListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Timer;

/**
 * The service implements Runnable so the same instance can be handed to the worker thread as its
 * body, and each listener interface so collaborators report back to it directly.
 */
public class BitVPNSSL extends VpnService implements AuthCallback, ConnectionListener, TunnelListener, TrafficCounter, Runnable 
{

    String logTag = "BitVPNSSL";
    /**
     * Built once per service instance and returned by every onBind call, so all bound clients
     * reach this same service.
     */
    private final IBinder binder = new SslVpnBinder(this);
    private LocalBroadcastManager broadcastManager;
    private ParcelFileDescriptor tunDescriptor;
 
    private LocalBroadcastManager receiverManager;

    NotificationCompat.Builder notificationBuilder;
    RemoteViews notificationViews;

    Handler handler = null;

    private Stoppable stopListener = null;
    private SslSpeedMonitorTask statusTask;
    private Timer statusTimer;
    /**
     * Set only once the status timer is scheduled, so at most one timer exists until
     * stopStatusTimer clears it.
     */
    private boolean timerStarted;

    /**
     * Native method, so one of the libraries loaded below must be loaded before it is called; run
     * passes it the tun interface's fd right after establish.
     */
    public native void makeFdBlocking(int fd);

    static {
        // The static block runs once, when the class is initialised, before any instance can call
        // the native method.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("lzo-static");
        System.loadLibrary("packet_parser");
    }

 
    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);

        return binder;
    }

 
    @Override
    public void onDestroy() {
        Log.i(this.logTag, "Destroying SSL VPN");

        super.onDestroy();

        // stopListener is only set by setStopListener, once the app has bound this service.
        if (this.stopListener != null) {
            this.stopListener.stop();
        }
    }

    private boolean startedInBackground;

    private BroadcastReceiver stopReceiver = new StopReceiver(this);

    private PacketPipeline tunnel = null;

    private Thread workerThread = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A tunnel already being made or running is kept; a second start opens no other one.
        if (this.workerThread != null && this.workerThread.isAlive()) {
            return START_NOT_STICKY;
        }
        // Disables the connectivity receiver component for as long as this service handles the
        // start, so network changes do not start the service again; DONT_KILL_APP keeps the app's
        // process alive through the change.
        ComponentName receiver = new ComponentName(this, ConnectivityReceiver.class);
        PackageManager pm = this.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        AppConfig.getApkChecksum(this);
        AppConfig.init(this);
        // The Handler binds to the thread running onStartCommand, so toasts and notifications that
        // the worker thread posts run there instead of on the worker.
        this.handler = new Handler();
        this.startedInBackground = false;

        if (intent != null) {
            // "started_bg" is the same extra key that ConnectivityReceiver sets when it starts a
            // service on network change.
            this.startedInBackground = intent.getBooleanExtra("started_bg", false);

            if (this.startedInBackground) {
                this.broadcastManager.sendBroadcast(new Intent(BitVPN.ACTION_STARTING_BACKGROUND));
                Toast toast = Toast.makeText(this, "Connecting ,Please wait", Toast.LENGTH_SHORT);
                toast.show();
                prepare(this);
            }
        }

        this.receiverManager = LocalBroadcastManager.getInstance(this);
        // Unregistered by shutdown, with or without a tunnel.
        this.receiverManager.registerReceiver(this.stopReceiver, new IntentFilter("stop_service"));

        // All network and tunnel work runs on this thread; the thread executes run on this same
        // instance.
        this.workerThread = new Thread(this);
        this.workerThread.start();

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(this.logTag, "task removed");
    }

    @Override
    public void run() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.getString(AppConfig.hostNameKey, "www.vpnhost.example");
        int remotePort = 443;

        try {
            SslConnection connection = new SslConnection(new InetSocketAddress(AppConfig.getCurrentAddress(this), remotePort), this);
            connection.connectTcp();
            connection.establishTunnel();
            SessionConfig config = new SessionConfig(this);
            Authenticator auth = new Authenticator(this, this);
            // The returned session's status alone decides whether a tun interface is built or the
            // connection is closed.
            SessionConfig result = auth.authenticate(connection, config);

            if (result.getStatus() == AuthStatus.SUCCESSFUL) {

                String ip = result.getIp();
                VpnService.Builder builder = new VpnService.Builder();
                AppConfig.getMtu();
                builder.setMtu(1420);
                // A /32 prefix gives the interface just the single address the server assigned.
                builder.addAddress(ip, 32);
                builder.setSession("SecureLink");
                builder.addRoute("0.0.0.0", 0);
                builder.addDnsServer("8.8.8.8");
                this.tunDescriptor = builder.establish();
                // establish returns null when the app lacks VPN consent; the login is given up.
                if (this.tunDescriptor == null) {
                    connection.close();
                    throw new IOException("No VPN consent");
                }
                makeFdBlocking(this.tunDescriptor.getFd());

                ParcelFileDescriptor parcelFileDescriptor = this.tunDescriptor;

                // protect keeps the connection's own socket outside the VPN; otherwise its
                // encrypted packets would be routed back into the tun interface they carry.
                protect(connection.getSocket());
                PacketPipeline packetPipeline = new PacketHandler(parcelFileDescriptor, connection, this);
                this.tunnel = packetPipeline;

                // Both notifiers are posted through the main-thread Handler because run executes
                // on the worker thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.handler.post(new SslInitialNotifier(this));
                } else {
                    this.handler.post(new SslPersistentNotifier(this));
                }

                if (!this.timerStarted) {
                    this.statusTask = new SslSpeedMonitorTask(this);
                    this.statusTimer = new Timer();
                    // First tick with no delay, then one every 1000 ms.
                    this.statusTimer.schedule(this.statusTask, 0, 1000);
                    this.timerStarted = true;
                }
                this.tunnel.runPumps();

            } else {
                connection.close();
                shutdown();
                stopSelf();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            shutdown();
            stopSelf();
        }
    }

    /**
     * A second call finds statusTask null and only resets the flag, so repeated shutdowns do not
     * cancel an already-cancelled timer.
     */
    private void stopStatusTimer() {
        if (this.statusTask != null) {
            this.statusTask.cancel();
            this.statusTimer.cancel();
            this.statusTask = null;
            this.statusTimer = null;
        }

        this.timerStarted = false;
    }

    /**
     * With no tunnel, only the base onDestroy runs and the stop receiver is unregistered; the
     * notification is left as it is.
     */
    public final void shutdown() {
        if (this.tunnel == null) {
            super.onDestroy();
            this.receiverManager.unregisterReceiver(this.stopReceiver);
        } else {
            // The order matters: stop the timer and remove notification 5 first, then interrupt
            // the worker and stop the tunnel, so the pumps end before the UI is told to clear.
            stopStatusTimer();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(5);
            // When shutdown is called from the main thread (for example by the stop receiver),
            // this interrupt reaches the thread blocked in runPumps.
            this.workerThread.interrupt();
            this.tunnel.stop();
            this.receiverManager.unregisterReceiver(this.stopReceiver);
            this.broadcastManager.sendBroadcast(new Intent(BitVPN.ACTION_CLEAR_UI));
        }
    }

    @Override
    public final void setStopListener(Stoppable listener) {
        // Called back in onDestroy after the base class has been torn down.
        this.stopListener = listener;
    }

    @Override
    public final void onAuthenticated(SessionConfig session) {
        // The same text is shown as a toast and, on failure, sent as "error_string"; a failed
        // status such as a rejected login yields ACTION_INTERNAL_CONNECTION_FAILED.
        String description = Authenticator.describeStatus(session);
        this.handler.post(new SslToastTask(this, description));
        Intent intent = new Intent();
        if (session.getStatus() != AuthStatus.SUCCESSFUL) {
            intent.setAction(BitVPN.ACTION_INTERNAL_CONNECTION_FAILED);
            intent.putExtra("error_string", description);
        } else {
            intent.setAction(BitVPN.ACTION_CONNECTION_SUCCESS);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void disconnect(boolean giveUp) {
    }

    @Override
    public final void onAuthError(String message, Exception cause) {
        Log.i(this.logTag, message);
        cause.printStackTrace();
    }

    @Override
    public final void onConnected() {
        String message = "Made connection with the server";
        Log.i(this.logTag, message);
    }

    @Override
    public final void onConnectionError(Exception cause) {
        // Unlike a failed login, this failure broadcast carries no "error_string" extra.
        this.broadcastManager.sendBroadcast(new Intent(BitVPN.ACTION_INTERNAL_CONNECTION_FAILED));
        cause.printStackTrace();
    }

    @Override
    public final void onTunnelEstablished() {
        String message = "Connection Completed";
        Log.i(this.logTag, message);
    }

    @Override
    public final void onBytesSent(int transferred) {
        // Each call broadcasts only this chunk and adds it to a static running total; three calls
        // of 500 bytes raise uploadTotal by 1500.
        Intent intent = new Intent(AppConfig.uploadAction);
        intent.putExtra("transferred", transferred);
        AppConfig.uploadTotal += transferred;
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void onBytesReceived(int transferred) {
        Intent intent = new Intent(AppConfig.downloadAction);
        intent.putExtra("transferred", transferred);
        // Same pattern as onBytesSent, accumulating into downloadTotal under the download action.
        AppConfig.downloadTotal += transferred;
        this.broadcastManager.sendBroadcast(intent);
    }
}
