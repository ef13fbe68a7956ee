/*
 * Turns location providers off through root settings commands. It acts only when root is
 * available, the fine-location permission is not reported missing, and the GPS or network provider
 * is enabled. The LocationManager and PermissionChecker are built once in onCreate from the
 * application context and reused for each intent. How the providers are removed depends on the API
 * level.
 */
package exa.free.worker;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import eu.chainfire.libsuperuser.Shell;

import exa.free.permission.PermissionChecker;

public class TurnOffGPS extends IntentService {
    public boolean running = false;

    Context context;
    PermissionChecker permissionChecker;
    LocationManager locationManager;

    static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public TurnOffGPS() {
        super("TurnOffGPS");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;

        context = getApplicationContext();
        permissionChecker = new PermissionChecker(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All three conditions must hold, so once both providers are off, further intents run no
        // command.
        if (Shell.SU.available() && !permissionChecker.hasMissingPermissions(locationPermissions)
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            // Check SDK Version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // We're dealing with Android 6.0 above
                String[] turnOffGPS = {
                        "settings put secure location_providers_allowed -wifi",
                        "settings put secure location_providers_allowed -network",
                        "settings put secure location_providers_allowed -gps",
                };

                // On API 23 and later each entry is removed with a minus-prefixed value, one
                // command per provider, so entries not named here are left in the list.
                Shell.SU.run(turnOffGPS);
            } else {
                // We're dealing with Android 5.1 below
                String turnOffGPS = "settings put secure location_providers_allowed ''";

                Shell.SU.run(turnOffGPS);
            }
        }
    }
}
