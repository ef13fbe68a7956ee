/*
 * When the device is not charging and root is available, sets CPU0's frequency governor according
 * to whichever of the PerformanceMode, BalanceMode and PowerSaveMode preferences is on, tested in
 * that order. onCreate reads those flags once and takes the charging state from the sticky battery
 * intent; the receiver then keeps that state current. Three finder methods scan
 * scaling_available_governors for a governor of each kind. getCurrentGovernor classes the governor
 * in use as performance, balance or powersave from scaling_governor and the max, min and setspeed
 * frequencies. onHandleIntent combines these results, writes scaling_governor through root shell
 * commands, stages NonSystemDefault and applies the editor once at the end.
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

public class LightningChargeDeactivate extends IntentService {
    /**
     * Set true in onCreate and false in onDestroy, so it tracks whether this instance is between
     * those two callbacks.
     */
    public boolean running = false;
    /**
     * Starts true and is set false by getCurrentGovernor when scaling_setspeed does not parse.
     * Nothing here sets it back, so later calls on the same instance skip the userspace frequency
     * comparisons.
     */
    private boolean setSpeedActive = true;

    Context context;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    boolean nonSystemDefault;
    /**
     * The three mode flags are read once in onCreate, so a preference change takes effect only
     * when the service is created again. When more than one is true, onHandleIntent acts only on
     * the first of performance, balance and power save.
     */
    boolean performanceMode;
    boolean balanceMode;
    boolean powerSaveMode;
    /**
     * Written by the receiver on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    volatile boolean charging;

    public LightningChargeDeactivate() {
        super("LightningChargeDeactivate");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;

        context = getApplicationContext();

        // The same GlobalPreferences file LightningChargeActivate uses; both workers stage
        // NonSystemDefault on it.
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();

        nonSystemDefault = prefs.getBoolean("NonSystemDefault", false);
        performanceMode = prefs.getBoolean("PerformanceMode", false);
        balanceMode = prefs.getBoolean("BalanceMode", false);
        powerSaveMode = prefs.getBoolean("PowerSaveMode", false);

        // Register Broadcast Receiver to detect Charging State. The sticky state it returns is
        // taken at once, so the worker thread never reads charging before it is known.
        Intent batteryStatus = context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) batteryReceiver.onReceive(context, batteryStatus);
    }

    /**
     * Returns performance if CPU0 lists it, else userspace, else null; null also comes back when
     * the file is missing or the read fails. Because performance is tested first, a kernel
     * offering both always yields performance, and the userspace path in onHandleIntent is then
     * not taken.
     */
    protected String getPerformanceGovernor() {
        // First get available CPU Governor
        File governorFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");

        if (governorFile.exists() && governorFile.isFile()) {
            // Opens the file's mode through root so the plain FileReader below can read it as the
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

                if (governorText.contains("performance")) return "performance";
                else if (governorText.contains("userspace")) return "userspace";
            } catch (IOException e) {
                // A read failure is logged and falls through to null.
                Log.e("error", "Failed to read CPU Governor Info");
            }
        }

        return null;
    }

    /**
     * Checked in order elementalx, interactivex, interactive, ondemandx, ondemand with substring
     * matching, so a list containing "interactivex" never reaches the plain "interactive" result,
     * and one containing "ondemandx" never reaches the plain "ondemand" one.
     */
    protected String getBalanceGovernor() {
        // First get available CPU Governor
        File governorFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");

        // With the file missing, unreadable, or listing none of the five names, the result is null
        // and the balance tests in onHandleIntent all fail, so no governor is written.
        if (governorFile.exists() && governorFile.isFile()) {
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");

            FileReader fileReader;
            try {
                fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                BufferedReader bf = new BufferedReader(fileReader);
                String governorText = bf.readLine();
                bf.close();

                if (governorText.contains("elementalx")) return "elementalx";
                else if (governorText.contains("interactivex")) return "interactivex";
                else if (governorText.contains("interactive")) return "interactive";
                else if (governorText.contains("ondemandx")) return "ondemandx";
                else if (governorText.contains("ondemand")) return "ondemand";
            } catch (IOException e) {
                Log.e("error", "Failed to read CPU Governor Info");
            }
        }

        return null;
    }

    /**
     * Returns powersave, conservative or userspace, testing them in that order, or null when none
     * is listed or the file cannot be read. For a list holding only userspace and performance the
     * result is userspace.
     */
    protected String getPowerSaveGovernor() {
        // First get available CPU Governor
        File governorFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");

        if (governorFile.exists() && governorFile.isFile()) {
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");

            FileReader fileReader;
            try {
                fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                BufferedReader bf = new BufferedReader(fileReader);
                String governorText = bf.readLine();
                bf.close();

                if (governorText.contains("powersave")) return "powersave";
                else if (governorText.contains("conservative")) return "conservative";
                else if (governorText.contains("userspace")) return "userspace";
            } catch (IOException e) {
                Log.e("error", "Failed to read CPU Governor Info");
            }
        }

        return null;
    }

    /**
     * Reads scaling_governor and returns performance, balance or powersave. It returns null when
     * the file is missing, a read or parse fails, or the governor fits no class. A userspace
     * governor is classed by comparing scaling_setspeed with the max and min frequencies. With
     * setspeed 1500000 and max 1500000 it is performance; with setspeed 300000 and min 300000 it
     * is powersave; with any other setspeed the result is null.
     */
    protected String getCurrentGovernor() {
        // Read the current CPU Governor and classify it
        File governorFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");

        if (governorFile.exists() && governorFile.isFile()) {
            // The mode is opened through root before the app-user read below, as in the finder
            // methods.
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"");

            FileReader fileReader;
            try {
                fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
                BufferedReader bf = new BufferedReader(fileReader);
                // Only the first line is taken, which holds the active governor's name.
                String governorText = bf.readLine();
                bf.close();
                List<String> maxFreq;
                List<String> minFreq;
                List<String> setSpeed;
                StringBuilder stringBuilderMaxFreq;
                StringBuilder stringBuilderMinFreq;
                StringBuilder stringBuilderSetSpeed;
                int scaling_max_Freq;
                int scaling_min_Freq;
                int scaling_SetSpeed;

                // Each frequency comes from a separate root cat. A null result leaves its builder
                // empty, and an empty max or min then fails to parse below.
                maxFreq = (Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"}));
                minFreq = (Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"}));
                setSpeed = (Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed"}));
                stringBuilderMaxFreq = new StringBuilder();
                stringBuilderMinFreq = new StringBuilder();
                stringBuilderSetSpeed = new StringBuilder();

                // Append all Strings in List to a StringBuilder
                if (maxFreq != null) {
                    for (String max_FreqStr : maxFreq) {
                        stringBuilderMaxFreq.append(max_FreqStr);
                    }
                }
                if (minFreq != null) {
                    for (String min_FreqStr : minFreq) {
                        stringBuilderMinFreq.append(min_FreqStr);
                    }
                }
                if (setSpeed != null) {
                    for (String setSpeedStr : setSpeed) {
                        stringBuilderSetSpeed.append(setSpeedStr);
                    }
                }

                // An empty or non-numeric max or min read is handled below like a failed read.
                scaling_max_Freq = Integer.valueOf(stringBuilderMaxFreq.toString());
                scaling_min_Freq = Integer.valueOf(stringBuilderMinFreq.toString());

                // setspeed is parsed separately so a failure here only marks it inactive and drops
                // the userspace comparisons. A failed max or min parse, by contrast, abandons the
                // whole classification.
                try {
                    scaling_SetSpeed = Integer.valueOf(stringBuilderSetSpeed.toString());
                } catch (NumberFormatException e) {
                    setSpeedActive = false;
                    // 0 only keeps the variable assigned; it is not compared, because
                    // setSpeedActive is now false.
                    scaling_SetSpeed = 0;
                    Log.e("error", "scaling_setspeed currently is not activated");
                }

                // With setspeed readable, userspace counts as performance or powersave only when
                // pinned to exactly the max or min frequency. Performance is tested first, so when
                // max equals min a userspace governor is classed performance.
                if (setSpeedActive) {
                    if (governorText.contains("performance") ||
                            (governorText.contains("userspace") &&
                                    scaling_SetSpeed == scaling_max_Freq)) {
                        return "performance";
                    } else if (governorText.contains("elementalx") ||
                            governorText.contains("interactivex") ||
                            governorText.contains("interactive") ||
                            governorText.contains("ondemand") ||
                            governorText.contains("ondemandx")) {
                        // Substring matching makes the plain interactive and ondemand tests also
                        // cover their x-suffixed names.
                        return "balance";
                    } else if (governorText.contains("powersave") ||
                            governorText.contains("conservative") ||
                            (governorText.contains("userspace") &&
                                    scaling_SetSpeed == scaling_min_Freq)) {
                        return "powersave";
                    }
                } else {
                    // Without setspeed, a userspace governor matches none of these tests and the
                    // method returns null.
                    if (governorText.contains("performance")) {
                        return "performance";
                    } else if (governorText.contains("elementalx") ||
                            governorText.contains("interactivex") ||
                            governorText.contains("interactive") ||
                            governorText.contains("ondemand") ||
                            governorText.contains("ondemandx")) {
                        return "balance";
                    } else if (governorText.contains("powersave") ||
                            governorText.contains("conservative")) {
                        return "powersave";
                    }
                }
            } catch (IOException | NumberFormatException e) {
                // An IOException from the governor read and a NumberFormatException from an empty
                // or non-numeric max or min both end here, and the method returns null.
                Log.e("error", "Failed to read Current CPU Governor Info");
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
     * Runs only on battery. Each else-if test calls its finder again, so every test rereads the
     * governor file and reruns its chmod. With no mode flag set, nothing is written and the editor
     * stays empty.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Proceed if suCMD works
        if (!charging && Shell.SU.available()) {
            String[] governorCommands;
            List<String> cpuFreq;

            if (performanceMode) {
                // A null result (no governor of that kind) matches no branch here or below.
                if (!"performance".equals(getPerformanceGovernor())) {
                    // Reached only when performance is not listed. userspace is then pinned to
                    // scaling_max_freq through scaling_setspeed, so the CPU is held at its top
                    // frequency.
                    if ("userspace".equals(getPerformanceGovernor())) {
                        cpuFreq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"});
                        StringBuilder sb = new StringBuilder();

                        // Append all Strings in List to a StringBuilder
                        if (cpuFreq != null) {
                            for (String max_FreqStr : cpuFreq) {
                                sb.append(max_FreqStr);
                            }
                        }

                        try {
                            // Integer.valueOf runs while the array is built, so an empty or
                            // non-numeric read throws before any command is sent and the governor
                            // stays unchanged.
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
                } else {
                    // chmod 755, write, then chmod 444 leaves scaling_governor read-only once the
                    // new value is in.
                    governorCommands = new String[]{
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"performance\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                    };
                    Shell.SU.run(governorCommands);
                }

                // Staged as true even when the userspace write could not run or no
                // performance-type governor was listed.
                editor.putBoolean("NonSystemDefault", true);
            } else if (balanceMode) {
                // getBalanceGovernor returns a single name, so the order of these tests does not
                // change which branch runs. For example, a list holding both ondemandx and
                // ondemand yields ondemandx, and only the ondemandx test matches.
                if ("elementalx".equals(getBalanceGovernor())) {
                    governorCommands = new String[]{
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                    };
                    Shell.SU.run(governorCommands);
                } else if ("interactivex".equals(getBalanceGovernor())) {
                    governorCommands = new String[]{
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                    };
                    Shell.SU.run(governorCommands);
                } else if ("interactive".equals(getBalanceGovernor())) {
                    governorCommands = new String[]{
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                    };
                    Shell.SU.run(governorCommands);
                } else if ("ondemand".equals(getBalanceGovernor())) {
                    governorCommands = new String[]{
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                    };
                    Shell.SU.run(governorCommands);
                } else if ("ondemandx".equals(getBalanceGovernor())) {
                    governorCommands = new String[]{
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                    };
                    Shell.SU.run(governorCommands);
                }

                // Staged as true even when no balance governor was found and nothing was written.
                editor.putBoolean("NonSystemDefault", true);
            } else if (powerSaveMode) {
                // When the governor in use is already classed powersave, this branch moves CPU0 to
                // a balance governor and clears NonSystemDefault. Otherwise it applies a
                // power-saving governor and sets the flag. A null classification from
                // getCurrentGovernor takes the second path.
                if ("powersave".equals(getCurrentGovernor())) {
                    // Same selection as the balance branch above, with getBalanceGovernor called
                    // again for each test.
                    if ("elementalx".equals(getBalanceGovernor())) {
                        governorCommands = new String[]{
                                "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                        };
                        Shell.SU.run(governorCommands);
                    } else if ("interactivex".equals(getBalanceGovernor())) {
                        governorCommands = new String[]{
                                "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                        };
                        Shell.SU.run(governorCommands);
                    } else if ("interactive".equals(getBalanceGovernor())) {
                        governorCommands = new String[]{
                                "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                        };
                        Shell.SU.run(governorCommands);
                    } else if ("ondemand".equals(getBalanceGovernor())) {
                        governorCommands = new String[]{
                                "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                        };
                        Shell.SU.run(governorCommands);
                    } else if ("ondemandx".equals(getBalanceGovernor())) {
                        governorCommands = new String[]{
                                "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                        };
                        Shell.SU.run(governorCommands);
                    }

                    // Staged as false even when no balance governor was listed and nothing was
                    // written.
                    editor.putBoolean("NonSystemDefault", false);
                } else if (Shell.SU.available()) {
                    // Reached only after a second root check passes. When that check fails, no
                    // governor is written and NonSystemDefault is left as stored.
                    if ("powersave".equals(getPowerSaveGovernor())) {
                        governorCommands = new String[]{
                                "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"powersave\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                        };
                        Shell.SU.run(governorCommands);
                    } else if ("conservative".equals(getPowerSaveGovernor())) {
                        governorCommands = new String[]{
                                "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "echo \"conservative\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                                "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                        };
                        Shell.SU.run(governorCommands);
                    } else if ("userspace".equals(getPowerSaveGovernor())) {
                        // Pins userspace to scaling_min_freq, the opposite of the performance
                        // branch, which pins it to scaling_max_freq; for example, a read of 300000
                        // is written to scaling_setspeed.
                        cpuFreq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
                        StringBuilder sb = new StringBuilder();

                        // Append all Strings in List to a StringBuilder
                        if (cpuFreq != null) {
                            for (String min_FreqStr : cpuFreq) {
                                sb.append(min_FreqStr);
                            }
                        }

                        // The parse happens while the array is built, so a bad minimum-frequency
                        // read sends no command at all.
                        try {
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

                    // Staged whenever this branch runs, whether or not a power-saving governor was
                    // found.
                    editor.putBoolean("NonSystemDefault", true);
                }
            }

            // Commits whatever the chosen branch staged, once per intent; with no mode flag set,
            // the editor holds no change.
            editor.apply();
        }
    }
}
