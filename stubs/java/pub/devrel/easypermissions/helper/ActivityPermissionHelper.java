// Replacement for easypermissions 1.x (only 3.x, built on androidx, is served): the helper for an
// Activity host, from M on.
package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

import pub.devrel.easypermissions.EasyPermissions;

public class ActivityPermissionHelper extends PermissionHelper<Activity> {

    public ActivityPermissionHelper(Activity host) {
        super(host);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    @Override
    public void directRequestPermissions(int requestCode, String... perm) {
        ActivityCompat.requestPermissions(getHost(), perm, requestCode);
    }

    @Override
    public void showRequestPermissionRationale(String rationale, int positiveButton, int negativeButton, int requestCode, String... perm) {
        showRationale(this, rationale, positiveButton, negativeButton, requestCode, perm);
    }

    @Override
    public Context getContext() {
        return getHost();
    }

    /**
     * The rationale dialog of every host: its positive button asks for the permissions, its
     * negative one reports them denied to a host that takes the callbacks.
     */
    static void showRationale(final PermissionHelper<?> helper, String rationale, int positiveButton, int negativeButton,
                              final int requestCode, final String... perm) {
        // A plain AlertDialog is lost when the host is recreated. The library shows the rationale
        // in a dialog fragment, which is restored.
        new AlertDialog.Builder(helper.getContext())
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        helper.directRequestPermissions(requestCode, perm);
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (helper.getHost() instanceof EasyPermissions.PermissionCallbacks) {
                            ((EasyPermissions.PermissionCallbacks) helper.getHost())
                                    .onPermissionsDenied(requestCode, Arrays.asList(perm));
                        }
                    }
                })
                .show();
    }
}
