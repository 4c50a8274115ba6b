package com.seldetec.vpn.seldetec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP response read off a tunnel: status line, headers, and the body once it is read.
 */
public final class HttpResponse {
    private int statusCode = -1;
    private String reasonPhrase = "";
    private Map<String, String> headers = new HashMap<String, String>();
    private byte[] body = new byte[0];
    //Bytes of body that follow the headers, from Content-Length
    int bodyLength = 0;

    /**
     * Parses a status line and headers, e.g. "HTTP/1.1 200 Connection established\r\n\r\n".
     * An unreadable status line leaves the status code at -1.
     */
    public static HttpResponse parse(String header) {
        HttpResponse response = new HttpResponse();
        String[] lines = header.split("\r\n");
        String[] status = lines[0].trim().split(" ", 3);
        if (status.length > 1 && status[0].startsWith("HTTP/")) {
            try {
                response.statusCode = Integer.parseInt(status[1]);
            } catch (NumberFormatException e) {
                response.statusCode = -1;
            }
            response.reasonPhrase = status.length > 2 ? status[2].trim() : "";
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                response.headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
        try {
            response.bodyLength = Math.max(0, Integer.parseInt(response.headers.getOrDefault("content-length", "0")));
        } catch (NumberFormatException e) {
            response.bodyLength = 0;
        }
        return response;
    }

    /**
     * Keeps the first bodyLength bytes of the given buffer as the body.
     */
    public final void setBody(byte[] data) {
        this.body = Arrays.copyOf(data, Math.min(data.length, bodyLength));
    }

    public final byte[] getBody() {
        return this.body;
    }

    public final int getContentLength() {
        return this.bodyLength;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public final String getReasonPhrase() {
        return this.reasonPhrase;
    }
}
