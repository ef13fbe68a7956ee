/*
 * Runs on a received broadcast and, when the permission checker's hasMissingPermissions call
 * returns false for phone-state and fine-location, clears a startup flag in GlobalPreferences and
 * starts two services. Otherwise it posts a tappable notification that opens the main screen so
 * the user can grant permissions. Android O and later use foreground-service starts, and older
 * versions use plain service starts.
 */
package exa.free.boot;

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
import android.util.Log;

import exa.free.core.EBSFOptimizer;
import exa.free.permission.PermissionChecker;
import app.free.brightness.MainUI;
import app.free.brightness.R;
import exa.free.worker.ROMOptimize;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        PermissionChecker permissionChecker = new PermissionChecker(context);

        if (!permissionChecker.hasMissingPermissions(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
        )) {

            // Writes ShouldDisableStartupInitialize as false before either service is started;
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            SharedPreferences globalPrefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor globalEditor = globalPrefs.edit();
            globalEditor.putBoolean("ShouldDisableStartupInitialize", false);
            globalEditor.apply();

            // When device is started, the application starts the services which do main tasks
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // From Android O a background receiver must use startForegroundService, and the
                // platform then requires the started service to call startForeground within a
                // short time or it is stopped with an error.
                Intent startService = new Intent(context, EBSFOptimizer.class);
                startService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startForegroundService(startService);

                startService = new Intent(context, ROMOptimize.class);
                startService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startForegroundService(startService);

            } else {
                // Before O a background service start is allowed, so startService is enough.
                Intent startService = new Intent(context, EBSFOptimizer.class);
                startService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(startService);

                startService = new Intent(context, ROMOptimize.class);
                startService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(startService);
            }

        } else {

            // Both branches build the same notification: Jelly Bean and later use the platform
            // Notification.Builder, and older versions use the support-library
            // NotificationCompat.Builder.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                // FLAG_UPDATE_CURRENT reuses an existing pending intent with the same request code
                // and target and replaces its extras, so repeated boots do not pile up new ones.
                PendingIntent mainActIntent = PendingIntent.getActivity(context, 1232129, new Intent(context, MainUI.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Lacks Permissions")
                        .setContentText("Tap here to grant application permissions")
                        .setContentIntent(mainActIntent)
                        .setAutoCancel(true);
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting with a fixed id replaces any earlier notification with that id instead
                // of stacking another one each boot; a failure in notify is logged and otherwise
                // ignored, so the receiver still returns normally.
                try {
                    notificationManager.notify(1282129, builder.build());
                } catch (Exception e) {
                    Log.e("error", "Notify Produced Exception");
                }
            }
            else{

                PendingIntent mainActIntent = PendingIntent.getActivity(context, 1232129, new Intent(context, MainUI.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Lacks Permissions")
                        .setContentText("Tap here to grant application permissions")
                        .setContentIntent(mainActIntent)
                        .setAutoCancel(true);
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    notificationManager.notify(1282129, builder.build());
                } catch (Exception e) {
                    Log.e("error", "Notify Produced Exception");
                }
            }
        }

    }

}
