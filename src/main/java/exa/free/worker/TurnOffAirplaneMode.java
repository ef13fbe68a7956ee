/*
 * Turns airplane mode off through root shell commands when it is on; without root it does nothing.
 * The state is read from Settings.Global on API 17 and later and from Settings.System before that.
 * An unset value defaults to 0, meaning off, and the method returns early. To turn the mode off,
 * the matching settings table is set to 0 and an AIRPLANE_MODE broadcast is sent so that listeners
 * pick up the change.
 */
package exa.free.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import eu.chainfire.libsuperuser.Shell;

public class TurnOffAirplaneMode extends IntentService {
    public boolean running = false;

    Context context;

    public TurnOffAirplaneMode() {
        super("TurnOffAirplaneMode");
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
        if (Shell.SU.available()) {
            // Check SDK Version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // We're dealing with Android 4.2 above
                if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0) {
                    return;
                }

                // The broadcast is sent after the settings write, so receivers that reread
                // airplane_mode_on see 0.
                String[] airplaneOff = {
                        "settings put global airplane_mode_on 0",
                        "am broadcast -a android.intent.action.AIRPLANE_MODE"
                };

                Shell.SU.run(airplaneOff);
            } else {
                // We're dealing with Android 4.1 below
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
                    return;
                }

                String[] airplaneOff = {
                        "settings put system airplane_mode_on 0",
                        "am broadcast -a android.intent.action.AIRPLANE_MODE"
                };

                Shell.SU.run(airplaneOff);
            }
        }
    }
}
