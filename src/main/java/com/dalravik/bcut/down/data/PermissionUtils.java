package com.dalravik.bcut.down.data;

import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * Asks for permissions and continues only when all of them are granted.
 */
public final class PermissionUtils {
    public interface PermissionCallback {
        void onGranted();

        /** Not called by this helper; a caller may still declare it. */
        default void onDenied() {
        }
    }

    public static void requestPermission(FragmentActivity activity, PermissionCallback callback, String... permissions) {
        XXPermissions.with(activity).permission(permissions).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> granted, boolean all) {
                if (all) {
                    callback.onGranted();
                }
            }
        });
    }
}
