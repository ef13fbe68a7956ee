/*
 * Reacts to a broadcast by first storing ShouldDisableStartupInitialize as true in
 * GlobalPreferences, then checking two runtime permissions: phone state and fine location. When
 * the checker reports neither as missing, it starts the EBSFOptimizer service unless that
 * service's static isRunning flag is already set. Otherwise it posts a notification whose tap
 * opens MainUI, where the user can grant the permissions.
 */
package exa.free.update;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import exa.free.core.EBSFOptimizer;
import exa.free.permission.PermissionChecker;
import app.free.brightness.MainUI;
import app.free.brightness.R;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PermissionChecker permissionChecker = new PermissionChecker(context);
        String[] permissions = new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // The flag is written on every broadcast, before the permission result is known and
        // whatever that result is; apply() saves it asynchronously, so onReceive does not wait for
        // the disk write.
        SharedPreferences.Editor editor = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("ShouldDisableStartupInitialize", true);
        editor.apply();
        if (!permissionChecker.hasMissingPermissions(permissions)) {
            // The static flag keeps a second start request from being sent while the service
            // reports itself as running.
            if (!EBSFOptimizer.isRunning) {
                Intent serviceIntent = new Intent(context, EBSFOptimizer.class);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(serviceIntent);
            }
        } else {
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
            // target, updating its extras instead of creating another.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 1232129,
                    new Intent(context, MainUI.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification;
            NotificationManager notificationManager;
            // Notification.Builder.build() exists only from Jelly Bean onward, so older releases
            // build the notification through the support library's NotificationCompat.Builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Lacks Permissions")
                        .setContentText("Tap here to grant application permissions")
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);
                builder.build().flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notification = builder.build();
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Lacks Permissions")
                        .setContentText("Tap here to grant application permissions")
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);
                builder.build().flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notification = builder.build();
            }
            // A fixed id means a repeated broadcast replaces the earlier permission notification
            // rather than stacking a new one, and setAutoCancel removes it once tapped.
            notificationManager.notify(1282129, notification);
        }
    }
}
