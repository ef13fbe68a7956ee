/*
 * Reports whether any special access or runtime permission the app needs is still missing. It
 * holds the application context, so it can be built from a short-lived receiver or activity
 * context.
 */
package exa.free.permission;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    private Context appContext;
    NotificationManager notificationManager;

    public PermissionChecker(Context context) {
        appContext = context.getApplicationContext();
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean isPermissionMissing(String permission) {
        return (ContextCompat.checkSelfPermission(appContext,
                permission) == PackageManager.PERMISSION_DENIED);
    }

    /**
     * On API 23 and later this returns true if write-settings access or notification-policy access
     * is missing, or if any listed runtime permission is denied. Below API 23 it always returns
     * false. With no permissions passed, the loop body never runs, so it also returns false even
     * when both special accesses are absent.
     */
    public boolean hasMissingPermissions(String... permissions) {
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The two special-access checks do not depend on the permission and repeat on each
                // pass; the first failing check ends the method.
                if (Settings.System.canWrite(appContext) == false ||
                        notificationManager.isNotificationPolicyAccessGranted() == false ||
                        isPermissionMissing(permission)) {
                    return true;
                }
            }
        }

        return false;
    }
}
