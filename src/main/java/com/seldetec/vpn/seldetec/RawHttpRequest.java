/*
 * Assembles an HTTP/1.1 request as one string: the request line, then "Name: value" header lines
 * in insertion order, then the body. Callers add headers and set or append the body before build,
 * which joins the parts and logs them. Only the no-argument constructor adds default headers.
 */
package com.seldetec.vpn.seldetec;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

public final class RawHttpRequest {
    private String requestLine;
    private ArrayList headers;
    private String body;
    private String tag;
    private boolean hasBody;

    RawHttpRequest() {
        this.requestLine = "POST /newpacket HTTP/1.1\r\n";
        this.tag = "Request RequestHeader";
        // The default body is a lone CRLF that closes the header block. For example, one header
        // gives "POST /newpacket HTTP/1.1\r\nA: b\r\n\r\n".
        this.body = "\r\n";
        this.hasBody = false;
        this.headers = new ArrayList();
        this.addHeader("Content-Type", "application/octet-stream");
        this.addHeader("Host", "203.0.113.10:8080");
        this.addHeader("Connection", "keep-alive");
    }

    RawHttpRequest(String method, String url) {
        this.tag = "Request RequestHeader";
        this.body = "\r\n";
        this.hasBody = false;
        this.headers = new ArrayList();
        this.requestLine = String.format("%s %s HTTP/1.1\r\n", method, url);
        Log.i(this.tag, this.requestLine);
    }

    public RawHttpRequest(String method, String url, String protocol) {
        this.tag = "Request RequestHeader";
        this.body = "\r\n";
        this.hasBody = false;
        this.headers = new ArrayList();
        this.requestLine = String.format("%s %s %s\r\n", method, url, protocol);
    }

    public final String build() {
        StringBuilder out = new StringBuilder(this.requestLine);

        for(int i = 0; i < this.headers.size(); ++i) {
            Pair header = (Pair)this.headers.get(i);
            out.append((String)header.first + ": " + (String)header.second);
            // The last header line gets no line break when a custom body was set.
            if(i != this.headers.size() - 1 || i == this.headers.size() - 1 && !this.hasBody) {
                out.append("\r\n");
            }
        }

        out.append(this.body);
        Log.i(this.tag, out.toString());
        return out.toString();
    }

    public final void appendBody(String s) {
        // appendBody leaves hasBody false, so the last header keeps its CRLF. Before any setBody
        // call, the appended text follows the default blank line.
        StringBuilder origBody = new StringBuilder(this.body);
        origBody.append(s);
        this.body = origBody.toString();
    }

    public final void addHeader(String key, String value) {
        this.headers.add(new Pair(key, value));
    }

    public final void setBody(String body) {
        this.hasBody = true;
        this.body = body;
    }
}
