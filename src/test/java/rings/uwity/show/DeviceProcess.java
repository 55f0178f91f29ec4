package rings.uwity.show;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * The device's Process.killProcess: the process ends there and its caller goes no further. The
 * host shows this by throwing {@link Ended}, so that what follows a kill (System.exit) never runs
 * and the test JVM lives on. Use with {@code @Config(shadows = DeviceProcess.class)}.
 */
@Implements(Process.class)
public class DeviceProcess extends ShadowProcess {
    public static class Ended extends RuntimeException {
        Ended(int pid) {
            super("process " + pid + " killed");
        }
    }

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        throw new Ended(pid);
    }
}
