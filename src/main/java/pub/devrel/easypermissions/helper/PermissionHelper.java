package pub.devrel.easypermissions.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * Abstraction for requesting permissions with the ability to retrieve the host component.
 */
public abstract class PermissionHelper<T> {

    /**
     * This is the host component returned by getHost().
     */
    private T mHost;

    /**
     * The host is kept as given; getHost() returns this same reference.
     */
    public PermissionHelper(T target) {
        this.mHost = target;
    }

    /**
     * Below API M every host type maps to LowApiPermissionsHelper. From M on, the subclass depends
     * on the host type.
     */
    public static PermissionHelper newInstance(Activity host) {
        // Runtime permission requests exist from API 23 (M). Below it, LowApiPermissionsHelper
        // serves every host type.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                new LowApiPermissionsHelper(host) :
                new ActivityPermissionHelper(host);
    }

    public static PermissionHelper newInstance(Fragment host) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                new LowApiPermissionsHelper(host) :
                new FrameworkFragmentPermissionHelper(host);
    }

    /**
     * The support Fragment is fully qualified because the short name Fragment already means
     * android.app.Fragment here.
     */
    public static PermissionHelper newInstance(android.support.v4.app.Fragment host) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                new LowApiPermissionsHelper(host) :
                new SupportFragmentPermissionHelper(host);
    }

    /**
     * False both before the first request and after a denial with "don't ask again", so
     * permissionPermanentlyDenied is only meaningful after a request.
     */
    public abstract boolean shouldShowRequestPermissionRationale(String permission);

    /**
     * True if any permission in the list makes permissionPermanentlyDenied() true, i.e.
     * shouldShowRequestPermissionRationale(permission) is false. An empty list gives false.
     */
    public boolean somePermissionPermanentlyDenied(List<String> permissions) {
        for (String permission : permissions) {
            if (permissionPermanentlyDenied(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if shouldShowRequestPermissionRationale(perm) holds for any of the perms. An empty
     * array gives false. This differs from somePermissionPermanentlyDenied, which tests the
     * negation.
     */
    public boolean somePermissionDenied(String... perms) {
        for (String perm : perms) {
            if (shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }

        return false;
    }

    public abstract void directRequestPermissions(int requestCode, String... perm);

    public abstract void showRequestPermissionRationale(String rationale, int positiveButton, int negativeButton, int requestCode, String... perm);

    /**
     * This is the exact negation of the abstract shouldShowRequestPermissionRationale(String).
     */
    public boolean permissionPermanentlyDenied(String permission) {
        return !shouldShowRequestPermissionRationale(permission);
    }

    public abstract Context getContext();

    public T getHost() {
        return mHost;
    }

    /**
     * Shows the rationale when somePermissionDenied holds for any perm, and makes the plain request
     * otherwise. The same requestCode and perms are passed on either way.
     */
    public void requestPermissions(String rationale, int positiveButton,int negativeButton, int requestCode, String... perms) {
        if (somePermissionDenied(perms)) {
            showRequestPermissionRationale(rationale, positiveButton, negativeButton, requestCode, perms);
        } else {
            // Reached for an empty perms array too, since somePermissionDenied gives false then.
            directRequestPermissions(requestCode, perms);
        }
    }
}
