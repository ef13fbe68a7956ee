// Replacement for easypermissions 1.x (only 3.x, built on androidx, is served): the helper for a
// support-library Fragment host, from M on.
package pub.devrel.easypermissions.helper;

import android.content.Context;
import android.support.v4.app.Fragment;

public class SupportFragmentPermissionHelper extends PermissionHelper<Fragment> {

    public SupportFragmentPermissionHelper(Fragment host) {
        super(host);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perm) {
        getHost().requestPermissions(perm, requestCode);
    }

    @Override
    public void showRequestPermissionRationale(String rationale, int positiveButton, int negativeButton, int requestCode, String... perm) {
        ActivityPermissionHelper.showRationale(this, rationale, positiveButton, negativeButton, requestCode, perm);
    }

    @Override
    public Context getContext() {
        return getHost().getActivity();
    }
}
