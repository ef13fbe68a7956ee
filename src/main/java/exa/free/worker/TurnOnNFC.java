/*
 * Sends a root shell call to the NFC system service when su is available and the device reports an
 * NFC adapter, choosing the argument by API level. The adapter is fetched once in onCreate and
 * read in onHandleIntent.
 */
package exa.free.worker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

import eu.chainfire.libsuperuser.Shell;

public class TurnOnNFC extends IntentService {
    /**
     * This field is true from onCreate until onDestroy.
     */
    public boolean running = false;

    Context context;

    NfcManager nfcManager;
    NfcAdapter nfcAdapter;

    public TurnOnNFC() {
        super("TurnOnNFC");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;

        context = getApplicationContext();

        nfcManager = (NfcManager)context.getSystemService(Context.NFC_SERVICE);
        nfcAdapter = nfcManager.getDefaultAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(Shell.SU.available()) {
            // A null adapter, as on hardware without NFC, means no command is sent.
            if(nfcAdapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Shell.SU.run("service call nfc 6");
                } else {
                    Shell.SU.run("service call nfc 5");
                }
            }
        }
    }
}
