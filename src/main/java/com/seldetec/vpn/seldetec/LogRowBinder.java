/*
 * Posted by LogAdapter.onStepStarted; on the results list's thread it creates and binds a holder
 * for the new row, then refreshes the list so the larger item count shows.
 */
package com.seldetec.vpn.seldetec;

final class LogRowBinder implements Runnable {
    private LogAdapter adapter;
    private int position;

    LogRowBinder(LogAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void run() {
        LogViewHolder viewHolder = (LogViewHolder) adapter.createViewHolder(TestActivity.resultsList, 0);
        adapter.bindViewHolder(viewHolder, this.position);
        adapter.notifyDataSetChanged();
    }
}
