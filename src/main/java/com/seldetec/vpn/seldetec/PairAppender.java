/*
 * Posted by LogAdapter.onPingResult to append a result, on the list's thread, to the end of the
 * adapter's pairs and redraw the row at position.
 */
package com.seldetec.vpn.seldetec;

import android.util.Pair;

final class PairAppender implements Runnable {
    private LogAdapter adapter;
    private Pair pair;
    private int position;

    PairAppender(LogAdapter adapter, Pair pair, int position) {
        this.adapter = adapter;
        this.pair = pair;
        this.position = position;
    }

    @Override
    public final void run() {
        adapter.pairs.add(this.pair);
        adapter.notifyItemChanged(this.position);
    }
}
