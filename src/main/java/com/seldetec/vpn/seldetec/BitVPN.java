/*
 * Runs a VPN session as an Android VpnService. onStartCommand starts a thread that executes run,
 * which obtains a server address, opens a tunnel over a non-blocking socket through ProxyConnector
 * and establishes the tun interface with the assigned IP. run then starts a ConnectionFactory
 * writer and a TunReader thread and loops on a selector, handing bytes read from server channels
 * to the native decompressPackets together with the tun descriptor. Every exit from run passes its
 * finally block, which updates the stored retry count and calls shutdown; onDestroy restarts the
 * service unless giveUp is set.
 */
package com.seldetec.vpn.seldetec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;
import android.widget.RemoteViews;

import com.seldetec.vpn.seldetec.error.AddressConnectException;
import com.seldetec.vpn.seldetec.error.ConfigReceiveException;
import com.seldetec.vpn.seldetec.error.GenericVpnException;
import com.seldetec.vpn.seldetec.error.ProxyUnreachableException;
import com.seldetec.vpn.seldetec.ssl.TunnelListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.spec.SecretKeySpec;

public class BitVPN extends VpnService implements TunnelListener, Runnable {
    private static int STATE_CONNECTING = 1;
    private static int STATE_STOPPING = 4;
    public static String ACTION_CONNECTION_SUCCESS = "com.seldetec.vpn.seldetec.CONNECTION_SUCCESS";
    public static String ACTION_CONNECTION_FAILED = "com.seldetec.vpn.seldetec.CONNECTION_FAILED";
    public static String ACTION_INTERNAL_CONNECTION_FAILED = "com.seldetec.vpn.seldetec.INTERNAL_CONNECTION_FAILED";
    public static String ACTION_STARTING_BACKGROUND = "com.simpleandroidserver.simpleandroidserver.STARTING_BACKGROUND";
    public static String ACTION_CLEAR_UI = "com.simpleandroidserver.simpleandroidserver.CLEAR_UI";
    public static int STATE_CONNECTED = 2;
    /**
     * Static, so the value is shared by every instance; run sets it to STATE_CONNECTING at start
     * and STATE_CONNECTED once the interface is up, and disconnect sets STATE_STOPPING.
     */
    public static int currentState = STATE_CONNECTING;
    static int speedNotificationId = 1001;
    String logTag = "VPNProxyServiceNio";
    public String assignedIp = null;
    public LocalBroadcastManager broadcastManager;
    private Selector selector;
    private SocketChannel serverChannel;
    private Packet packet;
    private String statusText = "";
    private Thread selectorThread = null;
    private Thread readerThread = null;
    private ConnectionFactory packetWriter = null;
    private final IBinder binder = new VpnBinder(this);
    private boolean interfaceReady = false;
    private boolean stopRequested = false;
    public boolean stopped = false;
    private ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
    private ByteBuffer readBuffer = ByteBuffer.allocate(32768);
    private ByteBuffer directReadBuffer = ByteBuffer.allocateDirect(16 * 1024);
    private ByteBuffer directWriteBuffer = ByteBuffer.allocateDirect(4096);
    private ParcelFileDescriptor tunDescriptor = null;
    private FileOutputStream tunOutput = null;
    private FileInputStream tunInput = null;
    private FileChannel tunOutputChannel = null;
    private FileChannel tunInputChannel = null;
    private long bytesSent = 0;
    private long lastTransferTime = 0;
    private long pendingTransfer = 0;
    private ArrayList packetList = new ArrayList();
    public int ipIndex = 0;
    private Object lock = new Object();
    private TunReader tunReader = null;
    private SecretKeySpec secretKey = null;
    private Socket socket = null;
    private boolean giveUp = false;
    /**
     * Created fresh in each run and handed to the ConnectionFactory writer; stopPacketWriter
     * clears it and enqueues the stop item.
     */
    private BlockingQueue outboundQueue = null;
    public Handler mainHandler = null;
    private Runnable reconnectTask = null;
    private Runnable errorTask = null;
    private ArrayList activeChannels = new ArrayList();
    /**
     * Passed to the ConnectionFactory and drained only on the selector thread, which registers
     * each polled channel; the concurrent queue lets another thread add channels without touching
     * the selector.
     */
    private ConcurrentLinkedQueue pendingChannels = new ConcurrentLinkedQueue();
    private ConcurrentLinkedQueue pendingWrites = new ConcurrentLinkedQueue();
    /**
     * Capacity one: onStartCommand puts a token and blocks while an earlier token is still
     * present, and stopTunReader removes it, so a new start waits until the previous reader has
     * been stopped.
     */
    private LinkedBlockingDeque retryQueue = new LinkedBlockingDeque(1);
    private ByteBuffer readPacketBuffer = ByteBuffer.allocate(8192);
    private ByteBuffer headerBuffer = ByteBuffer.allocate(4);
    RemoteViews notificationViews = null;
    private SpeedMonitorTask statusTimerTask = null;
    private Timer statusTimer = null;
    private boolean statusTimerStarted = false;
    NotificationCompat.Builder notificationBuilder = null;
    private boolean startedInBackground = false;
    static {
        // The native methods of this class can be linked only after their libraries are loaded; a
        // static block loads them when the class is initialized.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("lzo-static");
        System.loadLibrary("packet_parser");
    }

    private static String ACTION_CONNECT_LOG = "com.simpleandroidserver.simpleandroidserver.CONNECT_LOG";

    // Scales a byte count to a 1024-based unit; returns the value and the unit separately.
    static Pair formatSpeed(BitVPN service, int bytes) {
        if (bytes <= 1024) {
            String value = String.format("", Integer.valueOf(bytes));
            return new Pair(value, "");
        }
        double amount = bytes;
        int exponent = (int) (Math.log(amount) / Math.log(1024.0));
        String prefix = "" + "".charAt(exponent - 1);
        double divisor = Math.pow(1024.0, exponent);
        String value = String.format("", amount / divisor);
        String unit = prefix + "";
        return new Pair(value, unit);
    }

    // Scales a byte count to a 1024-based unit.
    static String formatBytes(long bytes) {
        if (bytes <= 1024L) {
            return bytes + "B";
        }
        double amount = bytes;
        // The exponent is the whole number of 1024 steps: 1536 gives a log ratio of about 1.06,
        // exponent 1, letter K and "1.5 KB", while 1024 or less has already returned as plain
        // bytes such as "1024B".
        int exponent = (int) (Math.log(amount) / Math.log(1024.0));
        String prefix = "" + "KMGTPE".charAt(exponent - 1);
        double divisor = Math.pow(1024.0, exponent);
        return String.format("%.1f %sB", amount / divisor, prefix);
    }

    static boolean isNetworkAvailable(BitVPN service) {
        // Returns false when there is no active network, otherwise whether that network is
        // connected or connecting.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) service.getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private void showDisconnectedNotification() {
        // Posts notification id 0, which onStartCommand cancels; tapping it starts this service
        // again with started_bg set, and FLAG_ONE_SHOT lets the PendingIntent fire only once.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setAutoCancel(true);
        builder.setContentTitle("SeldeTec is not connected");
        builder.setContentText("Click to connect in background");

        Intent intent = new Intent(this, BitVPN.class);
        intent.putExtra("started_bg", true);

        PendingIntent contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(contentIntent);
        // Types 1, 2 and 3 add sound, vibration or both; any other value adds no defaults.
        switch(AppConfig.getDisconnectNotificationType()) {
            case 1:
                builder.setDefaults(Notification.DEFAULT_SOUND);
                break;
            case 2:
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                break;
            case 3:
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                break;
        }
        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mgr.notify(0, builder.build());
    }

    private static void closeChannels(ArrayList channels) {
        // Closes each channel in turn and logs a failure without stopping, so one failing channel
        // does not leave the rest open; the list itself is not emptied.
        Iterator it = channels.iterator();
        while (it.hasNext()) {
            try {
                ((SocketChannel) it.next()).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns this service's own binder for every intent; whatever VpnService.onBind returns
        // is ignored.
        super.onBind(intent);
        return binder;
    }

    private void shutdown() {
        // Passes the current giveUp through, so the decision made in run's finally block survives
        // into disconnect and later into onDestroy.
        this.disconnect(giveUp);
        stopSelf();
        showDisconnectedNotification();
    }

    /**
     * Receives the tun fd and packetList; run reads how many bytes it consumed from the Packet
     * afterwards through getNumUsed.
     */
    public native void decompressPackets(ByteBuffer in, int totalRead, Packet packet, int fd, ArrayList packetList);

    public native ByteBuffer compressPackets(ByteBuffer in, int totalRead, ByteBuffer s);

    public native void makeFdBlocking(int fd);

    private void closeTunInterface() {
        Log.i(logTag, "closing vpn interface");
        try {
            tunDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Nulled after closing so the null check in disconnect skips a second close.
        tunDescriptor = null;
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "on destroy called");
        // Skipped when disconnect has already run, since disconnect sets stopped.
        if (!stopped) {
            broadcastManager.sendBroadcast(new Intent(ACTION_CLEAR_UI));
            disconnect(giveUp);
        }
        super.onDestroy();
        AppConfig.onServiceDestroyed();
        // Restart the service unless the connection attempts were abandoned.
        if (!giveUp) {
            new Thread(new VpnRestartTask(BitVPN.this)).start();
        }
    }

    private void postToast(final String toast) {
        mainHandler.post(new VpnToastTask(this, toast));
    }

    private void stopPacketWriter() {
        if (packetWriter != null) {
            // Clearing first leaves the stop item as the only entry, and join then waits until the
            // writer thread has ended.
            outboundQueue.clear();
            outboundQueue.add(new ByteCountFormatter(ConnectionFactory.TYPE_STOP));
            packetWriter.shutdown();
            try {
                packetWriter.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void broadcastLog(String str) {
        Intent connectIntent = new Intent(ACTION_CONNECT_LOG);
        connectIntent.putExtra("logmessage", str + "\n");
        this.broadcastManager.sendBroadcast(connectIntent);
    }

    @Override
    public final synchronized void disconnect(boolean giveUp) {
        // Synchronized so calls from run's finally block, onDestroy and onRevoke tear down one at
        // a time; the parts guarded by null checks are skipped on a later call.
        this.giveUp = giveUp;
        currentState = STATE_STOPPING;
        stopped = true;
        if (statusTimerTask != null) {
            statusTimerTask.cancel();
            statusTimer.cancel();
            statusTimerTask = null;
            statusTimer = null;
        }
        statusTimerStarted = false;
        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mgr.cancel(5);

        // Both worker threads are stopped and joined before the tun descriptor and the channels
        // are closed.
        stopTunReader();
        stopPacketWriter();
        Log.i(logTag, "stopping vpn");
        if (tunDescriptor != null) closeTunInterface();
        closeChannels(activeChannels);
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) { e.printStackTrace();}

            selector = null;
        }
        // With the selector closed, the run loop ends: it either sees stopped and breaks, or its
        // next select throws ClosedSelectorException.
        selectorThread.interrupt();
    }

    private void stopTunReader() {
        okhttp3.Request request = null;
        okhttp3.OkHttpClient client = null;
        // Does nothing when no reader exists; otherwise it signals the reader, enqueues an HTTP
        // request with a NoOpVpnListener callback, releases the retryQueue token, then interrupts
        // and joins the reader thread before dropping the reference.
        if (tunReader != null) {
            tunReader.stop();
            request = new okhttp3.Request.Builder()
                    .url("http://google.com")
                    .build();
            client = new okhttp3.OkHttpClient();
            client.newCall(request
            ).enqueue(new NoOpVpnListener(this));

            retryQueue.poll();

            Log.i(logTag, "closing thread");
            readerThread.interrupt();
            try {
                readerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.i(logTag, "old thread interrupted");
            tunReader = null;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void run() {
        try {
            currentState =  STATE_CONNECTING;
            try {
                Intent connectIntent = new Intent(ACTION_CONNECT_LOG);
                connectIntent.putExtra("logmessage", "Retrieving server list");
                connectIntent.putExtra("timeout", 3);
                broadcastManager.sendBroadcast(connectIntent);
                // Any failure while getting the address, an empty address included, ends as
                // AddressConnectException, which the catch below reports as an internal connection
                // failure.
                String proxyAddress = AppConfig.getCurrentAddress(this);
                ProxyConnector.proxyHost = proxyAddress;
                if (proxyAddress.isEmpty()) {
                    broadcastLog("Could not get server list. Make sure you have an active internet connection and try again");
                    throw new AddressConnectException();
                }
                else {
                    broadcastLog("Gotten a VPN server to use.");
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
                broadcastLog("Could not get server list. Make sure you have an active internet connection and try again");
                throw new AddressConnectException();
            }
            boolean usesProxy = AppConfig.useProxy();
            broadcastStatus("Connecting to Server");
            InetSocketAddress remoteAddress = null;
            // A direct connection uses port 8553 on the fetched host and a reverse proxy uses 8181
            // on the same host; otherwise the configured proxy host and port are used.
            // isReverseProxy takes priority over useProxy.
            if (!(usesProxy || AppConfig.isReverseProxy())) {
                remoteAddress = new InetSocketAddress(ProxyConnector.proxyHost, 8553);
            } else if (AppConfig.isReverseProxy()) {
                remoteAddress = new InetSocketAddress(ProxyConnector.proxyHost, 8181);
            } else {
                remoteAddress = new InetSocketAddress(AppConfig.getProxyHost(), AppConfig.getProxyPort());
            }
            serverChannel = SocketChannel.open();
            serverChannel.configureBlocking(false);
            selector = Selector.open();
            // openTunnel may return a different selector, so the field is replaced; assignedIp
            // must be non-null once it returns or the attempt fails just below.
            selector =  ProxyConnector.openTunnel(this, serverChannel, selector, remoteAddress, readBuffer, ProxyConnector.modeAuth);
            SelectionKey key = serverChannel.keyFor(selector);
            // Registering an already registered channel returns its existing key and narrows its
            // interest to OP_READ; the Packet(0) attachment supplies the receive buffer the loop
            // reads into.
            serverChannel.register(selector, SelectionKey.OP_READ);
            key.attach(new Packet(0));
            if (assignedIp == null)
                throw new AddressConnectException();
            // Listed so disconnect closes it.
            activeChannels.add(serverChannel);
            readBuffer.clear();
            outboundQueue = new LinkedBlockingQueue();
            packetWriter = new ConnectionFactory(outboundQueue, this, mainHandler, pendingChannels);
            packetWriter.start();
            Log.i(logTag, "new Ip address is " + assignedIp);
            Builder builder = new Builder();
            builder.setMtu(AppConfig.getMtu());
            builder.addAddress(assignedIp, 32);
            builder.setSession("SeldeTec");
            builder.addRoute("0.0.0.0", 0);
            builder.addDnsServer("8.8.8.8");

            tunDescriptor = builder.establish();
            makeFdBlocking(tunDescriptor.getFd());
            tunOutput = new FileOutputStream(tunDescriptor.getFileDescriptor());
            tunOutputChannel = tunOutput.getChannel();
            tunInput = new FileInputStream(tunDescriptor.getFileDescriptor());
            tunInputChannel = tunInput.getChannel();
            interfaceReady = true;
            currentState = STATE_CONNECTED;
            broadcastManager.sendBroadcast(new Intent(ACTION_CONNECTION_SUCCESS));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mainHandler.post(new ForegroundNotifier(BitVPN.this));
            } else {
                mainHandler.post(new NotificationStarter(BitVPN.this));
            }
            // The guard stops a second timer from starting; SpeedMonitorTask runs at once and then
            // every 1000 ms until disconnect cancels it.
            if (!statusTimerStarted) {
                statusTimerTask = new SpeedMonitorTask(this);
                statusTimer = new Timer();
                statusTimer.schedule(statusTimerTask, 0, 1000);
                statusTimerStarted = true;
            }
            // Resets the stored retry count to zero after a successful connection; the finally
            // block still adds one when this session ends.
            AppConfig.saveRetryCount(0);
            tunInput = new FileInputStream(tunDescriptor.getFileDescriptor());
            tunReader = new TunReader(tunInput, headerBuffer, readPacketBuffer, this, serverChannel);
            readerThread = new Thread(tunReader, "VPNInterfaceReader");
            readerThread.start();

            // Runs until stopped is set or an exception leaves the loop; select waits at most 5000
            // ms, so stopped and pendingChannels are checked again even without traffic.
            while (true) {
                if (stopped)
                    break;

                SocketChannel chan = (SocketChannel) pendingChannels.poll();

                if (chan != null) {
                    try {
                        // Channels are registered only here, on the selector thread. Each gets a
                        // fresh Packet numbered one above the current key count, for example 2
                        // when only the server channel is registered.
                        chan.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, new Packet(selector.keys().size() + 1));
                        activeChannels.add(chan);
                    } catch (ClosedChannelException e) {
                        e.printStackTrace();
                    }
                }
                selector.select(5000);
                Set selectorKeys = selector.selectedKeys();
                Iterator keyIterator = selectorKeys.iterator();

                while (keyIterator.hasNext()) {
                    SelectionKey key2 = (SelectionKey) keyIterator.next();
                    // Removed by hand because the selector never clears its selected-key set
                    // itself.
                    keyIterator.remove();
                    if (key2.isReadable() && key2.isValid()) {
                        SocketChannel channel = (SocketChannel) key2.channel();
                        Packet attachedPacket = (Packet) key2.attachment();
                        // The position before reading is the number of bytes left over from
                        // earlier reads, so toRead + read is the valid length after flip.
                        int toRead = attachedPacket.buffer.position();
                        int read = channel.read(attachedPacket.buffer);
                        // End of stream on any channel ends the whole session through the
                        // IOException handler and the finally block.
                        if (read == -1) {
                            this.postToast("connection closed by network");
                            throw new IOException();
                        }
                        else if(read > 0){
                            attachedPacket.buffer.flip();
                            decompressPackets(attachedPacket.buffer, attachedPacket.buffer.limit(), attachedPacket, tunDescriptor.getFd(), packetList);
                            // If the native call reports consuming more than was present, for
                            // example 350 from 100 carried plus 200 read, both buffers and the
                            // count are reset and the data is dropped.
                            if (attachedPacket.getNumUsed() > (toRead + read)) {
                                attachedPacket.buffer.clear();
                                attachedPacket.sliceHolder.clear();
                                postToast("Packet limit exceeded: " + attachedPacket.getNumUsed());
                                attachedPacket.numUsed = 0;
                                continue;
                            }
                            attachedPacket.buffer.position(attachedPacket.getNumUsed());
                            attachedPacket.getLastTimeRead();
                            if (attachedPacket.getNumUsed() > 0) {
                                lastTransferTime = 0;
                                // Reports the consumed byte count to listeners, adds it to
                                // AppConfig.downloadTotal and records lastTransferTime in seconds.
                                Intent bcastIntent = new Intent(AppConfig.downloadAction);
                                bcastIntent.putExtra("transferred", attachedPacket.getNumUsed());
                                broadcastManager.sendBroadcast(bcastIntent);
                                lastTransferTime = System.currentTimeMillis() / 1000;
                                AppConfig.downloadTotal += attachedPacket.getNumUsed();
                            }
                            attachedPacket.numUsed = 0;
                            // Move any unconsumed bytes to the front of the buffer.
                            ByteBuffer headRef = (attachedPacket.buffer.hasRemaining()) ? attachedPacket.sliceHolder : attachedPacket.buffer;
                            // With limit 300 and 250 consumed, the 50 remaining bytes are copied
                            // through sliceHolder to the front, leaving the buffer at position 50
                            // so the next read appends after them, and sliceHolder is then
                            // cleared. With nothing left over, headRef is the buffer itself and is
                            // cleared to position 0.
                            if (attachedPacket.buffer.hasRemaining()) {
                                attachedPacket.sliceHolder.limit(attachedPacket.buffer.remaining());
                                attachedPacket.buffer.get(attachedPacket.sliceHolder.array(), 0, attachedPacket.sliceHolder.limit());
                                attachedPacket.buffer.clear();
                                attachedPacket.buffer.put(attachedPacket.sliceHolder.array(), 0, attachedPacket.sliceHolder.limit());
                            }
                            headRef.clear();
                        }
                    }
                }
            }
        } catch (ClosedSelectorException | IOException ex) {
            // Reached when disconnect has closed the selector or a server stream has ended; the UI
            // is cleared and the finally block still runs.
            Log.i(logTag, "IO Exception");
            this.broadcastManager.sendBroadcast(new Intent(ACTION_CLEAR_UI));
            ex.printStackTrace();
        } catch (GenericVpnException | ConfigReceiveException | AddressConnectException | ProxyUnreachableException ex) {
            // Known connection errors are reported with their message under the internal failure
            // action rather than only clearing the UI.
            Intent intent2 = new Intent(ACTION_INTERNAL_CONNECTION_FAILED);
            intent2.putExtra("error_string", ex.getMessage());
            broadcastManager.sendBroadcast(intent2);
            ex.printStackTrace();
        } catch (Exception ex) {
            this.broadcastManager.sendBroadcast(new Intent(ACTION_CLEAR_UI));
            ex.printStackTrace();
        } finally {
            this.broadcastManager.sendBroadcast(new Intent(ACTION_CLEAR_UI));
            // Every exit passes here. A stored count of 9 is saved as 10, and the next attempt
            // that reads 10 sets giveUp and resets the count, so neither shutdown nor onDestroy
            // restarts the service.
            int maxRetries = AppConfig.getRetryCount();
            if (maxRetries >= 10) {
                showErrorToast("Connection Failed after 3 retries. Please check your internet connection and try again");
                giveUp = true;
                AppConfig.saveRetryCount(0);
            } else {
                AppConfig.saveRetryCount(maxRetries + 1);
            }
            Log.i(logTag, "finally called");
            shutdown();
        }
    }

    @Override
    public final void setStopListener(Stoppable listener) {
    }

    public final void showErrorToast(String error) {
        mainHandler.post(new VpnErrorToast(BitVPN.this, error));
    }

    @Override
    public void onRevoke() {
        Log.i(logTag, "Closing VPN interface from notification");
        this.broadcastManager.sendBroadcast(new Intent(ACTION_CLEAR_UI));
        disconnect(true);
        stopSelf();
        super.onRevoke();
    }

    public final void broadcastStatus(String status) {
        // Sends under AppConfig.logMessageAction, while broadcastLog uses ACTION_CONNECT_LOG; both
        // append a newline.
        Intent intent = new Intent(AppConfig.logMessageAction);
        intent.putExtra("logmessage", status + "\n");
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {

        // Notification channels exist only from Android O onward, so channel creation is skipped
        // on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("com..seldetec.vpn.seldetec.service",
                            "App Service",
                            NotificationManager.IMPORTANCE_LOW);

            NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);
        }
        ComponentName receiver = new ComponentName(this, ConnectivityReceiver.class);
        PackageManager pm = getPackageManager();
        // Disables the ConnectivityReceiver component; DONT_KILL_APP keeps the app process running
        // through the change.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Created on the thread that runs onStartCommand, the main thread, so the toasts and
        // notifications posted to it run there.
        mainHandler = new Handler();
        stopped = false;
        giveUp = false;
        AppConfig.getApkChecksum(this);
        AppConfig.init(this);
        try {
            // Blocks while the single slot still holds a token from an earlier start that
            // stopTunReader has not yet released.
            retryQueue.put(0);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        startedInBackground = false;
        if (intent != null) {
            startedInBackground = intent.getBooleanExtra("started_bg", false);
            // Set by the disconnected notification's PendingIntent; the intent returned by prepare
            // is not used here.
            if (startedInBackground) {
                broadcastManager.sendBroadcast(new Intent(ACTION_STARTING_BACKGROUND));
                prepare(BitVPN.this);
            }
        }
        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Removes the disconnected notification, which uses id 0.
        mgr.cancel(0);
        // Each start creates a new selector thread that executes run.
        selectorThread = new Thread(this, "");
        packet = new Packet();
        selectorThread.start();
        // With START_NOT_STICKY the system does not recreate the service after killing it;
        // restarts here depend on onDestroy's restart task.
        return START_NOT_STICKY;
    }
}
