package com.seldetec.vpn.seldetec;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Worker thread that opens extra tunnel connections on request. run blocks on the queue, and for
 * each item that is not TYPE_STOP it picks the configured proxy, or ProxyConnector.proxyHost on
 * port 8553. It opens a channel through ProxyConnector.openChannel on its own selector and adds
 * the channel to the shared connections queue. Each request gets up to four attempts, and a failed
 * attempt closes every channel still registered with the selector before the next try. shutdown
 * sets the stop flag and closes the selector and the channel in progress; a thread blocked in take
 * still needs a queue item or an interrupt to finish.
 */
public final class ConnectionFactory extends Thread {
  
  private BlockingQueue queue = null;
  private BitVPN bitVpn = null;
  /**
   * One 8 KB buffer is reused by every attempt and cleared after each one.
   */
  private ByteBuffer buffer = ByteBuffer.allocate(8192);
  private String tag = ConnectionFactory.class.getSimpleName();
  private Selector selector = null;
  /**
   * Channel of the attempt in progress, kept so shutdown can close it; set back to null once it is
   * handed to connections.
   */
  private SocketChannel channel = null;
  private ConcurrentLinkedQueue connections = null;
  private boolean stopped = false;
  private Handler handler = null;
  
  public static int TYPE_CONNECT = 1;
  public static int TYPE_STOP = 2;
  
  public ConnectionFactory(BlockingQueue queue, BitVPN bitVpn, Handler handler, ConcurrentLinkedQueue connections) {
    this.queue = queue;
    this.bitVpn = bitVpn;
    this.handler = handler;
    this.connections = connections;
    try {
      this.selector = Selector.open();
    } catch (IOException e) {
      Log.i(tag, "Selector creation failed");
      e.printStackTrace();
    }
  }
  
  public final void shutdown() {
    stopped = true;
    try {
      selector.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (channel != null) {
      try {
        channel.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  public final void run() {
    
    while (!stopped) {
      try {
        // Queue items are cast to ByteCountFormatter, and only their type is checked; TYPE_STOP
        // ends the thread.
        ByteCountFormatter request = (ByteCountFormatter) queue.take();
        if (request.type == TYPE_STOP) {
          break;
        }
        bitVpn.broadcastStatus("Adding new concurrent connection");
        InetSocketAddress proxy = null;
        if (AppConfig.useProxy()) {
          proxy = new InetSocketAddress(AppConfig.getProxyHost(), AppConfig.getProxyPort());
        } else {
          proxy = new InetSocketAddress(ProxyConnector.proxyHost, 8553);
        }
        for (int i = 0; i < 4; i++) {
          try {
            Log.i(tag, "new selector opened");
            channel = ProxyConnector.openChannel(bitVpn, selector, proxy, buffer, 0);
            buffer.clear();
            SelectionKey key = channel.keyFor(selector);
            // A Packet attachment on the selection key marks a successful open; the key is then
            // cancelled so this selector holds no key for a channel that has been handed on.
            if (!(key.attachment() instanceof Packet)) {
              throw new Exception("Connection Failed");
            } else {
              key.cancel();
            }
            connections.add(channel);
            channel = null;
            break;
          } catch (Exception e) {
            // After shutdown the failure is expected, so no retry is made.
            if (stopped) {
              break;
            }
            e.printStackTrace();
            buffer.clear();
            // A closed selector means shutdown ran, and keys() would throw on it, so the retry
            // loop is left. Otherwise every channel still registered is closed, so the next
            // attempt starts with an empty selector.
            if (selector.isOpen()) {
              for (SelectionKey key : selector.keys()) {
                SocketChannel channel = (SocketChannel) key.channel();
                key.cancel();
                try {
                  channel.close();
                } catch (IOException e1) {
                  e1.printStackTrace();
                }
              }
            } else {
              break;
            }
          }
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
        break;
      }
    }
    Log.i(tag, "ConnectionFactory finished");
  }
}
