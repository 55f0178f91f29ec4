package com.hjq.permissions;

import java.util.List;

/** Part of the XXPermissions replacement: the result of a permission request. */
public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);

    default void onDenied(List<String> permissions, boolean never) {
    }
}
