// Stands in for Android's VPN tun device: a Robolectric shadow of VpnService.Builder whose establish() gives one end of a local socket pair.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The app's end of the "device" is a connected loopback socket handed out as the tun descriptor;
 * {@link #peer} is the other end: an IP packet written there is read by the app as from the tun,
 * and what the app writes to the tun arrives there. The Builder's address methods, which reach
 * Android's own address parser, keep what they are given.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The other end of the tun most recently established. */
    public static volatile SocketChannel peer;
    /** The address the app gave its tun, as the server assigned it. */
    public static volatile String address;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String a, int prefixLength) {
        address = a;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String a, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String a) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            SocketChannel tun = SocketChannel.open(server.getLocalAddress());
            peer = server.accept();
            return new Tun(tun);
        }
    }

    /** A descriptor over the app's end of the socket pair. */
    static final class Tun extends ParcelFileDescriptor {
        private final SocketChannel channel;
        private final FileDescriptor fd;

        Tun(SocketChannel channel) throws IOException {
            this(channel, (FileDescriptor) call(channel, "getFD"));
        }

        private Tun(SocketChannel channel, FileDescriptor fd) {
            super(fd);
            this.channel = channel;
            this.fd = fd;
        }

        // The JDK keeps a channel's descriptor internal; its SelChImpl interface hands it out.
        private static Object call(SocketChannel channel, String method) throws IOException {
            try {
                return Class.forName("sun.nio.ch.SelChImpl").getMethod(method).invoke(channel);
            } catch (ReflectiveOperationException e) {
                throw new IOException("needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED", e);
            }
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Override
        public int getFd() {
            try {
                return (Integer) call(channel, "getFDVal");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Shuts the socket down first, so that reads blocked on the descriptor end. The app's tun
         * streams share the descriptor: when they closed it already, the shutdown fails, and the
         * descriptor and the channel are closed all the same. The descriptor goes first: closing
         * it marks it invalid, so the channel does not close its number once more.
         */
        @Override
        public void close() throws IOException {
            try {
                if (channel.isOpen()) {
                    channel.shutdownInput();
                    channel.shutdownOutput();
                }
            } catch (IOException alreadyClosed) {
                // nothing left to shut down
            }
            try {
                super.close();
            } finally {
                channel.close();
            }
        }
    }
}
