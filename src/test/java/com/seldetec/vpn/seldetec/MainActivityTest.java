/*
 * Runs MainActivity under Robolectric and checks the toolbar, two tabs and two pager pages, that
 * four bundled JSON files are copied into the app's files directory, and that the config and
 * server spinners are filled from them. It also checks that choosing a tab records an analytics
 * screen hit and moves the pager, and that saved spinner choices past the end of their lists fall
 * back to position 0. Each test builds its own activity into the shared controller field, which
 * tearDown destroys. The spinners are read as static fields of MainActivity.
 */
package com.seldetec.vpn.seldetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Assigned by each of the three tests; tearDown calls destroy on it, so a new test must set it
     * before it ends.
     */
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() {
        // Ends the activity's lifecycle so the next test's fresh activity does not share a live
        // one.
        screen.destroy();
    }

    @Test
    public void mainScreenOpensAndFillsSpinnersFromBundledFiles() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        assertNotNull((Toolbar) activity.findViewById(R.id.my_toolbar));
        TabLayout tabs = activity.findViewById(R.id.my_tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        for (String name : new String[] {"config.json", "servers.json", "DU.json", "ETISALAT.json"}) {
            assertTrue(name, new File(activity.getFilesDir(), name).exists());
        }
        // Two config entries and six server entries are expected from the bundled files.
        assertEquals(2, MainActivity.configSpinner.getAdapter().getCount());
        assertEquals("DU", MainActivity.configSpinner.getItemAtPosition(0));
        assertEquals(6, MainActivity.serversSpinner.getAdapter().getCount());
    }

    @Test
    public void choosingATabRecordsItsScreenAndMovesThePager() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        TabLayout tabs = activity.findViewById(R.id.my_tab);
        Tracker tracker = ((SeldeTecApplication) activity.getApplication()).getTracker();
        // Index 1 is the second of the two tabs.
        tabs.getTabAt(1).select();
        // The last hit in the list is the newest, so this is the hit the selection just produced;
        // "&cd" is the screen-name parameter.
        Map<String, String> hit = tracker.getHits().get(tracker.getHits().size() - 1);
        assertEquals("Log Tab", hit.get("&cd"));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void savedChoicesPastTheListsEndFallBackToTheFirstEntries() {
        // commit writes synchronously, so the stored indexes are in place before setup reads them;
        // 7 and 9 lie past the 2 config and 6 server entries.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("current_profile", 7).putInt("current_ip", 9).commit();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, MainActivity.configSpinner.getSelectedItemPosition());
        assertEquals(0, MainActivity.serversSpinner.getSelectedItemPosition());
    }
}
