// Replacement for easypermissions 1.x (only 3.x, built on androidx, is served): the helper for an
// Activity host, from M on.
package pub.devrel.easypermissions.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

import pub.devrel.easypermissions.EasyPermissions;

public class a extends f<Activity> {

    public a(Activity host) {
        super(host);
    }

    @Override
    public boolean a(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(c(), permission);
    }

    @Override
    public void a(int requestCode, String... perm) {
        ActivityCompat.requestPermissions(c(), perm, requestCode);
    }

    @Override
    public void a(String rationale, int rationalePositiveCallback, int rationaleNegativeCallback, int requestCode, String... perm) {
        showRationale(this, rationale, rationalePositiveCallback, rationaleNegativeCallback, requestCode, perm);
    }

    @Override
    public Context b() {
        return c();
    }

    /**
     * The rationale dialog of every host: its positive button asks for the permissions, its
     * negative one reports them denied to a host that takes the callbacks.
     */
    static void showRationale(final f<?> helper, String rationale, int positiveButton, int negativeButton,
                              final int requestCode, final String... perm) {
        new AlertDialog.Builder(helper.b())
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        helper.a(requestCode, perm);
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (helper.c() instanceof EasyPermissions.PermissionCallbacks) {
                            ((EasyPermissions.PermissionCallbacks) helper.c())
                                    .onPermissionsDenied(requestCode, Arrays.asList(perm));
                        }
                    }
                })
                .show();
    }
}
