/*
 * Leads the user through the access the app needs before its EBSFOptimizer service is started.
 * Each tap handles only the first missing item, in a fixed order: system write-settings access,
 * then notification-policy access, then the runtime permissions through EasyPermissions. Once all
 * of these are held, the tap starts the service if EBSFOptimizer.isRunning is false and closes the
 * screen. Before the first runtime request, a non-cancelable policy dialog is shown, and
 * permissionRequested tracks that step. onResume re-checks after the user comes back from a
 * settings screen and can finish the activity without a further tap.
 */
package exa.free.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import exa.free.core.EBSFOptimizer;
import app.free.brightness.R;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionsHandler extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Both are requested together under request code 123, and every one must be granted before the
     * service is started.
     */
    static final String[] requiredPermissions
            = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};

    Button actionButton;
    NotificationManager notificationManager;
    /**
     * False until the policy dialog's OK has been pressed once in this activity instance; after
     * that, taps go straight to the permission request.
     */
    boolean permissionRequested;

    private void openWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens this app's own write-settings toggle rather than the general
            // list.
            writeIntent.setData(Uri.parse("package:" + getPackageName()));
            writeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(writeIntent);
        }
    }

    private void openNotificationPolicySettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent dndIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            dndIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dndIntent);
        }
    }

    /**
     * EasyPermissions calls this method again once every permission for request code 123 is
     * granted, so the grant path ends in the same finish-and-start-service branch. Until then it
     * asks for the permissions, showing R.string.lack_permissions as the rationale.
     */
    @AfterPermissionGranted(123)
    private void requestPermissions() {
        if (EasyPermissions.hasPermissions(this, requiredPermissions)) {
            // finish only marks the activity to close, so the service start below still runs in
            // this call.
            finish();
            // Skips startService when the service's static isRunning flag is already true.
            if (EBSFOptimizer.isRunning == false) {
                Intent serviceRequester = new Intent(this, EBSFOptimizer.class);
                serviceRequester.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(serviceRequester);
            }
        } else {
            EasyPermissions.requestPermissions(this,
                    this.getString(R.string.lack_permissions),
                    123, requiredPermissions);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // If any denied permission was marked don't-ask-again, the system prompt will not appear
        // again, so the app settings dialog is shown instead; a plain denial leaves the screen
        // waiting for another tap.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    protected boolean isSmallScreen() {
        return ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) | ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL);
    }

    public void showPolicyDialog() {
        final AlertDialog.Builder policyDialog = new AlertDialog.Builder(PermissionsHandler.this);

        View layoutView = LayoutInflater.from(this).inflate(R.layout.permission_policy,
                null);

        policyDialog.setView(layoutView);

        // Non-cancelable, so OK is the only way to close it, and OK always leads into the
        // permission request.
        policyDialog.setCancelable(false);

        policyDialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                        // Set after the request so that later taps in this instance skip the
                        // dialog.
                        permissionRequested = true;
                        dialog.dismiss();
                    }
                });

        policyDialog.show();
    }

    /**
     * Empty, so back does not leave the screen before access is granted.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.request_permission);

        setContentView(R.layout.permission_handler);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (isSmallScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Reset for each new activity instance, so the policy dialog is shown again before that
        // instance's first request.
        permissionRequested = false;

        actionButton = (Button) findViewById(R.id.button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 23 the tap does nothing, since these special accesses and runtime
                // permission prompts exist only from that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The else-if chain fixes the order: write access first, notification-policy
                    // access second, runtime permissions third, so one tap never opens two
                    // screens.
                    if (Settings.System.canWrite(PermissionsHandler.this) == false) {
                        openWriteSettings();
                    } else if (notificationManager.isNotificationPolicyAccessGranted() == false) {
                        openNotificationPolicySettings();
                    } else if (!EasyPermissions.hasPermissions(PermissionsHandler.this, requiredPermissions)) {
                        if (!permissionRequested) {
                            showPolicyDialog();
                        } else {
                            requestPermissions();
                        }
                    } else {
                        // All access is held: start the service unless its flag says it runs, then
                        // close.
                        if (EBSFOptimizer.isRunning == false) {
                            Intent serviceRequester = new Intent(PermissionsHandler.this,
                                    EBSFOptimizer.class);
                            serviceRequester.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(serviceRequester);
                        }
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);

        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied and re-run the @AfterPermissionGranted method for request code 123.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,
                this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the settings screens opened above; this
        // test looks only at write access and the two runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(PermissionsHandler.this) == true) {
                if (EasyPermissions.hasPermissions(this, requiredPermissions)) {
                    finish();
                    if (EBSFOptimizer.isRunning == false) {
                        Intent serviceRequester = new Intent(PermissionsHandler.this,
                                EBSFOptimizer.class);
                        serviceRequester.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startService(serviceRequester);
                    }
                }
            }
        }
    }
}
