/*
 * Shows the log tab and, once its layout exists, publishes its upload, download and log text views
 * through static fields on MainActivity so other classes share them.
 */
package com.seldetec.vpn.seldetec;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class LogTabFragment extends Fragment {
    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.log_tab, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views are found through the activity rather than the passed view, so they must already
        // be in the activity's hierarchy when this runs.
        MainActivity.uploadText = getActivity().findViewById(R.id.upload);
        MainActivity.downloadText = getActivity().findViewById(R.id.download);
        MainActivity.logText = getActivity().findViewById(R.id.log_messages);
    }
}
