/*
 * Checks four screens. The settings screen's disconnect-notification list writes through to
 * AppConfig. The diagnosis screen's run fills five timed rows, each with a success or failure
 * icon. The QR scan screen starts the scanner, shows its result and refuses to open non-HTTP text
 * while copying it. The share screen sends its QR bitmap as a PNG.
 */
package com.seldetec.vpn.seldetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The settings, diagnosis, QR scan and QR share screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void settingsScreenHoldsTheDisconnectNotificationChoice() {
        // AppConfig must be bound to the application before the preference change is read back
        // through it.
        AppConfig.init(RuntimeEnvironment.getApplication());
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ListPreference pref = (ListPreference) activity.findPreference("pref_disconnect_notification_type");
        // Picking the third of three entries gives notification type 3.
        assertEquals(3, pref.getEntryValues().length);
        pref.setValue(pref.getEntryValues()[2].toString());
        assertEquals(3, AppConfig.getDisconnectNotificationType());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void diagnosisRunFillsRowsWithTimesAndMarks() throws Exception {
        // The run targets the loopback address, which resolves without a network.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("current_address", "127.0.0.1").commit();
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        TestActivity.startButton.performClick();
        // Waits up to 30 seconds for the diagnosis thread.
        activity.diagnosisHelper.join(30000);
        // Runs what the thread posted, and anything delayed up to a second, before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = TestActivity.resultsList;
        LogAdapter adapter = (LogAdapter) list.getAdapter();
        assertEquals(5, adapter.getItemCount());
        // The network is up and the loopback address resolves.
        assertEquals(true, adapter.pairs.get(0).second);
        assertEquals(true, adapter.pairs.get(1).second);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            String status = ((TextView) row.findViewById(R.id.task_status)).getText().toString();
            // Every row must show a time, whether the task passed or failed.
            assertTrue(status, status.matches("completed in \\d+ms"));
            assertTrue(row.findViewById(R.id.done_icon).getVisibility() == View.VISIBLE
                    || row.findViewById(R.id.failed_icon).getVisibility() == View.VISIBLE);
        }
        assertEquals(2, TestActivity.runCount);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Diagnosis finished"));
    }

    @Test
    public void scanResultShowsAndOpenRefusesNonHttpWhileCopyCopies() {
        ReceiveSeldetec activity = Robolectric.setupActivity(ReceiveSeldetec.class);
        ShadowActivity shadow = shadowOf(activity);
        // The screen starts the scanner for a result as soon as it opens.
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Delivers the scan as the scanner would, under the SCAN_RESULT extra.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "WIFI:S:home;;"));
        assertEquals("WIFI:S:home;;", ((TextView) activity.findViewById(R.id.someText)).getText().toString());

        // Cleared so the check after the open button sees only what that click starts.
        shadow.clearNextStartedActivities();
        activity.findViewById(R.id.openButton).performClick();
        // Text that is not an HTTP URL gets a toast and starts nothing.
        assertEquals("Invalid Url", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
        activity.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WIFI:S:home;;", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareButtonSendsTheQrImage() {
        ShareSeldetec activity = Robolectric.setupActivity(ShareSeldetec.class);
        activity.findViewById(R.id.OnClickShare).performClick();
        // The started activity is a chooser; the send intent travels in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI's last segment names a file in the cache directory; matching its width to
        // qrImage shows the PNG is the QR bitmap.
        File sent = new File(activity.getCacheDir(), uri.getLastPathSegment());
        assertEquals(activity.qrImage.getWidth(), BitmapFactory.decodeFile(sent.getPath()).getWidth());
    }
}
