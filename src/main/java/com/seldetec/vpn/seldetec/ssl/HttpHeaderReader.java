package com.seldetec.vpn.seldetec.ssl;

import com.seldetec.vpn.seldetec.HttpResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple class which reads an InputStream and converts the headers into
 * a more manageable HttpResponse object
 */
public final class HttpHeaderReader {

    private InputStream source;

    /**
     * Class constructor
     *
     * @param source InputStream to read
     */
    public HttpHeaderReader(InputStream source) {
        this.source = source;
    }

    /**
     * Main header-reading method.
     * <p/>
     * Reads entire response headers from the received InputStream.
     *
     * @return <code>HttpResponse</code> Object. Will have been parsed
     * @throws IOException
     */
    public final HttpResponse readHeader() throws IOException {
        int c;
        StringBuilder b = new StringBuilder();
        while (!b.toString().endsWith("\r\n\r\n")) {
            c = source.read();
            if (c == -1) {
                throw new IOException("EOF reached. Aborting header read");
            }
            b.append((char) c);
        }
        return HttpResponse.parse(b.toString());
    }
}
