/*
 * Shows a screen that stays up only while another package signed with this app's key is installed,
 * and lets the user ask for a package to be removed. isSignatureMatch does the check. It runs when
 * the button is tapped and again on every resume, so the screen closes itself as soon as the match
 * no longer holds. The back key is swallowed, so the screen ends through the button or the resume
 * check.
 */
package exa.free.conflict;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import app.free.brightness.R;

public class ConflictSolver extends AppCompatActivity {

    Button actionButton;

    /**
     * checkSignatures returns PackageManager.SIGNATURE_MATCH only when both packages are
     * installed and signed alike; an absent package yields a negative value, so this is false.
     */
    private boolean isSignatureMatch() {
        PackageManager packageManager = getPackageManager();
        if (packageManager.checkSignatures(getPackageName(), "exa.pro.ubs.r") == PackageManager.SIGNATURE_MATCH) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean isSmallScreen() {
        // Masks the size bits out of screenLayout and treats both the small and the normal size
        // class as small, so large and xlarge return false; the single | evaluates both
        // comparisons.
        return ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) | ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL);
    }

    /**
     * Left empty so the back key cannot dismiss this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.conflict_detected);

        setContentView(R.layout.conflict_solver);

        // Screens in the small or normal size class are locked to portrait; larger ones keep the
        // default orientation.
        if (isSmallScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        actionButton = (Button) findViewById(R.id.button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rechecked at tap time: if the match is gone, the screen just closes instead of
                // opening the uninstaller.
                if (isSignatureMatch() == true) {
                    Uri packageUri = Uri.parse("package:exa.free.ubs");
                    // ACTION_UNINSTALL_PACKAGE with a package: URI opens the system's uninstall
                    // confirmation, so the user still decides.
                    Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                    startActivity(uninstallIntent);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the screen, for example after the uninstall dialog, and closes
        // it once the signature match no longer holds.
        if (isSignatureMatch() == false) {
            finish();
        }
    }
}
