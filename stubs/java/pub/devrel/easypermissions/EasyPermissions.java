// Replacement for easypermissions 1.x (only 3.x, built on androidx, is served): the calls the app
// makes, going through the helper base pub.devrel.easypermissions.helper.PermissionHelper.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.helper.PermissionHelper;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * Below M every permission is granted at install time.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the rationale first when the system says one is due, then asks for the permissions.
     * When all are held already, the result is delivered at once as granted.
     */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        if (hasPermissions(host, perms)) {
            int[] results = new int[perms.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(requestCode, perms, results, host);
            return;
        }
        PermissionHelper.newInstance(host).requestPermissions(rationale, android.R.string.ok, android.R.string.cancel, requestCode, perms);
    }

    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> perms) {
        return PermissionHelper.newInstance(host).somePermissionPermanentlyDenied(perms);
    }

    /**
     * Tells each receiver that is a PermissionCallbacks what was granted and denied; once all are
     * granted, runs each receiver's method annotated with this request code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]);
            else denied.add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                if (!denied.isEmpty()) ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
            if (!granted.isEmpty() && denied.isEmpty()) runAnnotatedMethods(receiver, requestCode);
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // Only the receiver's own class is searched. The library also walks the superclasses, so
        // an annotated method inherited from a base class does not run here.
        for (Method method : receiver.getClass().getDeclaredMethods()) {
            AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
            if (annotation == null || annotation.value() != requestCode) continue;
            try {
                method.setAccessible(true);
                method.invoke(receiver);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
