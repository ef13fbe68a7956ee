/*
 * Turns off the device-wide automatic sync and sets an alarm that sends this same receiver a
 * broadcast after a chosen number of hours. scheduleSync reads the SmartSync switch and the
 * SmartSyncTimer1 option from GlobalPreferences, sets a one-shot RTC_WAKEUP alarm whose
 * PendingIntent targets this class, and then switches master sync off. When the broadcast arrives,
 * onReceive checks access through PermissionChecker. If anything is missing, it stops
 * EBSFOptimizer when that service is running; otherwise, with SmartSync on, it calls
 * SmartSyncProcessor_Enable.schedule. cancelSync rebuilds the identical PendingIntent so the
 * pending alarm's intent can be cancelled.
 */
package exa.free.processor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import exa.free.core.EBSFOptimizer;
import exa.free.permission.PermissionChecker;

public class SmartSyncProcessor_Disable extends BroadcastReceiver {

    /**
     * Every field is assigned inside scheduleSync or onReceive before that same method reads it,
     * so no value carries meaning from one call to the next.
     */
    PermissionChecker permissionChecker;
    SmartSyncProcessor_Enable enableReceiver;
    SharedPreferences preferences;
    AlarmManager alarmManager;
    PendingIntent syncPendingIntent;
    Intent syncIntent;
    boolean smartSyncEnabled;
    int syncTimerOption;

    /**
     * Walks every running service that ActivityManager reports and matches by fully qualified
     * class name, returning true at the first match; Integer.MAX_VALUE asks for the whole list
     * rather than a capped count.
     */
    private boolean isServiceRunning(Class<?> cls, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void scheduleSync(Context context) {
        // The target class and request code must match those in cancelSync so that both calls
        // resolve to the same PendingIntent.
        syncIntent = new Intent(context, SmartSyncProcessor_Disable.class);
        // FLAG_ONE_SHOT means this PendingIntent can be sent only once.
        syncPendingIntent = PendingIntent.getBroadcast(context, 1110999, syncIntent, PendingIntent.FLAG_ONE_SHOT);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        // SmartSync defaults to false and the option to 0, so with nothing stored no alarm is set
        // and master sync is left alone; a stored 0 with SmartSync on means one hour.
        smartSyncEnabled = preferences.getBoolean("SmartSync", false);
        syncTimerOption = preferences.getInt("SmartSyncTimer1", 0);

        // Nothing is scheduled or changed unless SmartSync is on.
        if (smartSyncEnabled == true) {
            if (syncPendingIntent != null) {
                // The timer option N schedules the alarm N + 1 hours from now
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23, setExactAndAllowWhileIdle lets the alarm fire on time even
                    // while the device idles in Doze. Each option is tested on its own, so a value
                    // outside 0 to 23 matches no branch: no alarm is set, yet master sync is still
                    // turned off below.
                    if (syncTimerOption == 0) {
                        // Option 0: 60 × 60 × 1000 = 3,600,000 ms, one hour after the current
                        // wall-clock time.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 1) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 7200000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 2) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10800000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 3) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 4) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 18000000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 5) {
                        // Option 5: 6 × 3,600,000 = 21,600,000 ms, six hours ahead.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 21600000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 6) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 25200000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 7) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 28800000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 8) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 32400000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 9) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 36000000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 10) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 39600000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 11) {
                        // Option 11: 12 × 3,600,000 = 43,200,000 ms, half a day ahead.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 43200000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 12) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 46800000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 13) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 50400000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 14) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 54000000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 15) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 57600000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 16) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 61200000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 17) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 64800000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 18) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 68400000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 19) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 72000000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 20) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 75600000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 21) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 79200000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 22) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 82800000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 23) {
                        // Option 23, the largest: 24 × 3,600,000 = 86,400,000 ms, a full day
                        // ahead.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 86400000L, syncPendingIntent);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From API 19, plain set may be deferred and batched, so setExact is used to
                    // keep the chosen hour; the table matches the one above.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (syncTimerOption == 0) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 1) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 7200000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 2) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10800000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 3) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 4) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 18000000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 5) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 21600000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 6) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 25200000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 7) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 28800000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 8) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 32400000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 9) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 36000000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 10) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 39600000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 11) {
                            // Option 11 again: 43,200,000 ms, twelve hours.
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 43200000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 12) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 46800000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 13) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 50400000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 14) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 54000000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 15) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 57600000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 16) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 61200000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 17) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 64800000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 18) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 68400000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 19) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 72000000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 20) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 75600000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 21) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 79200000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 22) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 82800000L, syncPendingIntent);
                        }
                        if (syncTimerOption == 23) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 86400000L, syncPendingIntent);
                        }
                    }
                } else {
                    // Below API 19, plain set already fires at the given time, so the same table
                    // is used with set.
                    if (syncTimerOption == 0) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 1) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 7200000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 2) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10800000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 3) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 4) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 18000000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 5) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 21600000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 6) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 25200000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 7) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 28800000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 8) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 32400000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 9) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 36000000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 10) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 39600000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 11) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 43200000L, syncPendingIntent);
                    }
                    // Option 12: 13 × 3,600,000 = 46,800,000 ms, thirteen hours.
                    if (syncTimerOption == 12) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 46800000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 13) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 50400000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 14) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 54000000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 15) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 57600000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 16) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 61200000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 17) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 64800000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 18) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 68400000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 19) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 72000000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 20) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 75600000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 21) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 79200000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 22) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 82800000L, syncPendingIntent);
                    }
                    if (syncTimerOption == 23) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 86400000L, syncPendingIntent);
                    }
                }

                // Runs after the alarm branch for any timer option. It turns master sync off only
                // when it is currently on, and nothing in this class turns it back on.
                if (ContentResolver.getMasterSyncAutomatically() == true) {
                    // Changing the master sync setting needs the WRITE_SYNC_SETTINGS permission;
                    // without it the call throws a SecurityException.
                    ContentResolver.setMasterSyncAutomatically(false);
                }
            }
        }
    }

    public void cancelSync(Context context) {
        // Rebuilds the same target and request code as scheduleSync, so getBroadcast returns the
        // pending intent if one exists; if none exists, a new one is created and cancelled
        // straight away.
        Intent intent = new Intent(context, SmartSyncProcessor_Disable.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1110999, intent, PendingIntent.FLAG_ONE_SHOT);
        // A cancelled PendingIntent can no longer be sent, so an alarm holding it cannot deliver
        // this broadcast.
        pendingIntent.cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Built from the broadcast's context; PermissionChecker keeps only the application
        // context.
        permissionChecker = new PermissionChecker(context);

        enableReceiver = new SmartSyncProcessor_Enable();

        // Only READ_PHONE_STATE is listed, but on API 23 and later hasMissingPermissions also
        // reports missing write-settings or notification-policy access.
        String permissions[] = new String[]{Manifest.permission.READ_PHONE_STATE};

        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        smartSyncEnabled = preferences.getBoolean("SmartSync", false);
        syncTimerOption = preferences.getInt("SmartSyncTimer1", 0);

        // Below API 23, hasMissingPermissions returns false, so older devices go straight to the
        // SmartSync branch.
        if (permissionChecker.hasMissingPermissions(permissions) == true) {
            // Access is missing: stop EBSFOptimizer if it is in the running-service list; nothing
            // is rescheduled on this path.
            if (isServiceRunning(EBSFOptimizer.class, context) == true) {
                context.stopService(new Intent(context, EBSFOptimizer.class));
            }
        } else if (smartSyncEnabled == true) {
            // All access is present and SmartSync is on, so control passes to
            // SmartSyncProcessor_Enable.schedule with the same context; with SmartSync off, this
            // broadcast does nothing.
            enableReceiver.schedule(context);
        }
    }
}
