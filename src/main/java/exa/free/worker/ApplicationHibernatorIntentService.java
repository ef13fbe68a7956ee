/*
 * Force-stops apps the user has marked, but only while the device is idle: screen off and audio
 * not in a call. Two preference files drive the choice: ApplicationHibernatorChosenApps marks apps
 * to stop and ApplicationHibernatorChooser marks apps to skip. onCreate loads them, along with the
 * power and audio managers, before any intent is handled. Each intent walks all installed packages
 * and rechecks the screen before each one, stopping a package through a root shell only if it is
 * chosen, not excluded, not an active device admin, and has a running service.
 */
package exa.free.worker;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

public class ApplicationHibernatorIntentService extends IntentService {
    SharedPreferences chooserPrefs;
    SharedPreferences chosenAppsPrefs;
    PowerManager powerManager;
    AudioManager audioManager;
    Context context;
    public ApplicationHibernatorIntentService() {
        super("ApplicationHibernatorIntentService");
    }
    /**
     * Set in onCreate and refreshed only inside the per-package loop, so its value carries over
     * between intents handled by the same service instance.
     */
    boolean screenActive;
    /**
     * True from onCreate until onDestroy, and also cleared when a pass ends early because the
     * screen turned on.
     */
    public boolean running = false;

    /**
     * Scans every running service the system reports (Integer.MAX_VALUE lifts the count limit) and
     * returns true at the first one owned by packageName; a null or empty list yields false.
     */
    public static boolean isServiceRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null && !services.isEmpty()) {
            for (ActivityManager.RunningServiceInfo serviceInfo : services) {
                if (serviceInfo.service.getPackageName().equals(packageName)) return true;
            }
        }
        return false;
    }

    /**
     * An absent key and a stored false both give false, so only an explicit true marks an app for
     * stopping.
     */
    public boolean isAppChosen(String packageName) {
        if (chosenAppsPrefs.contains(packageName)) {
            return chosenAppsPrefs.getBoolean(packageName, false);
        }
        else return false;
    }

    /**
     * Active device admins are matched by package name only; a null or empty admin list means no
     * package is held back by this check.
     */
    public boolean isAdminPackage(Context context, String packageName) {
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
        if (activeAdmins == null || activeAdmins.isEmpty()) return false;
        for (ComponentName name : activeAdmins) {
            if (name.getPackageName().equals(packageName)) return true;
        }
        return false;
    }

    /**
     * Same lookup as isAppChosen but on the chooser file; a true entry here excludes the package
     * even if it is also marked as chosen.
     */
    public boolean isAppInChooser(String packageName) {
        if (chooserPrefs.contains(packageName)) {
            return chooserPrefs.getBoolean(packageName, false);
        }
        else return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        this.context = getApplicationContext();
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        chosenAppsPrefs = context.getSharedPreferences("ApplicationHibernatorChosenApps", Context.MODE_PRIVATE);
        chooserPrefs = context.getSharedPreferences("ApplicationHibernatorChooser", Context.MODE_PRIVATE);
        // isInteractive replaces the deprecated isScreenOn from KITKAT_WATCH onward. The state is
        // sampled here and again before each app, so turning the screen on ends the pass.
        screenActive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                ? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing runs during a phone call, or when the screen was on at the last sample, so the
        // intent finishes with no changes.
        if (audioManager.getMode() != AudioManager.MODE_IN_CALL && !screenActive) {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packageInfos.size(); i++) {
                screenActive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                        ? powerManager.isInteractive() : powerManager.isScreenOn();
                if (screenActive) {
                    running = false;
                    return;
                }
                PackageInfo packageInfo = packageInfos.get(i);
                // The checks run in order: two preference lookups, then the admin query, then the
                // running-service scan, each reached only if the previous one passed.
                if (!isAppInChooser(packageInfo.applicationInfo.packageName)) {
                    if (isAppChosen(packageInfo.applicationInfo.packageName)) {
                        if (!isAdminPackage(context, packageInfo.applicationInfo.packageName)) {
                            if (isServiceRunning(context, packageInfo.applicationInfo.packageName)) {
                                // Force-stops the chosen application while the screen is off.
                                Shell.SU.run("am force-stop " + packageInfo.applicationInfo.packageName);
                                try {
                                    // Pauses 1.5 seconds after each force-stop before moving to
                                    // the next package; an interrupt is only logged and the loop
                                    // carries on.
                                    Thread.sleep(1500);
                                } catch (InterruptedException exception) {
                                    Log.e("error", "Thread.sleep has thrown InterruptedException");
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
