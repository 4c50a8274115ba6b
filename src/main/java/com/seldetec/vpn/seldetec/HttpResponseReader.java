package com.seldetec.vpn.seldetec;

import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Incremental HTTP response parser. feed collects header text one byte at a time until CRLF CRLF
 * ends it, then hands it to HttpResponse.parse. A response with a positive bodyLength switches to
 * Body state and copies that many bytes into bodyBuffer, possibly across several feed calls.
 * headerBuilder, state, currentMessage and bodyBuffer keep partial progress between calls.
 * parsedMessages is cleared at the start of each feed and lists the responses completed during
 * that call.
 */
public final class HttpResponseReader {
  
  private StringBuilder headerBuilder = new StringBuilder();
  private String tag = HttpResponseReader.class.getSimpleName();
  private ParseState state = ParseState.Header;
  private HttpResponse currentMessage = null;
  private ByteBuffer bodyBuffer = ByteBuffer.allocate(8192);
  ArrayList parsedMessages = new ArrayList();
  
  public final void feed(ByteBuffer buffer) {
    parsedMessages.clear();
    byte temp = 0;
    int temp2 = 0;
    while (buffer.hasRemaining()) {
      try {
        if (this.state == ParseState.Header) {
          temp = buffer.get();
          this.headerBuilder.append((char)temp);
          temp2 = this.headerBuilder.toString().indexOf("\r\n\r\n");
          if (temp2 > -1) {
            int numParsed = this.headerBuilder.length();
            Log.i(tag, "num parsed is " + numParsed);
            this.currentMessage = HttpResponse.parse(this.headerBuilder.toString());
            this.headerBuilder.setLength(0);
            if (this.currentMessage.bodyLength > 0) {
              // Grows the body buffer to fit a larger body; it is not shrunk back afterwards.
              if (this.currentMessage.bodyLength > bodyBuffer.capacity()) {
                bodyBuffer = ByteBuffer.allocate(this.currentMessage.bodyLength);
              }
              bodyBuffer.clear();
              this.state = ParseState.Body;
            } else {
              parsedMessages.add(this.currentMessage);
            }
          }
        } else if (this.state == ParseState.Body) {
          int bodyLength = this.currentMessage.bodyLength;
          // A body that is not all in the buffer yet is kept, and completed by the next feed
          if (bodyLength > 0) {
            // The limit makes remaining() the count still missing. Example: bodyLength 100 with 40
            // stored and 70 in the input takes 60 and completes the body; with only 30 in the
            // input it takes 30 and waits.
            bodyBuffer.limit(bodyLength);
            byte[] tempBuffer = null;
            int remainingBytes = 0;
            boolean bodyBufferFull  = false;
            if (buffer.remaining() < bodyBuffer.remaining()) {
              remainingBytes = buffer.remaining();
            } else {
              remainingBytes = bodyBuffer.remaining();
              bodyBufferFull = true;
            }
            tempBuffer = new byte[remainingBytes];
            Log.i(tag, "Length of array is " + tempBuffer.length);
            buffer.get(tempBuffer);
            bodyBuffer.put(tempBuffer);
            // The body is incomplete, so leave the loop and keep Body state for the next feed.
            if (!bodyBufferFull) {
              break;
            }
            // setBody gets the whole backing array, which can be longer than bodyLength when the
            // buffer was not resized.
            currentMessage.setBody(bodyBuffer.array());
          }
          parsedMessages.add(currentMessage);
          state = ParseState.Header;
          currentMessage = null;
          bodyBuffer.clear();
        }
      } catch (BufferUnderflowException e) {
        e.printStackTrace();
        break;
      }
    }
    // Leftover input is moved to the start of the buffer and left in write mode, so the caller
    // must flip it before reading it again; fully consumed input is just cleared.
    if (buffer.hasRemaining()) {
      byte[] tempBuffer = new byte[buffer.remaining()];
      buffer.get(tempBuffer);
      buffer.clear();
      buffer.put(tempBuffer);
    } else {
      buffer.clear();
    }
  }
}
