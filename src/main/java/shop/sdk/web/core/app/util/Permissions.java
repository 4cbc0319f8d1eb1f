/*
 * Runtime permission helper: a request checks each permission and either answers at once or asks
 * the system, parking itself in one static slot until the activity forwards the result. The answer
 * splits the permissions into granted and denied lists and calls the listener once for each
 * non-empty list.
 */
package shop.sdk.web.core.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class Permissions {

    public static final class PermissionGroup {
        public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public interface PermissionListener {
        void hasPermission(List<String> granted, boolean allGranted);

        void noPermission(List<String> denied, boolean forever);
    }

    public static final class PermissionRequest {
        /**
         * Only one request waits at a time; one started before the answer replaces this one.
         */
        private static PermissionRequest pending;
        private final Activity activity;
        private String[] permissions;
        private PermissionListener listener;

        private PermissionRequest(Activity activity) {
            this.activity = activity;
        }

        public static PermissionRequest with(Activity activity) {
            return new PermissionRequest(activity);
        }

        public void permission(String... permissions) {
            this.permissions = permissions;
        }

        /**
         * permission must be called first. A single missing permission is enough to ask for the
         * whole set again, with request code 1.
         */
        public void request(PermissionListener listener) {
            this.listener = listener;
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    pending = this;
                    activity.requestPermissions(permissions, 1);
                    return;
                }
            }
            // All zero: PERMISSION_GRANTED.
            answer(new int[permissions.length]);
        }

        /**
         * The request code is not checked: any forwarded result answers the parked request, and
         * results with nothing parked are dropped.
         */
        public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PermissionRequest request = pending;
            if (request != null) {
                pending = null;
                request.answer(grantResults);
            }
        }

        private void answer(int[] results) {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean forever = false;
            for (int i = 0; i < permissions.length; i++) {
                // A results array shorter than the permissions, such as the empty one from a
                // cancelled dialog, counts the rest as denied.
                if (i < results.length && results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    // No rationale: the system no longer asks.
                    forever |= !activity.shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            // Both calls can happen: STORAGE with results {0, -1} gives hasPermission([READ],
            // false) and then noPermission([WRITE], forever).
            if (!granted.isEmpty()) {
                listener.hasPermission(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                listener.noPermission(denied, forever);
            }
        }

        public static void gotoPermissionSettings(Context context) {
            Uri app = Uri.fromParts("package", context.getPackageName(), null);
            // NEW_TASK lets a non-activity context start the settings screen.
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
