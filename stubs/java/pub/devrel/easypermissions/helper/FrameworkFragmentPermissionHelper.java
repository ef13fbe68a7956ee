// Replacement for easypermissions 1.x (only 3.x, built on androidx, is served): the helper for an
// android.app.Fragment host, from M on.
package pub.devrel.easypermissions.helper;

import android.app.Fragment;
import android.content.Context;

public class FrameworkFragmentPermissionHelper extends PermissionHelper<Fragment> {

    public FrameworkFragmentPermissionHelper(Fragment host) {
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
