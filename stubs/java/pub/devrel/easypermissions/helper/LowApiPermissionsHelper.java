// Replacement for easypermissions 1.x (only 3.x, built on androidx, is served): the helper below
// M, for any host. Permissions are granted at install time there, so nothing is ever asked.
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public class LowApiPermissionsHelper<T> extends PermissionHelper<T> {

    public LowApiPermissionsHelper(T host) {
        super(host);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return false;
    }

    /**
     * This body and the rationale one below are empty here; the library throws
     * IllegalStateException from both.
     */
    @Override
    public void directRequestPermissions(int requestCode, String... perm) {
    }

    @Override
    public void showRequestPermissionRationale(String rationale, int positiveButton, int negativeButton, int requestCode, String... perm) {
    }

    @Override
    public Context getContext() {
        if (getHost() instanceof Activity) return (Activity) getHost();
        if (getHost() instanceof Fragment) return ((Fragment) getHost()).getActivity();
        return ((android.support.v4.app.Fragment) getHost()).getActivity();
    }
}
