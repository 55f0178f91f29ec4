/*
 * Checks the cutter program's first start: building StartActivity shows an AppCompat dialog, and
 * pressing its positive button leads through LauncherActivity to MainActivity with a four-tab
 * segment. Each screen is launched from the intent its predecessor started, and both predecessors
 * are checked to be finishing.
 */
package com.dalravik.bcut.down;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.dalravik.bcut.down.activity.LauncherActivity;
import com.dalravik.bcut.down.activity.MainActivity;
import com.dalravik.bcut.down.activity.StartActivity;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    @Before
    public void setUp() {
        Host.startBackend();
    }

    @Test
    public void acceptedPrivacyLeadsThroughTheLauncherToTheFourTabs() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The cast fails if the latest dialog is not the AppCompat kind.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LauncherActivity launcher = Host.launch(Host.nextStarted());
        // The start screen must have called finish by the time the launcher is up.
        assertTrue(start.isFinishing());
        MainActivity main = Host.launch(Host.nextStarted());
        assertTrue(launcher.isFinishing());
        QMUITabSegment tabs = main.findViewById(R.id.tabSegment);
        assertEquals(4, tabs.getTabCount());
    }
}
