/*
 * Shows the steps of a check run as RecyclerView rows, one per started step, each with a spinner
 * until its result arrives and then a done or failed icon. The CheckListener callbacks drop
 * cancelled events, record step names and the row count at once, and post PairAppender,
 * LogRowBinder and PlayButtonReset to TestActivity's views so list changes and redraws run on
 * their thread. Results are kept in arrival order and matched to rows by index, so the position
 * passed with a result only chooses which row is redrawn.
 */
package com.seldetec.vpn.seldetec;

import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public final class LogAdapter extends RecyclerView.Adapter implements CheckListener {
    private String name = "";
    private int itemCount = 0;
    private ArrayList placeholders = new ArrayList<>(20);
    ArrayList<Pair> pairs = new ArrayList<>();
    private ArrayList<String> taskNames = new ArrayList<>();

    public LogAdapter(String logName) {
        name = logName;
        for (int i = 0; i < 20; ++i) {
            placeholders.add(null);
        }
    }

    /**
     * Zeroes the row count and empties the lists, then redraws so the results list shows no rows
     * before the next run.
     */
    final void reset() {
        itemCount = 0;
        placeholders.clear();
        pairs.clear();
        taskNames.clear();
        TestActivity.resultsList.invalidate();
        notifyDataSetChanged();
    }

    @Override
    public final void onPingResult(Pair pair, int position, boolean isCancelled) {
        if (!isCancelled) {
            TestActivity.resultsList.post(new PairAppender(this, pair, position));
        }
    }

    @Override
    public final void onStepStarted(String taskName, int position, boolean isCancelled) {
        if (!isCancelled) {
            // The count follows the newest step, so zero-based step 2 makes three rows; steps are
            // expected in order, so each name lands at its step's index.
            itemCount = position + 1;
            taskNames.add(taskName);
            TestActivity.resultsList.post(new LogRowBinder(this, position));
        }
    }

    @Override
    public final void onChecksFinished(boolean isCancelled) {
        if (!isCancelled) {
            TestActivity.startButton.post(new PlayButtonReset(this));
        }
    }

    @Override
    public final int getItemCount() {
        return this.itemCount;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LogViewHolder viewHolder = (LogViewHolder) holder;
        String taskName = this.taskNames.get(position);
        ((TextView) viewHolder.layout.findViewById(R.id.task_name)).setText(taskName);
        AVLoadingIndicatorView loadingIcon = viewHolder.layout.findViewById(R.id.loading_icon);
        ImageView doneIcon = viewHolder.layout.findViewById(R.id.done_icon);
        ImageView failedIcon = viewHolder.layout.findViewById(R.id.failed_icon);
        // A row has a result once at least position + 1 pairs exist: with two results, rows 0 and
        // 1 show their outcome and row 2 keeps spinning.
        if (this.pairs.size() >= position + 1) {
            Pair pair = pairs.get(position);
            // pair.first goes through %d, so it must be an integer type; pair.second is read as a
            // Boolean success flag, false selecting the failed icon.
            String taskStatus = String.format("completed in %dms", pair.first);
            ((TextView) viewHolder.layout.findViewById(R.id.task_status)).setText(taskStatus);
            loadingIcon.a();
            if (!((Boolean) pair.second).booleanValue()) {
                failedIcon.setVisibility(View.VISIBLE);
                return;
            } else {
                doneIcon.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            loadingIcon.startAnimation(AnimationUtils.loadAnimation(loadingIcon.getContext(), android.R.anim.fade_in));
            loadingIcon.setVisibility(View.VISIBLE);
            return;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the cast needs
        // log_row_item's root to be a RelativeLayout.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.log_row_item, parent, false);
        LogViewHolder viewHolder = new LogViewHolder(layout);
        return viewHolder;
    }
}
