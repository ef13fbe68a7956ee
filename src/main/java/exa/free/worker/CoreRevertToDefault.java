/*
 * Returns CPU0 to a common dynamic governor through a root shell and clears the NonSystemDefault
 * flag. detectGovernor picks the first of elementalx, interactivex, interactive, ondemandx and
 * ondemand found in the available-governors list. onHandleIntent writes that name to
 * scaling_governor and then stores NonSystemDefault as false. The governor choice matches
 * CoreEnableBalanceMode's, so the two differ only in the stored flag.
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

public class CoreRevertToDefault extends IntentService {
    public CoreRevertToDefault() {
        super("CoreRevertToDefault");
    }
    /**
     * Set in onCreate: the application context, GlobalPreferences and the editor used for the
     * final write.
     */
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    boolean nonSystemDefault;
    public boolean running = false;

    /**
     * Null when the file is missing, not a regular file, unreadable, or lists none of the five
     * names; each x variant is tested before the plain name it contains.
     */
    protected String detectGovernor() {
        File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
        if (file.exists()) {
            if (file.isFile()) {
                // Makes the list readable through su, because the FileReader below opens it
                // without root.
                Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
                try {
                    FileReader fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    String initLine = bufferedReader.readLine();
                    bufferedReader.close();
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
        // Without root, nothing is written and the flag keeps its current value.
        if (Shell.SU.available()) {
            // Every comparison calls detectGovernor again; when interactive is the result, the
            // file is chmodded and read three times before that branch runs.
            if ("elementalx".equals(detectGovernor())) {
                // Write sequence: unlock scaling_governor with mode 755, echo the governor name,
                // then lock it back to 444.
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
            // Cleared whenever root is available, even when no governor matched and nothing was
            // written.
            editor.putBoolean("NonSystemDefault", false);
            editor.apply();
        }
    }
}
