// Working replacement for XXPermissions' request fragment (not served): a headless androidx Fragment that asks Android and reports the answer.
package com.hjq.permissions;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions go through requestPermissions (the activity's requestPermissions and onRequestPermissionsResult,
 * via its ActivityResultRegistry); MANAGE_EXTERNAL_STORAGE on R+ opens its settings page and is checked on return.
 */
public final class PermissionFragment extends Fragment {
    private static final int REQUEST_SPECIAL = 1, REQUEST_RUNTIME = 2;
    private static final String MANAGE = Manifest.permission.MANAGE_EXTERNAL_STORAGE;

    private List<String> permissions;
    private OnPermissionCallback callback;
    private final List<String> asked = new ArrayList<>();
    private final List<String> grantedNow = new ArrayList<>();
    private boolean started;

    public PermissionFragment() { }

    static void launch(FragmentActivity activity, List<String> permissions, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = new ArrayList<>(permissions);
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "XXPermissions" + System.identityHashCode(fragment))
                .commitNowAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) { // recreated by the system without a caller
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else if (!started) {
            started = true;
            boolean special = false;
            for (String p : permissions) {
                if (XXPermissions.granted(requireContext(), p)) continue;
                if (!MANAGE.equals(p)) asked.add(p);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) special = true;
                else asked.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Only MANAGE_EXTERNAL_STORAGE gets a settings-page route here; XXPermissions also
            // sends other special permissions, such as SYSTEM_ALERT_WINDOW or
            // REQUEST_INSTALL_PACKAGES, to their own settings pages.
            if (special) openSpecialSettings(); else requestRuntime();
        }
    }

    private void openSpecialSettings() {
        try {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + requireContext().getPackageName())), REQUEST_SPECIAL);
        } catch (RuntimeException e) {
            requestRuntime();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SPECIAL) requestRuntime();
    }

    private void requestRuntime() {
        if (asked.isEmpty()) finish(); else requestPermissions(asked.toArray(new String[0]), REQUEST_RUNTIME);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        if (requestCode != REQUEST_RUNTIME) return;
        for (int i = 0; i < names.length && i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) grantedNow.add(names[i]);
        }
        finish();
    }

    private void finish() {
        FragmentActivity activity = requireActivity();
        List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
        boolean never = false;
        for (String p : permissions) {
            boolean isSpecial = MANAGE.equals(p) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            String runtime = MANAGE.equals(p) && !isSpecial ? Manifest.permission.WRITE_EXTERNAL_STORAGE : p;
            if (grantedNow.contains(runtime) || XXPermissions.granted(activity, p)) {
                granted.add(p);
            } else {
                denied.add(p);
                if (!isSpecial && !activity.shouldShowRequestPermissionRationale(runtime)) never = true;
            }
        }
        OnPermissionCallback target = callback;
        callback = null;
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (!granted.isEmpty()) target.onGranted(granted, denied.isEmpty());
        if (!denied.isEmpty()) target.onDenied(denied, never);
    }
}
