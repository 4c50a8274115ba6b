/*
 * Keeps the inflated row layout so LogAdapter can look up the name, status and icon views inside
 * it when binding.
 */
package com.seldetec.vpn.seldetec;

import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

public final class LogViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout layout;

    public LogViewHolder(RelativeLayout layout) {
        super(layout);
        this.layout = layout;
    }
}
