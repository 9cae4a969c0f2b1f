// Working replacement for XXPermissions (not served): Android's own checks; requests go through a headless androidx Fragment.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) { this.activity = activity; }

    public static XXPermissions with(Activity activity) { return new XXPermissions(activity); }

    public XXPermissions permission(String... permissions) { return permission(Arrays.asList(permissions)); }

    public XXPermissions permission(String[]... groups) {
        for (String[] group : groups) permission(group);
        return this;
    }

    public XXPermissions permission(List<String> permissions) {
        for (String p : permissions) if (p != null && !this.permissions.contains(p)) this.permissions.add(p);
        return this;
    }

    /** All held: onGranted(all, true) at once. Otherwise asks Android (the activity must be a FragmentActivity). */
    public void request(OnPermissionCallback callback) {
        if (isGranted(activity, permissions)) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        if (!(activity instanceof FragmentActivity)) throw new IllegalStateException("XXPermissions needs a FragmentActivity");
        PermissionFragment.launch((FragmentActivity) activity, permissions, callback);
    }

    public static boolean isGranted(Context context, String... permissions) { return isGranted(context, Arrays.asList(permissions)); }

    public static boolean isGranted(Context context, List<String> permissions) {
        for (String p : permissions) if (!granted(context, p)) return false;
        return true;
    }

    /** MANAGE_EXTERNAL_STORAGE is special access (R+); below R it stands for WRITE_EXTERNAL_STORAGE. */
    static boolean granted(Context context, String permission) {
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // same as isExternalStorageManager(), which Robolectric's empty external dirs break
                return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
            }
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
