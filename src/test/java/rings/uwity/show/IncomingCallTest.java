/*
 * Drives the call show with a simulated incoming call and checks the call show's permission
 * screen. A proxy for telecom's adapter records each command the screens send into a shared list.
 * The program's CallService receives a ringing Call, and the CallShowActivity it starts is checked
 * for its video, caller lines and buttons. Button clicks, and the call leaving the ringing state,
 * end in DeviceProcess.Ended, which only killProcess throws, so each one shows the screen ended
 * its process. The permission test taps three rows in turn; each opens a system page, the test
 * grants the matching right, and a returned result must refresh the row's icon.
 */
package rings.uwity.show;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.ParcelableCall;
import android.telecom.Phone;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.telecom.IInCallAdapter;
import com.dalravik.bcut.down.DeviceMediaPlayer;
import com.dalravik.bcut.down.Host;
import com.dalravik.bcut.down.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import rings.uwity.show.activity.CallShowActivity;
import rings.uwity.show.activity.RingPermissionActivity;
import rings.uwity.show.call.CallService;
import rings.uwity.show.util.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** An incoming call as the system hands it to the program, and the call show's permission screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceProcess.class)
public class IncomingCallTest {
    /**
     * The Robolectric application, shared by both tests for the package name and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the screens asked of the phone's call service. */
    private final List<String> asked = new ArrayList<>();
    /**
     * A new folder for each test, holding the show video that the first test writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A call that rings from the number, added through the program's InCallService; returns the screen it opens. */
    private CallShowActivity ring(CallService service, String number, Call[] call) {
        // Every method invoked on the adapter appends its name and first argument to asked, then
        // returns null, so the Call's commands never reach a real telecom service.
        IInCallAdapter telecom = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    // The first argument is the call id, which ring sets to the number, so an
                    // entry reads like "rejectCall 13912345678".
                    asked.add(method.getName() + " " + args[0]);
                    return null;
                });
        // The Call is built through its hidden constructor with a null Phone, the number as id,
        // and an adapter wrapping the proxy. The one-slot array hands the newest Call back to the
        // test, which later changes the third call's state through it.
        call[0] = ReflectionHelpers.callConstructor(Call.class, ClassParameter.from(Phone.class, null),
                ClassParameter.from(String.class, number), ClassParameter.from(InCallAdapter.class, new InCallAdapter(telecom)),
                ClassParameter.from(String.class, app.getPackageName()), ClassParameter.from(int.class, 35));
        // The details give the program the number as a tel: handle and a ringing state; the child
        // and conferenceable id lists are filled with empty lists.
        Shadows.shadowOf(call[0]).setDetails(Call.Details.createFromParcelableCall(new ParcelableCall.ParcelableCallBuilder()
                .setId(number).setState(Call.STATE_RINGING).setHandle(Uri.fromParts("tel", number, null))
                .setChildCallIds(List.of()).setConferenceableCallIds(List.of()).createParcelableCall()));
        // The shadow's own state is set too, besides the state in the details.
        Shadows.shadowOf(call[0]).setState(Call.STATE_RINGING);
        // Handing the call over as the system would makes the service start the call show, which
        // nextStarted yields and launch brings up.
        service.onCallAdded(call[0]);
        return Host.launch(Host.nextStarted());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The saved show path under preference "myShow" is the video the screen must play, and the
     * rights are granted with the dialer role held.
     */
    @Test
    public void aRingingCallShowsTheCallShowAndItsButtonsReachTheCall() throws Exception {
        File video = DeviceMediaPlayer.make(tmp.newFile("show.mp4"), 1, true);
        new PreferenceHelper(app, "myShow").putString("showPath", video.getPath());
        RingHost.grantCallShowRights(true);
        CallService service = Robolectric.buildService(CallService.class).create().get();
        Call[] call = new Call[1];

        CallShowActivity screen = ring(service, "13912345678", call);
        VideoView shown = screen.findViewById(R.id.video_view);
        assertEquals(video.getPath(), Shadows.shadowOf(shown).getVideoPath());
        // A fresh player is passed to the screen's prepared listener in place of the one the
        // VideoView would prepare; a left volume of 0 after the call means the listener muted it.
        MediaPlayer player = new MediaPlayer();
        Shadows.shadowOf(shown).getOnPreparedListener().onPrepared(player);
        assertEquals("muted", 0f, Shadows.shadowOf(player).getLeftVolume(), 0f);
        assertEquals(View.GONE, screen.findViewById(R.id.image_view).getVisibility());
        // The test waits until the name line shows the number, and only then reads the address
        // line.
        Host.waitFor(() -> "13912345678".equals(text(screen, R.id.tv_name)));
        assertEquals("江苏省 常州市", text(screen, R.id.tv_address));
        // The second preview button rejects the ringing call and then kills the process, so the
        // click ends in Ended and the list holds exactly one entry.
        assertThrows(DeviceProcess.Ended.class, () -> screen.findViewById(R.id.qtv_preview2).performClick());
        assertEquals(List.of("rejectCall 13912345678"), asked);
        assertTrue(screen.isFinishing());

        // The same service and list are reused, so this call's command is at index 1.
        CallShowActivity second = ring(service, "13800138000", call);
        assertEquals("北京市 ", text(second, R.id.tv_address));
        assertThrows(DeviceProcess.Ended.class, () -> second.findViewById(R.id.qtv_preview1).performClick());
        assertEquals("disconnectCall 13800138000", asked.get(1));

        CallShowActivity third = ring(service, "02088889999", call);
        // Moving the call to active stands for an answer made elsewhere; the screen's state
        // callback kills the process, so Ended surfaces from triggerStateChanged itself.
        assertThrows("answered elsewhere: the screen goes", DeviceProcess.Ended.class,
                () -> Shadows.shadowOf(call[0]).triggerStateChanged(Call.STATE_ACTIVE));
        assertTrue(third.isFinishing());
    }

    @Test
    public void permissionRowsOpenTheSystemPagesAndRefreshOnReturn() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // The write-settings op starts as errored so that the first row starts in its off state.
        Shadows.shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        RingPermissionActivity screen = Host.launch(new Intent(app, RingPermissionActivity.class));
        // rows, pages and grants line up by index: row i must open page i, and grant i is the
        // right that page would give.
        int[] rows = {R.id.ib_btn2, R.id.ib_btn3, R.id.ib_btn4};
        String[] pages = {Settings.ACTION_MANAGE_WRITE_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS};
        Runnable[] grants = {
                () -> Shadows.shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED),
                () -> RingHost.grantCallShowRights(false),
                () -> Shadows.shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true)};
        for (int i = 0; i < rows.length; i++) {
            View row = screen.findViewById(rows[i]);
            // Every row must show the closed icon before it is tapped.
            assertTrue(RingHost.shows(row, R.mipmap.icon_set_notice_close));
            row.performClick();
            Intent page = Host.nextStarted();
            assertEquals(pages[i], page.getAction());
            grants[i].run();
            // The result comes back as cancelled. The row still turns on, so the screen must
            // recheck the rights on return rather than trust the result code.
            Shadows.shadowOf(screen).receiveResult(page, Activity.RESULT_CANCELED, null);
            assertTrue(RingHost.shows(row, R.mipmap.icon_opened_pms));
        }
    }
}
