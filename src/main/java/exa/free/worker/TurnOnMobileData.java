/*
 * Turns mobile data on through a root shell unless airplane mode is on or the "mobile_data"
 * setting already reads as on. isAirplaneModeOn is a static helper that takes any Context, and
 * onHandleIntent passes it the application context saved in onCreate.
 */
package exa.free.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import eu.chainfire.libsuperuser.Shell;

public class TurnOnMobileData extends IntentService {
    public boolean running = false;
    Context context;

    public TurnOnMobileData() {
        super("TurnOnMobileData");
    }

    /**
     * Reads System below API 17 and Global from API 17 on. A missing key reads as 0, so an API 16
     * device with no airplane_mode_on entry, for example, returns false.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0 : Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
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
        // Airplane mode is checked before Shell.SU.available(), so that call is skipped while the mode is on.
        if(!isAirplaneModeOn(context)) {
            if(Shell.SU.available()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // The default of 1 makes an absent key count as already on. "svc data enable"
                    // runs only when the flag holds another value, such as 0.
                    if (Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) != 1) {
                        Shell.SU.run("svc data enable");
                    }
                } else {
                    if (Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) != 1) {
                        Shell.SU.run("svc data enable");
                    }
                }
            }
        }
    }
}
