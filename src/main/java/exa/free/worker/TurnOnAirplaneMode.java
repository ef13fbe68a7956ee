/*
 * Turns airplane mode on with root. It reads the current airplane flag and, only when it is off,
 * writes 1 with the settings shell command and then broadcasts the airplane-mode action. The
 * context stored in onCreate serves the read in onHandleIntent.
 */
package exa.free.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import eu.chainfire.libsuperuser.Shell;

public class TurnOnAirplaneMode extends IntentService {
    public boolean running = false;
    Context context;

    public TurnOnAirplaneMode() {
        super("TurnOnAirplaneMode");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;

        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(Shell.SU.available()) {
            String[] command;

            // API 17 and later keep the flag in the Global table and older releases in System, so
            // the read and the write target the same table.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // A missing key reads as 0 and counts as off. Any nonzero value ends the call
                // without starting a shell.
                if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                    return;
                }

                command = new String[]{"settings put global airplane_mode_on 1", "am broadcast -a android.intent.action.AIRPLANE_MODE"};
            } else {
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                    return;
                }

                command = new String[]{"settings put system airplane_mode_on 1", "am broadcast -a android.intent.action.AIRPLANE_MODE"};
            }

            // Both commands go to one su invocation in array order, so the broadcast follows the
            // write.
            Shell.SU.run(command);
        }
    }
}
