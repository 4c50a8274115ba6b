package com.seldetec.vpn.seldetec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.seldetec.crypto.AesCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds app-wide settings as static state. init stores a Context and the default
 * SharedPreferences, and setConfig stores a JSONObject that most getters read with opt* defaults.
 * The getters that use prefs or config throw NullPointerException until init and setConfig have
 * run. User data such as username, password, server name and retry count comes from preferences,
 * while proxy, injection and protocol settings come from the JSON config. It also carries constant
 * strings, broadcast action names, traffic counters, and a shared CRC32 used to checksum the
 * installed package file.
 */
public final class AppConfig {

  private static String reverseProxyKey = "reverse_proxy";
  private static String injectionModeKey = "injection_mode";
  private static String protocolKey = "protocol";
  private static String hostKey = "host";
  private static Context appContext = null;
  private static SharedPreferences prefs = null;

  /**
   * Public, non-final static array of Android package names, so any caller can replace or change
   * its entries.
   */
  public static String[] snifferPackages = {
      "ca.rmen.android.networkmonitor",
      "it.sssup.rtn.sniffer154",
      "jp.co.taosoftware.android.packetcapture",
      "com.googlecode.networklog",
      "com.myprog.netutils",
      "ua.com.streamsoft.pingtools",
      "com.Bhavan.Hubble",
      "com.keustdev.tcc.app",
      "tamas.szellner.networkmonitor",
      "ca.rmen.android.networkmonitor",
      "com.paessler.prtgandroid",
      "com.iiitd.RRCpacketSniffer",
      "com.jojoagogogo.simplepacketcapture",
      "lv.n3o.shark",
      "lv.n3o.sharknative",
      "lv.n3o.sharkreader",
      "vadim.ofer.sniffer",
      "app.greyshirts.sslcapture"
  };
  /**
   * Opens a file from the APK assets through the Context saved by init; calling it before init
   * throws NullPointerException.
   */
  public static InputStream openAsset(String filename) throws IOException {
    return appContext.getAssets().open(filename);
  }

  public static String encryptedConfig = "YpyaXWJH7iJDuT6exBwzHDzpBOydjRu8qivDl6nYoVpFjFJFl9cSazOkGmF/dYpbP65W6v1GmPZFTDXMtMPx6m6CdhGpomvXmSYJBIQmLtTtCJ2c6//OkuXhrhFz6DjHYmfHTvzr0FG/WHRE604madyoWozWFRdArOiaaExHWhHkbpgvyEy++2vwdM11ld0rSASKQV/zlvRocNv73rQhL4+ZgKCMr/ociUFGAkAvjxVQAAL5d0ff+uvK/amnpmcGCYC7zXPCUNmoLMTwpj7C5J3qKZCPbf9XYmfHTvzr0FGKeYMi2nHugMFcT/Z5MuWfRi1igJ0TR0t0mWQC1ujb41qRIjvd9U6z";
  public static String encryptedKey = "a6v1c/sEiVvvZBhMDOThghetRSDHpqwCTOD0lNiFm151yLF9BP9rwnBMr65IboZx";
  public static String passwordKey = "YOUR_PASSWORD_KEY";
  public static String hostNameKey = "host_name";
  public static String serverAddresses = "{\n" +
      "  \"Server_1\": \"SXa5Nvk+8TwmpGV970e0aQ==\",\n" +
      "  \"Server_2\": \"u4nhzEQVx3p/G2qE7MxXpg==\",\n" +
      "  \"Server_3\": \"SkBMg9K2Ccm+UMOUzbplxg==\",\n" +
      "  \"Server_4\": \"7jXkS4x2vaWy0W0n1HDr+w==\",\n" +
      "  \"Server_5\": \"EX4yZVxZnSzfQk6MOxyvnQ==\",\n" +
      "  \"Server_6\": \"zlO/kdy01scfOOfJwYTWXA==\"\n" +
      "}";
  private static JSONObject config = null;

  /**
   * Parses both strings and copies each top-level key of obj2 onto obj1's object, so obj2 wins on
   * a clash and nested objects are replaced whole, not merged. Example: {a:1,b:2} merged with
   * {b:3} gives {a:1,b:3}. Either string failing to parse throws JSONException.
   */
  public static JSONObject mergeJson(String obj1, String obj2) throws JSONException {
    JSONObject finalJson = new JSONObject(obj1);
    JSONObject secondJson = new JSONObject(obj2);
    Iterator<String> keys = secondJson.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (finalJson.has(key)) {
        finalJson.remove(key);
      }
      finalJson.put(key, secondJson.get(key));
    }
    return finalJson;
  }

  /**
   * commit() blocks until the value is written; prefs is only set by init, so init must come
   * first.
   */
  static void saveRetryCount(int count) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("retry_count", count);
    editor.commit();
  }

  /**
   * Must run before any method that reads prefs or calls openAsset; the Context stays in a static
   * field for the life of the process.
   */
  public static void init(Context context) {
    appContext = context;
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public static void setConfig(JSONObject obj) {
    config = obj;
  }

  /**
   * Reads config, so setConfig must have run; a missing key gives false.
   */
  public static boolean useProxy() {
    return config.optBoolean("use_proxy", false);
  }

  /**
   * A missing key gives 2. Other classes treat 1 as the SSL service and any other value as the
   * plain VPN service.
   */
  public static int getProtocol() {
    return config.optInt(protocolKey, 2);
  }

  public static String getAndroidId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), 
                                     Settings.Secure.ANDROID_ID); 
  }
  
  /**
   * Falls back to a fixed host name when the config has no host key.
   */
  public static String getHost() {
    return config.optString(hostKey, "t.co");
  }

  /**
   * Builds its own preferences handle from the passed Context, so unlike the other preference
   * getters it works before init; gives an empty string if no address was stored.
   */
  public static String getCurrentAddress(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getString("current_address", "");
  }

  /**
   * Traffic totals and last check time are public mutable statics with no synchronization in this
   * class.
   */
  public static long downloadTotal = 0;
  public static long uploadTotal = 0;
  static long lastCheckTime = 0L;
  /**
   * One CRC32 is shared by getApkChecksum and onServiceDestroyed, so checksum calls must not
   * overlap.
   */
  private static CRC32 crc = new CRC32();

  /**
   * Reads the whole installed APK into one array and returns its CRC32 as a decimal string. On an
   * I/O error it returns the APK path instead, so a caller gets a string in both cases. The int
   * cast limits the file size to int range.
   */
  public static String getApkChecksum(Context context) {
    ApplicationInfo app = context.getApplicationInfo();
    String filePath = app.sourceDir;
    try {
      File file = new File(filePath);
      int size = (int) file.length();
      byte[] bytes = new byte[size];
      try (FileInputStream fis = new FileInputStream(file)) {
        fis.read(bytes);
      }
      // Each call sums the package afresh, so every call gives the same checksum.
      crc.reset();
      crc.update(bytes);
      return crc.getValue() + "";
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return filePath;
  }

  // The checksum sums the package afresh for the next service start.
  static void onServiceDestroyed() {
    crc.reset();
  }

  public static boolean isReverseProxy() {
    return config.optBoolean(reverseProxyKey, false);
  }
  
  public static String getUsername() {
    return prefs.getString("username", "");
  }
  
  /**
   * The stored value is ciphertext decrypted with passwordKey. An empty value comes back as is,
   * and a decryption failure returns the still-encrypted text.
   */
  public static String getPassword() {
    String pwd = prefs.getString("password", "");
    
    //Decrypt password from preferences
    if (pwd.isEmpty()) {
      return pwd;
    } else {
      try {
        pwd = AesCipher.decrypt(passwordKey, pwd);
      } catch (GeneralSecurityException e) {
        e.printStackTrace();
      }
    }

    return pwd;
  }

  public static boolean isSupported() {
    return true;
  }
  
  public static String getProxyHost() {
    return config.optString("proxy_host", "");
  }
  
  public static int getProxyPort() {
    return config.optInt("proxy_port", 0);
  }
  
  public static String getInjectionHost() {
    return config.optString("injection_host", "");
  }
  
  /**
   * A configured injection_line has literal backslash-r and backslash-n pairs turned into real CR
   * and LF characters. Without one, injection_line_count (default 2) copies of CRLF are returned.
   * Example: a count of 3 gives CRLF CRLF CRLF, six characters, and a count of 0 or less gives an
   * empty string.
   */
  public static String getInjectionLines() {
    String lines = config.optString("injection_line", "");
    if (!lines.isEmpty()) {
      lines = lines.replace("\\r", "\r");
      lines = lines.replace("\\n", "\n");
      return lines;
    }
    int i = config.optInt("injection_line_count", 2);
    StringBuilder sbLines = new StringBuilder("");
    for (int j = 0; j < i; ++j ) {
      sbLines.append("\r\n");
    }
    return sbLines.toString();
  }
  
  public static String getInjectionMethod() {
    return config.optString("injection_method", "GET");
  }
  
  public static String getInjectionUrl() {
    return config.optString("injection_url", "");
  }
  
  public static String getFrontQuery() {
    return config.optString("front_query", "");
  }
  
  public static String getBackQuery() {
    return config.optString("back_query", "");
  }
  
  public static int getMaxConnections() {
    return 3;
  }

  public static String getCurrentServerName() {
    return prefs.getString("current_server_name", "Server 1");
  }
  
  public static String getSupportEmail() {
    return "support@vpnservice.example";
  }

  public static boolean isInjectionEnabled() {
    return config.optBoolean("enable_injection", true);
  }

  /**
   * Kept as a string preference. An empty value falls back to 1, and a non-numeric value throws
   * NumberFormatException.
   */
  public static int getDisconnectNotificationType() {
    String disconnect = prefs.getString("pref_disconnect_notification_type", "1");
    if (disconnect.equals("")) {
      disconnect = "1";
    }
    return Integer.parseInt(disconnect);
  }

  /**
   * Counterpart of saveRetryCount; gives 0 when nothing was saved.
   */
  static int getRetryCount() {
    return prefs.getInt("retry_count", 0);
  }

  public static int getInjectionMode() {
    return config.optInt(injectionModeKey, 1);
  }
  
  public static int getTweakType() {
    return config.optInt("tweak_type", 0);
  }
  
  public static int getMtu() {
    return 1420;
  }
  
  public static String saltValue = "YOUR_SALT_VALUE";

  public static String logMessageAction = "com.seldetec.vpn.seldetec.LOG_MESSAGE";
  public static String downloadAction = "com.seldetec.vpn.seldetec.DOWNLOAD";
  public static String uploadAction = "com.seldetec.vpn.seldetec.UPLOAD";
}
