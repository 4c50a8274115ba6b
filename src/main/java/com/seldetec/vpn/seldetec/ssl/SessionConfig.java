package com.seldetec.vpn.seldetec.ssl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.seldetec.vpn.seldetec.AppConfig;

/**
 * Class which keeps the connection details determined during the authentication
 * of the user. Can be used to represent:
 * \-------------------------------------------\
 * 1. Incomplete settings
 * 2. Completed settings
 * <p/>
 * Once this object has an authentication status, you
 * know whether you can start establishing a connection
 */
public final class SessionConfig {

    private AuthStatus status = AuthStatus.FAILED;
    private String ip = "";
    private String expires = "";

    String email = AppConfig.getSupportEmail();
    String username = AppConfig.getUsername();
    String password = AppConfig.getPassword();

    String deviceId;// the AndroidID
    private boolean useHttp;
    String serverName;
    private int mtu;
    String deviceToken;
    int versionCode;

    public SessionConfig(Context mContext) throws PackageManager.NameNotFoundException {
        this.deviceId = AppConfig.getAndroidId(mContext);
        this.useHttp = false;
        this.serverName = AppConfig.getCurrentServerName();
        this.mtu = AppConfig.getMtu();
        this.deviceToken = AppConfig.getApkChecksum(mContext);
        this.versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
    }

    /**
     * Used to query the current authentication status of this session configuration.
     *
     * @return <code>AuthStatus</code> enum, denoting the current
     * authentication status of this connection.
     */
    public final AuthStatus getStatus() {
        return this.status;
    }

    /**
     * Setter for the current auth status
     */
    public final void setStatus(AuthStatus status) {
        this.status = status;
    }

    /**
     * Simple setter method for the remote server's IP address
     */
    public final void setIp(String ip) {
        this.ip = ip;
    }

    public final String getIp() {
        return this.ip;
    }

    public final void setExpires(String expires) {
        this.expires = expires;
    }

    public final String getExpires() {
        return this.expires;
    }
}
