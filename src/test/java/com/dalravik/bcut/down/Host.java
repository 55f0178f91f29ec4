package com.dalravik.bcut.down;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;

/** Test host helpers: the backend replacement, waiting on the main looper, following started screens. */
public final class Host {
    public static void startBackend() {
        // Robolectric loads this class once per sandbox (e.g. per graphics mode); the server is one per JVM.
        if (System.getProperty("backend.started") == null) {
            BackendServer.start();
            System.setProperty("backend.started", "true");
        }
    }

    /** Runs the main looper, moving its clock on, until the condition holds (or fails after 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            looper.idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Drags a handle of a crop view (R.id.ll_crop_left or R.id.ll_crop_right) by a fraction of
     * its span, as a finger on the screen does; a negative fraction drags it to the left.
     */
    public static void drag(View cropView, int handle, float fraction) {
        View view = cropView.findViewById(handle);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        float dx = fraction * cropView.findViewById(R.id.ll_crop_right).getX();
        long now = SystemClock.uptimeMillis();
        View screen = cropView.getRootView();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Waits until the app starts an activity, and returns its intent. */
    public static Intent nextStarted() {
        ShadowApplication app = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = app.getNextStartedActivity()) != null);
        return found[0];
    }

    /** Creates, starts and resumes the screen that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * All-files access (MANAGE_EXTERNAL_STORAGE) as the system settings grant it:
     * Environment.isExternalStorageManager() reads it for the first external volume.
     */
    public static void grantAllFilesAccess() {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage");
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    /** Sets this app's all-files access in the app ops (what Environment.isExternalStorageManager() reads first). */
    public static void allFilesAccess(int mode) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }
}
