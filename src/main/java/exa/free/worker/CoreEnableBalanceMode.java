/*
 * Switches CPU0's frequency governor to a balanced one through a root shell. detectGovernor reads
 * the kernel's list of available governors and picks the first of elementalx, interactivex,
 * interactive, ondemandx or ondemand found there. onHandleIntent writes that name into
 * scaling_governor and then stores NonSystemDefault as true in GlobalPreferences. Nothing happens
 * when root is not available.
 */
package exa.free.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CoreEnableBalanceMode extends IntentService {
    public CoreEnableBalanceMode() {
        super("CoreEnableBalanceMode");
    }
    /**
     * Set up in onCreate: the application context, GlobalPreferences and a single editor that
     * onHandleIntent reuses for its write.
     */
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Loaded from GlobalPreferences when the service is created, defaulting to false when the key
     * is absent.
     */
    boolean nonSystemDefault;
    /**
     * True from onCreate until onDestroy on this instance.
     */
    public boolean running = false;

    /**
     * Returns null when the file is absent, is not a regular file, cannot be read, or names none
     * of the five governors; only its first line is examined.
     */
    protected String detectGovernor() {
        File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        if (file.exists()) {
            if (file.isFile()) {
                // The list is made readable through su before the plain FileReader opens it as the
                // app's own user.
                Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
                try {
                    FileReader fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    // Example: with the line "ondemandx ondemand performance", the first three
                    // tests fail and ondemandx is returned before the plain ondemand test is
                    // reached.
                    String initLine = bufferedReader.readLine();
                    bufferedReader.close();
                    // Matching is by substring on the space-separated list. An earlier check wins,
                    // so each "x" variant is tested before the plain name it contains.
                    if (initLine.contains("elementalx")) return "elementalx";
                    else if (initLine.contains("interactivex")) return "interactivex";
                    else if (initLine.contains("interactive")) return "interactive";
                    else if (initLine.contains("ondemandx")) return "ondemandx";
                    else if (initLine.contains("ondemand")) return "ondemand";
                } catch (IOException e) {
                    Log.e("error", "Failed to read CPU Governor Info");
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        this.context = getApplicationContext();
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
        nonSystemDefault = prefs.getBoolean("NonSystemDefault", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Shell.SU.available()) {
            // Each branch calls detectGovernor again, so the file is re-chmodded and re-read for
            // every test until one matches; when ondemand is the result, the file is read four
            // times.
            if ("elementalx".equals(detectGovernor())) {
                // The file is opened up with mode 755, the governor name is echoed into it, and
                // then it is set to 444, leaving it with read-only permission bits until the next
                // change.
                Shell.SU.run(new String[]{
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            } else if ("interactivex".equals(detectGovernor())) {
                Shell.SU.run(new String[]{
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            } else if ("interactive".equals(detectGovernor())) {
                Shell.SU.run(new String[]{
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            } else if ("ondemand".equals(detectGovernor())) {
                Shell.SU.run(new String[]{
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            } else if ("ondemandx".equals(detectGovernor())) {
                Shell.SU.run(new String[]{
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            }
            // The flag is stored as soon as root is available, even if no governor matched and
            // nothing was written.
            editor.putBoolean("NonSystemDefault", true);
            editor.apply();
        }
    }
}
