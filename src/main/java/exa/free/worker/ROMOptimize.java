/*
 * When the ROMOptimize preference is on and root is available, runs optimize.sh and then an fstrim
 * binary, both from the app's private files directory, in a single root shell. fstrim is run
 * verbosely on /system, /cache and /data, in that order. The preference is read once in onCreate,
 * so a change applies only the next time the service is created.
 */
package exa.free.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import eu.chainfire.libsuperuser.Shell;

public class ROMOptimize extends IntentService {
    public boolean running = false;

    Context context;

    SharedPreferences prefs;

    boolean romOptimizeEnabled;

    public ROMOptimize() {
        super("ROMOptimize");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;

        context = getApplicationContext();

        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        romOptimizeEnabled = prefs.getBoolean("ROMOptimize", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (romOptimizeEnabled && Shell.SU.available()) {
            // Run optimize.sh Shell Script, then fstrim the partitions
            Shell.SU.run(new String[]{context.getFilesDir() + "/optimize.sh",
                    context.getFilesDir() + "/fstrim -v /system",
                    context.getFilesDir() + "/fstrim -v /cache",
                    context.getFilesDir() + "/fstrim -v /data"});
        }
    }
}
