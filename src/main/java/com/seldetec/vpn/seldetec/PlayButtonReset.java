/*
 * Posted by LogAdapter.onChecksFinished to put the play icon back on the start button and set
 * TestActivity.runCount to 2.
 */
package com.seldetec.vpn.seldetec;

final class PlayButtonReset implements Runnable {
    private LogAdapter adapter;

    PlayButtonReset(LogAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        TestActivity.startButton.setImageResource(R.drawable.play);
        TestActivity.runCount = 2;
    }
}
