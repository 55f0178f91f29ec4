package com.hjq.permissions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the XXPermissions replacement: asks for the runtime permissions, then opens the system
 * page of a special one that is still missing, and reports what was granted and denied.
 */
public final class PermissionFragment extends Fragment {
    List<String> permissions;
    OnPermissionCallback callback;
    private boolean asked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (asked || permissions == null) {
            return;
        }
        asked = true;
        List<String> runtime = new ArrayList<>();
        for (String permission : permissions) {
            if (!XXPermissions.isSpecial(permission) && !XXPermissions.isGranted(requireContext(), permission)) {
                runtime.add(permission);
            }
        }
        if (runtime.isEmpty()) {
            askSpecial();
        } else {
            requestPermissions(runtime.toArray(new String[0]), XXPermissions.REQUEST_CODE);
        }
    }

    private void askSpecial() {
        for (String permission : permissions) {
            if (XXPermissions.isSpecial(permission) && !XXPermissions.isGranted(requireContext(), permission)) {
                List<String> one = new ArrayList<>();
                one.add(permission);
                startActivityForResult(XXPermissions.settingsIntent(requireContext(), one), XXPermissions.REQUEST_CODE);
                return;
            }
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
        for (int i = 0; i < names.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        askSpecial();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }

    private void finish() {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            (XXPermissions.isGranted(requireContext(), permission) ? granted : denied).add(permission);
        }
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (denied.isEmpty()) {
            callback.onGranted(granted, true);
        } else {
            if (!granted.isEmpty()) {
                callback.onGranted(granted, false);
            }
            // The second argument is always false here, whereas XXPermissions passes true when a
            // permission was denied for good ("never ask again").
            callback.onDenied(denied, false);
        }
    }
}
