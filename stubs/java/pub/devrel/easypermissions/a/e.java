// Replacement for easypermissions 1.x (only 3.x, built on androidx, is served): the helper below
// M, for any host. Permissions are granted at install time there, so nothing is ever asked.
package pub.devrel.easypermissions.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public class e<T> extends f<T> {

    public e(T host) {
        super(host);
    }

    @Override
    public boolean a(String permission) {
        return false;
    }

    @Override
    public void a(int requestCode, String... perm) {
    }

    @Override
    public void a(String rationale, int rationalePositiveCallback, int rationaleNegativeCallback, int requestCode, String... perm) {
    }

    @Override
    public Context b() {
        if (c() instanceof Activity) return (Activity) c();
        if (c() instanceof Fragment) return ((Fragment) c()).getActivity();
        return ((android.support.v4.app.Fragment) c()).getActivity();
    }
}
