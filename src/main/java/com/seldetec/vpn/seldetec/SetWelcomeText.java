/*
 * Puts a fetched welcome message into MainActivity's shared status text view and selects the view.
 * Because it touches a view, it must run on the UI thread.
 */
package com.seldetec.vpn.seldetec;

final class SetWelcomeText implements Runnable {
    private String text;
    private WelcomeMessageTask task;

    SetWelcomeText(WelcomeMessageTask task, String text) {
        this.task = task;
        this.text = text;
    }

    @Override
    public final void run() {
        MainActivity.statusText.setText(text);
        MainActivity.statusText.setSelected(true);
    }
}
