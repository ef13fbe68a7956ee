/*
 * Switches CPU0 to a performance setting through a root shell. detectGovernor returns performance
 * if the available-governors list holds it, else userspace, else null. With performance, the name
 * is written to scaling_governor. With userspace, the current scaling_max_freq is read and, after
 * the governor is selected, written to scaling_setspeed, pinning CPU0 at that frequency.
 * NonSystemDefault in GlobalPreferences is set to true whenever root is available.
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
import java.util.List;

public class CoreEnablePerformanceMode extends IntentService {
    public CoreEnablePerformanceMode() {
        super("CoreEnablePerformanceMode");
    }
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    boolean nonSystemDefault;
    public boolean running = false;

    /**
     * Null when the list file is missing or unreadable, or holds neither name; performance wins
     * when both are listed.
     */
    protected String detectGovernor() {
        File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        if (file.exists()) {
            if (file.isFile()) {
                // Opens the list's permissions through su so that the unprivileged FileReader
                // below can read it.
                Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
                try {
                    FileReader fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    String initLine = bufferedReader.readLine();
                    bufferedReader.close();
                    if (initLine.contains("performance")) return "performance";
                    else if (initLine.contains("userspace")) return "userspace";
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
            if ("performance".equals(detectGovernor())) {
                Shell.SU.run(new String[]{
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"performance\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            } else if ("userspace".equals(detectGovernor())) {
                // The frequency is read through su as output lines that are concatenated, so a
                // single-line value such as 1512000 becomes that string.
                List<String> output = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"});
                StringBuilder cpuMaxFreq = new StringBuilder();
                if (output != null) for (String line : output) cpuMaxFreq.append(line);
                try {
                    // Integer.valueOf runs while the array is built, before any command is sent,
                    // so empty or non-numeric output throws NumberFormatException and nothing is
                    // written. For 1512000 the last command is echo ""1512000 > scaling_setspeed,
                    // where the empty quotes join the number into one word.
                    Shell.SU.run(new String[]{
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"\"" + Integer.valueOf(cpuMaxFreq.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""
                    });
                } catch (NumberFormatException e) {
                    Log.e("error", "Failed to read CPU Frequency Info");
                }
            }
            // Set whenever root is available, whether or not a governor was written.
            editor.putBoolean("NonSystemDefault", true);
            editor.apply();
        }
    }
}
