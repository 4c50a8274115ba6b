/*
 * Performs the login exchange with the VPN server over an already connected SocketConnection and
 * records the reply in a SessionConfig. authenticate builds a JSON credential message from the
 * session's fields, AES-encrypts it, wraps it in a raw HTTP request whose Content-Length is the
 * encrypted text's length, and writes it. It then reads the response headers with
 * HttpHeaderReader, reads exactly Content-Length body bytes, and copies ip, expires and the
 * numeric code into the session. The AuthCallback hears the outcome, and describeStatus turns the
 * stored status into a user-facing message.
 */
package com.seldetec.vpn.seldetec.ssl;

import android.content.Context;

import com.seldetec.crypto.AesCipher;
import com.seldetec.vpn.seldetec.HttpResponse;
import com.seldetec.vpn.seldetec.RawHttpRequest;
import com.seldetec.vpn.seldetec.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Authenticator implements LegacyMarker {

    private Context context;
    private AuthCallback listener;

    /**
     * Class constructor
     *
     * @param ctx      Application context
     * @param listener Receives authentication status changes from this Authenticator
     */
    public Authenticator(Context ctx, AuthCallback listener) {
        this.context = ctx;
        this.listener = listener;
    }

    /**
     * Returns a user-facing message for the session's authentication status.
     *
     * @param status session whose status is described
     * @return the message, or an empty string for an unknown status
     */
    public static String describeStatus(SessionConfig status) {
        // A new SessionConfig starts as FAILED, so before any server reply this yields the failure
        // message.
        AuthStatus as = status.getStatus();
        // Select appropriate result message
        switch (as) {
            case SUCCESSFUL:
                return "Authentication successful! Your login expires on " + status.getExpires();
            case FAILED:
                return "Authentication Failed. Username or password incorrect";
            case DUPLICATE:
                return "Someone is already logged into your account";
            case EXPIRED:
                return "Your subscription has expired";
            case OVERLOAD:
                return "Sorry, the server you selected is full. Please try another server";
        }
        // Reached only by a status with no case above.
        return "";
    }

    /**
     * Actual authentication step.
     * <p/>
     * Sends the encrypted credentials and device details to the remote server,
     * and reads the authentication result into the given session.
     *
     * @return the same SessionConfig object, with authentication status
     */
    public final SessionConfig authenticate(SocketConnection conn, SessionConfig status) {
        // Every failure path below reports to the listener and still returns the session, so
        // callers must check getStatus rather than expect an exception.
        try {
            InputStream is = conn.openInputStream();
            OutputStream os = conn.openOutputStream();

            JSONObject AuthMessage = new JSONObject();

            AuthMessage.put("email", status.email);
            AuthMessage.put("username", status.username);
            AuthMessage.put("password", status.password);
            AuthMessage.put("deviceid", status.deviceId);
            AuthMessage.put("usehttp", false);
            // Spaces become underscores, e.g. "New York" is sent as "New_York".
            AuthMessage.put("servername", status.serverName.replace(" ", "_"));
            AuthMessage.put("mtu", 1420);
            AuthMessage.put("device_token", status.deviceToken);
            AuthMessage.put("version", status.versionCode);

            final String encryptedAuthMessage = AesCipher.encrypt(AppConfig.passwordKey, AuthMessage.toString());
            final RawHttpRequest request = new RawHttpRequest("_____", "/initiate", "YOLO");
            // The length is the encrypted string's char count, which equals the bytes written by
            // getBytes when each char encodes as one byte.
            request.addHeader("Content-Length", String.valueOf(encryptedAuthMessage.length()));
            request.appendBody(encryptedAuthMessage);
            os.write(request.build().getBytes());

            // Read the response
            HttpResponse response = new HttpHeaderReader(is).readHeader();
            // With a Content-Length of 12, a 12-byte array is allocated and the loop reads at
            // offset net until all 12 arrive or the stream ends.
            int expected = response.getContentLength();
            int net = 0;
            int read;
            byte[] payload = new byte[expected];
            // The body may arrive over several reads.
            while (net < expected && (read = is.read(payload, net, expected - net)) != -1) {
                net += read;
            }
            // A body cut short by end of stream becomes an IOException, which reaches the listener
            // through onAuthError.
            if (net != expected || net == -1) {
                throw new java.io.IOException("EOF or Mismatch of response body size");
            }
            JSONObject json = new JSONObject(new String(payload, 0, payload.length));
            // getString throws JSONException when ip is missing; expires is optional and keeps its
            // earlier value when absent.
            status.setIp(json.getString("ip"));
            if (json.has("expires")) {
                status.setExpires(json.getString("expires"));
            }
            // Any code outside 1 to 5 leaves the status unchanged, which is FAILED for a fresh
            // session.
            int code = json.getInt("code");
            switch (code) {
                case 1: //SUCCESSFUL auth
                    status.setStatus(AuthStatus.SUCCESSFUL);
                    break;
                case 2: //FAILED
                    status.setStatus(AuthStatus.FAILED);
                    break;
                case 3: //EXPIRED
                    status.setStatus(AuthStatus.EXPIRED);
                    break;
                case 4: //DUPLICATE
                    status.setStatus(AuthStatus.DUPLICATE);
                    break;
                case 5: //OVERLOAD
                    status.setStatus(AuthStatus.OVERLOAD);
                    break;
            }
            // Called for every parsed reply, including FAILED or EXPIRED, so the listener must
            // inspect the status itself.
            listener.onAuthenticated(status);
            return status;
        } catch (JSONException e) {
            listener.onAuthError("JSON exception during authentication", e);
        } catch (GeneralSecurityException e) {
            listener.onAuthError("Error while encrypting auth message body", e);
        } catch (IOException e) {
            listener.onAuthError("I/O error during Authentication", e);
        }
        // Reached only after an error; the session keeps whichever fields were set before the
        // failure.
        return status;
    }
}
