/*
 * Drives a smart sync step through a one-shot wake-up alarm aimed back at this receiver.
 * schedule() reads the "SmartSync" and "SmartSyncTimer2" preferences, arms the alarm for the
 * chosen delay and switches global auto-sync on; cancel() rebuilds the identical PendingIntent and
 * cancels it. When the alarm fires, onReceive stops EBSFOptimizer if READ_PHONE_STATE is missing,
 * and otherwise hands off to SmartSyncProcessor_Disable.scheduleSync while SmartSync is still on.
 * onReceive does not arm a new alarm itself.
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

public class SmartSyncProcessor_Enable extends BroadcastReceiver {
    /**
     * Fields are scratch values filled by schedule() or onReceive; separate instances do not share
     * them.
     */
    PermissionChecker permissions;
    AlarmManager alarmManager;
    PendingIntent alarmPendingIntent;
    Intent alarmIntent;
    SharedPreferences prefs;
    //Pref
    boolean smartSyncEnabled;
    /**
     * Index 0 to 12 into the delay table in schedule(): 0 to 6 are 5, 10, 15, 20, 25, 30 and 45
     * minutes, 7 is one hour, and 8 to 12 are 2 to 6 hours; a missing key reads as 0, five
     * minutes.
     */
    int syncTimerOption;
    SmartSyncProcessor_Disable disabler;

    /**
     * Same lookup as in PowerStateReceiver: compares the fully qualified class name with each
     * service ActivityManager reports as running.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void schedule(Context context) {
        //Setup alarm timer
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Explicit intent naming this class, so the alarm's broadcast is addressed to this
        // receiver by class.
        alarmIntent = new Intent(context, SmartSyncProcessor_Enable.class);
        // Request code 1110999 and the same explicit intent must match cancel, or the cancel will
        // not find this alarm. FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        alarmPendingIntent = PendingIntent.getBroadcast(context, 1110999, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        //Get preferences
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        // Both the enable flag and the timer are read again each time schedule() runs, so a
        // changed preference applies to the next alarm.
        smartSyncEnabled = prefs.getBoolean("SmartSync", false);
        syncTimerOption = prefs.getInt("SmartSyncTimer2",0);
        // When SmartSync is off, no alarm is set and auto-sync is left alone.
        if (smartSyncEnabled&&alarmPendingIntent!=null) {
            //Schedule the alarm for the selected interval
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 6.0 setExactAndAllowWhileIdle is used so the alarm can fire during
                // Doze idle; each delay is computed in int and widened when added to the long
                // time, and the largest, 6*60*60*1000 = 21,600,000 ms, fits easily; an option
                // outside 0 to 12 arms no alarm but auto-sync is still switched on.
                if (syncTimerOption==0){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 5*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==1){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 10*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==2){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 15*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==3){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 20*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==4){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 25*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==5){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 30*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==6){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 45*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==7){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 60*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==8){
                    // Option 8: 2*60*60*1000 = 7,200,000 ms, two hours after currentTimeMillis.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 2 * 60 * 60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==9){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 3 * 60 * 60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==10){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 4 * 60 * 60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==11){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 5 * 60* 60 *1000,alarmPendingIntent);
                }
                if (syncTimerOption==12){
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 6 * 60 * 60*1000,alarmPendingIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // From API 19 set() is inexact, so setExact keeps the chosen time on API 19 to 22.
                if (syncTimerOption==0){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 5*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==1){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 10*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==2){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 15*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==3){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 20*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==4){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 25*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==5){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 30*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==6){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 45*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==7){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 60*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==8){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 2 * 60 * 60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==9){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 3 * 60 * 60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==10){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 4 * 60 * 60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==11){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 5 * 60* 60 *1000,alarmPendingIntent);
                }
                if (syncTimerOption==12){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 6 * 60 * 60*1000,alarmPendingIntent);
                }
            } else {
                // Below API 19 set() already delivers at the given time.
                if (syncTimerOption==0){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 5*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==1){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 10*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==2){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 15*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==3){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 20*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==4){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 25*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==5){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 30*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==6){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 45*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==7){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 60*60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==8){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 2 * 60 * 60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==9){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 3 * 60 * 60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==10){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 4 * 60 * 60*1000,alarmPendingIntent);
                }
                if (syncTimerOption==11){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 5 * 60* 60 *1000,alarmPendingIntent);
                }
                if (syncTimerOption==12){
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 6 * 60 * 60*1000,alarmPendingIntent);
                }
            }
            //Enable auto sync
            if (!ContentResolver.getMasterSyncAutomatically()) {
                // Global auto-sync is switched on only when it is off; setMasterSyncAutomatically
                // needs the WRITE_SYNC_SETTINGS permission.
                ContentResolver.setMasterSyncAutomatically(true);
            }
        }
    }

    /**
     * Rebuilds a PendingIntent with the same request code, target class and flags so the system
     * hands back the token schedule() used, then cancels it so the pending alarm cannot deliver;
     * getBroadcast creates a token when none exists, so this does not fail when nothing is
     * scheduled.
     */
    public void cancel(Context context) {
        Intent intent = new Intent(context, SmartSyncProcessor_Enable.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1110999, intent, PendingIntent.FLAG_ONE_SHOT);
        pendingIntent.cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Helpers are created on every broadcast; nothing is kept from one alarm to the next.
        permissions = new PermissionChecker(context);
        disabler = new SmartSyncProcessor_Disable();
        String[] permissionsList = {Manifest.permission.READ_PHONE_STATE};
        prefs = context.getSharedPreferences("GlobalPreferences",Context.MODE_PRIVATE);
        smartSyncEnabled = prefs.getBoolean("SmartSync",false);
        syncTimerOption = prefs.getInt("SmartSyncTimer2",0);
        // Missing READ_PHONE_STATE stops EBSFOptimizer if it runs and skips the hand-off; the
        // SmartSync flag is not consulted on that path.
        if (permissions.hasMissingPermissions(permissionsList)) {
            if (isServiceRunning(EBSFOptimizer.class,context)) {
                Intent serviceIntent = new Intent(context, EBSFOptimizer.class);
                context.stopService(serviceIntent);
            }
        } else {
            // If SmartSync was switched off after the alarm was set, the alarm still fires but
            // nothing further happens.
            if (smartSyncEnabled) {
                disabler.scheduleSync(context);
            }
        }
    }
}
