package com.seldetec.vpn.seldetec;

import android.support.v4.util.Pair;

/**
 * Turns a byte count into a value and unit pair for display. Its instances are ConnectionFactory's
 * queue entries, of type TYPE_CONNECT or TYPE_STOP.
 */
public class ByteCountFormatter {
    int type = ConnectionFactory.TYPE_CONNECT;
    int offset = 0;
    private String label = "";

    public ByteCountFormatter(int type) {
        this.type = type;
    }

    /**
     * Counts up to 1024 stay in bytes, so 1024 shows "1024 B". Larger counts use a 1024 power:
     * 1536 gives "1.5" "KB". Zero or negative input also takes the first branch.
     */
    public static Pair formatBytes(int bytes) {
        if (bytes <= 1024) {
            String str = String.format("%s", bytes);
            return new Pair(str, "B");
        } else {
            double d = (double) bytes;
            int exp = (int) (Math.log(d) / Math.log(1024.0D));
            String prefix = "" + "KMGTPE".charAt(exp - 1);
            String count = String.format("%.1f", d / Math.pow(1024.0D, (double) exp));
            String unit = prefix + "B";
            return new Pair(count, unit);
        }
    }
}
