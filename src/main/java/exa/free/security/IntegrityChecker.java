/*
 * Reports whether the app holds both network permissions, returning the string PASSED or
 * APPLICATION_MODIFIED. Only the application context is kept, so an activity passed in is not
 * retained.
 */
package exa.free.security;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class IntegrityChecker {

    private Context context;

    private static final String[] NETWORK_PERMISSIONS = {
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE
    };

    public IntegrityChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    private boolean isPermissionDenied(String permission){
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager
                .PERMISSION_DENIED;
    }

    /**
     * Returns true at the first denied permission; an empty argument list returns false.
     */
    private boolean hasMissingPermission(String... permissions){
        for(String permission : permissions){
            if(isPermissionDenied(permission)) return true;
        }

        return false;
    }

    // Treats the application as modified when a network permission is not granted
    public String checkIntegrity(){
        if(hasMissingPermission(NETWORK_PERMISSIONS)) return "APPLICATION_MODIFIED";
        else return "PASSED";
    }



}
