// Replacement for libsuperuser's Application (the library is not served): its toast helper alone.
package eu.chainfire.libsuperuser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Application {

    /**
     * Shows a short toast on the main thread, from whichever thread calls it.
     */
    public static void toast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
