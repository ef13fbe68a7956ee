/*
 * Starts ApplicationHibernatorIntentService when the screen turns off, unless a phone call is
 * active, the power manager already reports the screen as on again, or the service's running flag
 * is set. register() and unregister() attach and detach it on the constructor's context.
 */
package exa.free.processor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import exa.free.worker.ApplicationHibernatorIntentService;

public class ScreenOffReceiver extends BroadcastReceiver {

    IntentFilter screenOffFilter;
    Context context;
    //Service
    ApplicationHibernatorIntentService hibernatorService;
    //PowerManager
    PowerManager powerManager;
    //AudioManager
    AudioManager audioManager;
    //State
    boolean screenOn;

    public ScreenOffReceiver(Context context) {
        this.context = context;
        this.screenOffFilter = new IntentFilter();
        this.screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    public void register() {
        this.context.registerReceiver(this, screenOffFilter);
    }

    public void unregister() {
        this.context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new instance is made on each broadcast only so its running field can be read.
        hibernatorService = new ApplicationHibernatorIntentService();

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Screen state is read again because the device may be interactive once more by the time
        // the broadcast is handled.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = powerManager.isInteractive();
        } else {
            screenOn = powerManager.isScreenOn();
        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // MODE_IN_CALL means a call is in progress, and nothing is started then.
            if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                if (!screenOn) {
                    if (!hibernatorService.running) {
                        Intent hibernatorIntent = new Intent(context, ApplicationHibernatorIntentService.class);
                        hibernatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startService(hibernatorIntent);
                    }
                }
            }
        }
    }
}
