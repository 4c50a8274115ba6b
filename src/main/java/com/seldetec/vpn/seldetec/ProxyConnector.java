/*
 * Sets up each tunnel connection over a non-blocking SocketChannel driven as if it were blocking,
 * since every wait goes through await, which selects on the channel's key with a timeout. open
 * protects the socket and connects. It then optionally sends the injection built from AppConfig
 * and checks that the CONNECT reply says connection established. In the auth mode it runs login,
 * and finally attaches a Packet to the key. exchange writes a request and collects whole HTTP
 * replies, using wholeReplies to find where complete messages end in the shared buffer.
 */
package com.seldetec.vpn.seldetec;

import android.content.pm.PackageManager;

import com.seldetec.crypto.AesCipher;
import com.seldetec.vpn.seldetec.error.ConfigReceiveException;
import com.seldetec.vpn.seldetec.error.GenericVpnException;
import com.seldetec.vpn.seldetec.error.ProxyUnreachableException;
import com.seldetec.vpn.seldetec.ssl.AuthStatus;
import com.seldetec.vpn.seldetec.ssl.Authenticator;
import com.seldetec.vpn.seldetec.ssl.SessionConfig;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the connections of the plain tunnel: connects outside the tunnel, sends the profile's HTTP
 * injection, and in the auth mode logs in, the server assigning the tunnel's address.
 */
public final class ProxyConnector {
    /**
     * Host of the VPN server, placed into the CONNECT target together with serverPort.
     */
    public static String proxyHost = "";
    public static int modeAuth = 1;
    private static int serverPort = 8553;
    private static int timeout = 10000;
    // Header naming the tunnel's target, by tweak type; type 0 adds none.
    private static String[] tweakHeaders = {null, "X-Online-Host", "X-Forward-Host"};
    // Login codes 1 to 5, as the SSL login reads them.
    private static AuthStatus[] statuses = {AuthStatus.SUCCESSFUL, AuthStatus.FAILED, AuthStatus.EXPIRED,
            AuthStatus.DUPLICATE, AuthStatus.OVERLOAD};

    /**
     * Opens the tunnel's first connection on channel; on failure the channel is closed.
     */
    static Selector openTunnel(BitVPN vpn, SocketChannel channel, Selector selector, InetSocketAddress address,
                               ByteBuffer buffer, int mode) throws IOException, GenericVpnException,
            ConfigReceiveException, ProxyUnreachableException {
        try {
            open(vpn, channel, selector, address, buffer, mode);
            return selector;
        } catch (Exception e) {
            // The channel is closed before rethrowing, so a failed attempt leaves no open socket;
            // the exception keeps its declared types.
            channel.close();
            throw e;
        }
    }

    /**
     * One more connection of the session, registered with selector; its key holds a Packet once
     * the connection is through.
     */
    static SocketChannel openChannel(BitVPN vpn, Selector selector, InetSocketAddress address, ByteBuffer buffer,
                                     int mode) throws Exception {
        SocketChannel channel = SocketChannel.open();
        channel.configureBlocking(false);
        open(vpn, channel, selector, address, buffer, mode);
        return channel;
    }

    private static void open(BitVPN vpn, SocketChannel channel, Selector selector, InetSocketAddress address,
                             ByteBuffer buffer, int mode) throws GenericVpnException, ConfigReceiveException,
            ProxyUnreachableException {
        SelectionKey key;
        try {
            // Done before connect, so even the handshake packets of this socket go outside the
            // tunnel.
            vpn.protect(channel.socket());
            key = channel.register(selector, SelectionKey.OP_CONNECT);
            channel.connect(address);
            while (!channel.finishConnect()) {
                // finishConnect returns false until the connection completes; each pass waits for
                // OP_CONNECT and fails on timeout.
                await(key, SelectionKey.OP_CONNECT);
            }
            if (AppConfig.isInjectionEnabled()) {
                boolean connectFirst = AppConfig.getInjectionMode() == 2;
                ArrayList replies = exchange(key, buffer, buildInjection(), 2);
                // Two replies come back, one for each request in the injection. The CONNECT's
                // reply comes first in mode 2 and second otherwise, matching the send order in
                // buildInjection.
                HttpResponse reply = (HttpResponse) replies.get(connectFirst ? 0 : 1);
                if (!reply.getReasonPhrase().toLowerCase().equals("connection established")) {
                    throw new IOException("Tunnel refused: " + reply.getReasonPhrase());
                }
            }
        } catch (IOException | RuntimeException e) {
            // Network and parsing failures alike become ProxyUnreachableException, with the
            // original as cause; login's failures fall outside this try and keep their own types.
            throw (ProxyUnreachableException) new ProxyUnreachableException().initCause(e);
        }
        if (mode == modeAuth) {
            login(vpn, key, buffer);
        }
        key.attach(new Packet(true));
    }

    /**
     * The injection: the profile's request (method, URL, Host, tweak header, its own line breaks
     * ending the headers) and a CONNECT to the VPN server, wrapped in the front and back queries;
     * injection mode 2 sends the CONNECT first.
     */
    static String buildInjection() {
        // With empty front and back queries and proxyHost h, the target is h:8553; the queries are
        // pasted around it unchanged.
        String target = AppConfig.getFrontQuery() + proxyHost + ":" + serverPort + AppConfig.getBackQuery();
        String host = AppConfig.getInjectionHost();
        String url = AppConfig.getInjectionUrl().isEmpty() ? "http://" + host + "/" : AppConfig.getInjectionUrl();
        RawHttpRequest request = new RawHttpRequest(AppConfig.getInjectionMethod(), url);
        request.addHeader("Host", host);
        int tweak = AppConfig.getTweakType();
        if (tweak > 0 && tweak < tweakHeaders.length) {
            request.addHeader(tweakHeaders[tweak], target);
        }
        request.setBody(AppConfig.getInjectionLines());
        RawHttpRequest connect = new RawHttpRequest("CONNECT", target);
        connect.addHeader("Host", target);
        return AppConfig.getInjectionMode() == 2 ? connect.build() + request.build() : request.build() + connect.build();
    }

    /**
     * Sends the message that the SSL login sends, in a POST /initiate, and takes the assigned
     * address from the reply; a refusal is shown and raised with its description.
     */
    private static void login(BitVPN vpn, SelectionKey key, ByteBuffer buffer) throws GenericVpnException,
            ConfigReceiveException {
        try {
            JSONObject message = new JSONObject();
            message.put("email", AppConfig.getSupportEmail());
            message.put("username", AppConfig.getUsername());
            message.put("password", AppConfig.getPassword());
            message.put("deviceid", AppConfig.getAndroidId(vpn));
            message.put("usehttp", false);
            message.put("servername", AppConfig.getCurrentServerName().replace(" ", "_"));
            message.put("mtu", AppConfig.getMtu());
            message.put("device_token", AppConfig.getApkChecksum(vpn));
            message.put("version", vpn.getPackageManager().getPackageInfo(vpn.getPackageName(), 0).versionCode);
            String body = AesCipher.encrypt(AppConfig.passwordKey, message.toString());
            RawHttpRequest request = new RawHttpRequest("POST", "/initiate");
            // Content-Length counts characters of the encrypted text, which match the bytes sent
            // because exchange encodes ISO-8859-1, one byte per character.
            request.addHeader("Content-Length", String.valueOf(body.length()));
            request.appendBody(body);
            HttpResponse reply = (HttpResponse) exchange(key, buffer, request.build(), 1).get(0);
            // Only bodyLength bytes are decoded, that length coming from the reply's
            // Content-Length.
            JSONObject json = new JSONObject(new String(reply.getBody(), 0, reply.bodyLength, "UTF-8"));
            int code = json.getInt("code");
            SessionConfig session = new SessionConfig(vpn);
            // Code 1 maps to SUCCESSFUL, 2 to FAILED and so on. For example, code 3 gives EXPIRED,
            // whose description is shown and then thrown. A code outside 1 to 5 throws here and
            // ends as ConfigReceiveException.
            session.setStatus(statuses[code - 1]);
            session.setExpires(json.optString("expires"));
            String description = Authenticator.describeStatus(session);
            vpn.showErrorToast(description);
            if (code != 1) {
                throw new GenericVpnException(description);
            }
            // The server-assigned tunnel address, stored only after a code of 1.
            vpn.assignedIp = json.getString("ip");
        } catch (IOException | JSONException | GeneralSecurityException | PackageManager.NameNotFoundException
                | RuntimeException e) {
            // I/O, JSON, crypto, package lookup and runtime failures all become
            // ConfigReceiveException, with the original as cause.
            throw (ConfigReceiveException) new ConfigReceiveException().initCause(e);
        }
    }

    /**
     * Writes request and reads count replies with HttpResponseReader, handing it whole replies
     * only, however the bytes arrive.
     */
    private static ArrayList exchange(SelectionKey key, ByteBuffer buffer, String request, int count)
            throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        ByteBuffer out = ByteBuffer.wrap(request.getBytes("ISO-8859-1"));
        while (out.hasRemaining()) {
            // Writes may be partial on a non-blocking channel, so the loop waits for OP_WRITE and
            // retries until nothing remains.
            await(key, SelectionKey.OP_WRITE);
            channel.write(out);
        }
        HttpResponseReader reader = new HttpResponseReader();
        ArrayList replies = new ArrayList();
        buffer.clear();
        while (replies.size() < count) {
            await(key, SelectionKey.OP_READ);
            if (channel.read(buffer) < 0) {
                throw new EOFException("Connection closed by the server");
            }
            int whole = wholeReplies(buffer);
            if (whole > 0) {
                // The duplicate shares the content but has its own position and limit, so feeding
                // it leaves buffer's position untouched.
                ByteBuffer replyBytes = buffer.duplicate();
                replyBytes.flip();
                replyBytes.limit(whole);
                reader.feed(replyBytes);
                replies.addAll(reader.parsedMessages);
                // Flip, then position(whole), then compact moves the unparsed tail to the front
                // and leaves the position after it, ready for the next read.
                buffer.flip();
                buffer.position(whole);
                buffer.compact();
            }
        }
        return replies;
    }

    // The length of the whole replies at the start of buffer's content.
    private static int wholeReplies(ByteBuffer buffer) throws IOException {
        // Covers the array from its start up to position, which is all bytes received so far; this
        // needs an array-backed buffer.
        String text = new String(buffer.array(), buffer.arrayOffset(), buffer.position(), "ISO-8859-1");
        int whole = 0;
        int end;
        while ((end = text.indexOf("\r\n\r\n", whole)) >= 0) {
            // For example, take a status line of HTTP/1.1 200 OK, a Content-Length: 5 header and
            // five body bytes. The blank line starts at 34, so next is 34 + 4 + 5 = 43. If only 40
            // bytes have arrived, the loop stops with whole still 0.
            int next = end + 4 + HttpResponse.parse(text.substring(whole, end + 4)).bodyLength;
            if (next > text.length()) {
                break;
            }
            whole = next;
        }
        return whole;
    }

    private static void await(SelectionKey key, int ops) throws IOException {
        key.interestOps(ops);
        if (key.selector().select(timeout) == 0) {
            throw new SocketTimeoutException("No answer from " + key.channel());
        }
        // Cleared after each wait, since the selector does not remove selected keys by itself.
        key.selector().selectedKeys().clear();
    }
}
