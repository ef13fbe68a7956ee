/*
 * While the device is charging and root is available, switches CPU0's frequency governor to the
 * first power-saving governor the kernel lists, then records the change in shared preferences.
 * onCreate loads the preferences and registers a battery receiver. It also feeds that receiver the
 * sticky battery intent, so the charging flag is set before any work starts. onHandleIntent, on
 * the worker thread, asks getAvailableGovernor for powersave, conservative or userspace and writes
 * that name into scaling_governor through root shell commands. onDestroy unregisters the receiver
 * that onCreate registered.
 */
package exa.free.worker;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class LightningChargeActivate extends IntentService {
    /**
     * Set true in onCreate and false in onDestroy, so it tracks whether this instance is between
     * those two callbacks.
     */
    public boolean running = false;

    Context context;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    boolean nonSystemDefault;
    /**
     * Written by the receiver on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile so the worker sees the latest value.
     */
    volatile boolean charging;

    public LightningChargeActivate() {
        super("LightningChargeActivate");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;

        context = getApplicationContext();

        // GlobalPreferences is also opened by the other workers in this package;
        // LightningChargeDeactivate reads and writes the same NonSystemDefault key.
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        // One editor is kept for the service's life; onHandleIntent stages NonSystemDefault on it
        // and applies it at the end.
        editor = prefs.edit();

        nonSystemDefault = prefs.getBoolean("NonSystemDefault", false);

        // Register Broadcast Receiver to detect Charging State. The sticky state it returns is
        // taken at once, so the worker thread never reads charging before it is known.
        Intent batteryStatus = context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) batteryReceiver.onReceive(context, batteryStatus);
    }

    /**
     * Returns the first of powersave, conservative and userspace found in CPU0's
     * available-governor list, or null if the file is absent, unreadable or names none of them.
     * Matching is by substring and in that fixed order, so a list "userspace conservative
     * powersave" still yields powersave.
     */
    protected String getAvailableGovernor() {
        // First get available CPU Governor
        File governorFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");

        if (governorFile.exists() && governorFile.isFile()) {
            // Opens the file's mode through root before the plain FileReader below reads it as the
            // app user.
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");

            FileReader fileReader;
            try {
                fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                BufferedReader bf = new BufferedReader(fileReader);
                // Only the first line is read, so every governor name must appear on that line to
                // be found.
                String governorText = bf.readLine();
                bf.close();

                if (governorText.contains("powersave")) return "powersave";
                else if (governorText.contains("conservative")) return "conservative";
                else if (governorText.contains("userspace")) return "userspace";
            } catch (IOException e) {
                // On a read failure the method falls through to null, and onHandleIntent then
                // writes no governor.
                Log.e("error", "Failed to read CPU Governor Info");
            }
        }

        return null;
    }

    // Receiver for Detecting Charging State (unknown or charging status counts as charging)
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra defaults to -1, which counts as not charging, as do the full,
            // discharging and not-charging statuses.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            charging = (status == BatteryManager.BATTERY_STATUS_UNKNOWN || status == BatteryManager.BATTERY_STATUS_CHARGING);
        }
    };

    @Override
    public void onDestroy() {
        // The receiver was registered on the application context in onCreate, so it is
        // unregistered on that same context here.
        super.onDestroy();
        running = false;
        // Cleanup Broadcast Receiver here
        context.unregisterReceiver(batteryReceiver);
    }

    /**
     * charging is taken from the sticky battery state in onCreate and kept current by the
     * receiver.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Proceed if suCMD works
        if (charging && Shell.SU.available()) {
            String[] governorCommands;
            List<String> minFreq;

            // getAvailableGovernor returns null when none is listed, which matches no branch; each
            // branch also rereads the file.
            if ("powersave".equals(getAvailableGovernor())) {
                // The governor file is made writable, written, then set to 444, so it stays
                // read-only once the new value is in.
                governorCommands = new String[]{
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"powersave\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                };
                // Runs the three commands in order in one root shell.
                Shell.SU.run(governorCommands);
            } else if ("conservative".equals(getAvailableGovernor())) {
                governorCommands = new String[]{
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"conservative\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                };
                Shell.SU.run(governorCommands);
            } else if ("userspace".equals(getAvailableGovernor())) {
                // This reads scaling_min_freq, so userspace is pinned to the minimum frequency.
                minFreq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
                // The root cat output lines are joined with no separator, so a single line such as
                // 300000 comes through unchanged.
                StringBuilder sb = new StringBuilder();

                // Append all Strings in List to a StringBuilder
                if (minFreq != null) {
                    for (String min_FreqStr : minFreq) {
                        sb.append(min_FreqStr);
                    }
                }

                try {
                    // Integer.valueOf runs while the array is built, so an empty or non-numeric
                    // read throws before any command is sent and the governor stays as it was. A
                    // read of 300000 sets userspace, then writes 300000 to scaling_setspeed.
                    governorCommands = new String[]{
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"\"" + Integer.valueOf(sb.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""
                    };
                    Shell.SU.run(governorCommands);
                } catch (NumberFormatException e) {
                    Log.e("error", "Failed to read CPU Frequency Info");
                }
            }

            // Staged whenever charging and root held, even when no governor branch matched and
            // nothing was written.
            editor.putBoolean("NonSystemDefault", true);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
        }
    }
}
