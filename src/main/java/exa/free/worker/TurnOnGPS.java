/*
 * Enables GPS location with root when ACCESS_FINE_LOCATION is granted and either the GPS or the
 * network provider is off. onCreate builds the PermissionChecker and LocationManager that
 * onHandleIntent needs. The commands rewrite the secure location_providers_allowed setting.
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

public class TurnOnGPS extends IntentService {
    public boolean running = false;
    Context context;

    LocationManager locationManager;

    PermissionChecker permissionChecker;
    /**
     * Passed to hasMissingPermissions, and the work goes ahead only when that call returns false
     * for this list.
     */
    static final String[] REQUIRED_PERMISSIONS= new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION
    };

    public TurnOnGPS() {
        super("TurnOnGPS");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;
        context = getApplicationContext();

        permissionChecker = new PermissionChecker(context);
        locationManager = (LocationManager)context.getSystemService(LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(Shell.SU.available()) {
            if(!permissionChecker.hasMissingPermissions(REQUIRED_PERMISSIONS)) {
                // Either provider being disabled triggers the write. When both are enabled,
                // nothing runs.
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // The API 23 and later branch sends one signed entry per command, removing
                    // wifi and network and then adding gps, in that order. Older releases
                    // overwrite the whole value with gps alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Shell.SU.run(new String[]{"settings put secure location_providers_allowed -wifi", "settings put secure location_providers_allowed -network", "settings put secure location_providers_allowed +gps"});
                    } else {
                        Shell.SU.run("settings put secure location_providers_allowed gps");
                    }
                }
            }
        }
    }
}
