/*
 * Removes one entry from the ApplicationHibernatorChosenApps preferences: the key equal to the
 * scheme-specific part of the broadcast's data URI, so package:a.b.c removes key a.b.c. A key that
 * is not stored leaves the file unchanged.
 */
package exa.free.processor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ApplicationUninstallProcessor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences hibernatorPreferences =
                context.getSharedPreferences("ApplicationHibernatorChosenApps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = hibernatorPreferences.edit();
        editor.remove(intent.getData().getSchemeSpecificPart());
        editor.apply();
    }
}
