/*
 * Puts CPU0 into a low-power setting through a root shell. From the available-governors list,
 * detectGovernor prefers powersave, then conservative, then userspace. onHandleIntent writes the
 * chosen name into scaling_governor, and for userspace it also pins scaling_setspeed to the
 * current scaling_min_freq. Whenever root is available, NonSystemDefault in GlobalPreferences is
 * then set to true.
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

public class CoreEnablePowersaveMode extends IntentService {
    public CoreEnablePowersaveMode() {
        super("CoreEnablePowersaveMode");
    }
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    boolean nonSystemDefault;
    public boolean running = false;

    /**
     * Returns null when the file is missing or not a regular file, when reading fails, or when
     * none of the three names appears; the first match, in the order tested, wins.
     */
    protected String detectGovernor() {
        File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        if (file.exists()) {
            if (file.isFile()) {
                // The permissions are widened through su first because the read that follows runs
                // without root.
                Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
                try {
                    FileReader fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    String initLine = bufferedReader.readLine();
                    bufferedReader.close();
                    if (initLine.contains("powersave")) return "powersave";
                    else if (initLine.contains("conservative")) return "conservative";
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
            // detectGovernor runs again for each comparison, so reaching the userspace branch
            // means the list was read three times.
            if ("powersave".equals(detectGovernor())) {
                Shell.SU.run(new String[]{
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"powersave\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            } else if ("conservative".equals(detectGovernor())) {
                Shell.SU.run(new String[]{
                        "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "echo \"conservative\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                        "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""
                });
            } else if ("userspace".equals(detectGovernor())) {
                // The scaling_min_freq output lines are joined into one string; a reading of
                // 300000 yields "300000".
                List<String> output = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
                StringBuilder cpuMinFreq = new StringBuilder();
                if (output != null) for (String line : output) cpuMinFreq.append(line);
                try {
                    // The number is parsed while the command array is built, so an empty or
                    // non-numeric reading throws NumberFormatException before any command runs,
                    // leaving the governor unchanged. For 300000 the last command writes 300000 to
                    // scaling_setspeed.
                    Shell.SU.run(new String[]{
                            "chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"",
                            "echo \"\"" + Integer.valueOf(cpuMinFreq.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""
                    });
                } catch (NumberFormatException e) {
                    Log.e("error", "Failed to read CPU Frequency Info");
                }
            }
            // Stored once root is present, even when detection returned null and no governor was
            // written.
            editor.putBoolean("NonSystemDefault", true);
            editor.apply();
        }
    }
}
