package com.seldetec.vpn.seldetec;

import android.view.View;

/**
 * The play button: an even run count means no run is going, so a click starts one into a fresh
 * adapter; otherwise the click stops the running one and puts the play icon back.
 */
final class ToggleClickListener implements View.OnClickListener {
    private TestActivity activity;

    ToggleClickListener(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (TestActivity.runCount % 2 == 0) {
            activity.diagnosisRunner = new LogAdapter("diagnosis");
            TestActivity.resultsList.setAdapter(activity.diagnosisRunner);
            activity.diagnosisHelper = new NetworkCheckThread(activity, activity.diagnosisRunner);
            TestActivity.startButton.setImageResource(android.R.drawable.ic_media_pause);
            TestActivity.runCount++;
            activity.diagnosisHelper.start();
        } else {
            activity.diagnosisHelper.cancel();
            new PlayButtonReset(activity.diagnosisRunner).run();
        }
    }
}
