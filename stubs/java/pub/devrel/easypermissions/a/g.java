// Replacement for easypermissions 1.x (only 3.x, built on androidx, is served): the helper for a
// support-library Fragment host, from M on.
package pub.devrel.easypermissions.a;

import android.content.Context;
import android.support.v4.app.Fragment;

public class g extends f<Fragment> {

    public g(Fragment host) {
        super(host);
    }

    @Override
    public boolean a(String permission) {
        return c().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public void a(int requestCode, String... perm) {
        c().requestPermissions(perm, requestCode);
    }

    @Override
    public void a(String rationale, int rationalePositiveCallback, int rationaleNegativeCallback, int requestCode, String... perm) {
        a.showRationale(this, rationale, rationalePositiveCallback, rationaleNegativeCallback, requestCode, perm);
    }

    @Override
    public Context b() {
        return c().getActivity();
    }
}
