/*
 * Drives two start-up walks with Robolectric and records what each screen shows. walk starts the
 * backend and builds the start activity with a main-action intent. It accepts the latest dialog
 * through its positive button, then twice launches whichever intent was started next, calling
 * report after each of the three screens. report gathers top-bar titles and tab labels through the
 * recursive collect and prints them with the activity's class name. It then renders the window's
 * decor view into a PNG named after the step, such as cutter-2.png.
 */
package com.dalravik.bcut.down;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, as a new user sees it: each program's StartActivity is launched as the launcher
 * would, the privacy dialog is accepted, and the walk goes on to the main screen. Each screen
 * reached is printed (class, titles, tab texts) and drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void audioCutter() throws IOException {
        // The name only prefixes the output, giving cutter-1 to cutter-3 in the printout and as
        // PNG files.
        walk(com.dalravik.bcut.down.activity.StartActivity.class, "cutter");
    }

    @Test
    public void ringShow() throws IOException {
        walk(rings.uwity.show.activity.StartActivity.class, "rings");
    }

    private void walk(Class<? extends Activity> start, String name) throws IOException {
        Host.startBackend();
        // setup() takes the activity through create, start and resume, so the window and any
        // dialog it opens exist before report reads them.
        Activity screen = Robolectric.buildActivity(start, new Intent(Intent.ACTION_MAIN)).setup().get();
        report(screen, name + "-1");
        // The casts and lookups below assume this is an AppCompat AlertDialog with a title view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("  dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Steps 2 and 3: each round takes the intent the previous screen started and launches it,
        // so the walk needs exactly two more screens to follow the start one.
        for (int i = 2; i <= 3; i++) {
            screen = Host.launch(Host.nextStarted());
            Host.waitFor(() -> true);
            report(screen, name + "-" + i);
        }
    }

    private void report(Activity activity, String file) throws IOException {
        // The decor view is the window's root, so both the text search and the drawing cover the
        // whole screen, top bar included.
        View root = activity.getWindow().getDecorView();
        List<String> titles = new ArrayList<>();
        List<String> tabs = new ArrayList<>();
        collect(root, titles, tabs);
        System.out.println(activity.getClass().getName() + "\n  titles: " + titles + "\n  tabs: " + tabs);
        File dir = new File("target/screens");
        dir.mkdirs();
        // Bitmap.createBitmap rejects a zero width or height, so a screen that was never laid out
        // still yields a 1 by 1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Under the native graphics mode set on the class, drawing produces real pixels in the
        // bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, file + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void collect(View view, List<String> titles, List<String> tabs) {
        // A view with no visible part on screen returns false here and its whole subtree is
        // skipped, so tabs of a hidden page are not listed.
        if (!view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Top bars and tab segments are read as a whole and not descended into, so their inner
        // text views add nothing.
        if (view instanceof QMUITopBarLayout) {
            CharSequence title = ((QMUITopBarLayout) view).getTopBar().getTitle();
            // A top bar without a title is left out rather than recorded as null.
            if (title != null) {
                titles.add(title.toString());
            }
        } else if (view instanceof QMUITabSegment) {
            QMUITabSegment segment = (QMUITabSegment) view;
            // Every tab of the segment is listed, in index order.
            for (int i = 0; i < segment.getTabCount(); i++) {
                tabs.add(segment.getTab(i).getText().toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles, tabs);
            }
        }
    }
}
