/*
 * Switches mobile data off through a root shell when the "mobile_data" setting reads as on.
 * IntentService runs each intent through onHandleIntent on its worker thread, after onCreate has
 * stored the application context that the settings lookup uses.
 */
package exa.free.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import eu.chainfire.libsuperuser.Shell;

public class TurnOffMobileData extends IntentService {
    public boolean running = false;
    Context context;

    public TurnOffMobileData() {
        super("TurnOffMobileData");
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
        // Nothing is done unless Shell.SU.available() returns true.
        if(Shell.SU.available()) {
            // From API 17 the flag is read from the Global table, before that from Secure. A
            // missing key counts as 1, so "svc data disable" also runs when the setting is absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1) {
                    Shell.SU.run("svc data disable");
                }
            } else {
                if (Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1) {
                    Shell.SU.run("svc data disable");
                }
            }
        }
    }
}
