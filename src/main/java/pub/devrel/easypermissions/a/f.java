package pub.devrel.easypermissions.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * Abstraction for requesting permissions with the ability to retrieve the host component.
 */
public abstract class f<T> {

    /**
     * This is the host component returned by c().
     */
    private T a_4;

    public f(T target) {
        this.a_4 = target;
    }

    /**
     * Below API M every host type maps to e. From M on, the subclass depends on the host type.
     */
    public static f a(Activity host) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                new e(host) :
                new a(host);
    }

    public static f a(Fragment host) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                new e(host) :
                new d(host);
    }

    public static f a(android.support.v4.app.Fragment host) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                new e(host) :
                new g(host);
    }

    public abstract boolean a(String permission);

    /**
     * True if any permission in the list makes b() true, i.e. a(permission) is false. An empty
     * list gives false.
     */
    public boolean a(List<String> permissions) {
        for (String permission : permissions) {
            if (b(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if a(perm) holds for any of the perms. An empty array gives false. This differs from
     * the List overload, which tests the negation.
     */
    public boolean a(String... perms) {
        for (String perm : perms) {
            if (a(perm)) {
                return true;
            }
        }

        return false;
    }

    public abstract void a(int requestCode, String... perm);

    public abstract void a(String rationale, int rationalePositiveCallback, int rationaleNegativeCallback, int requestCode, String... perm);

    /**
     * This is the exact negation of the abstract a(String).
     */
    public boolean b(String permission) {
        return !a(permission);
    }

    public abstract Context b();

    public T c() {
        return a_4;
    }

    /**
     * Calls the rationale overload when a(String...) holds for any perm, and the plain request
     * otherwise. The same requestCode and perms are passed on either way.
     */
    public void b(String rationale, int rationalePositiveCallback,int rationaleNegativeCallback, int requestCode, String... perms) {
        if (a(perms)) {
            a(rationale, rationalePositiveCallback, rationaleNegativeCallback, requestCode, perms);
        } else {
            a(requestCode, perms);
        }
    }
}
