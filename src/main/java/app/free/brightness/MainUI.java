package app.free.brightness;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import exa.free.conflict.ConflictSolver;
import exa.free.permission.PermissionChecker;
import exa.free.permission.PermissionsHandler;
import exa.free.security.IntegrityChecker;

/**
 * The launcher. Every screen is swapped into fragmentHolder, starting with the dashboard. A
 * modified application does not run.
 */
public class MainUI extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a failing check finishes with no layout; the tests
        // expect fragmentHolder to be absent then.
        if (!new IntegrityChecker(this).checkIntegrity().equals("PASSED")) {
            finish();
            return;
        }

        setContentView(R.layout.main_ui);

        // Only on a fresh start. After recreation the fragment manager restores the shown screen
        // and its back stack itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentHolder, new DashboardFragment())
                    .commit();
        }

        // The grants the boot and update notifications send the user here for.
        if (new PermissionChecker(this).hasMissingPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            startActivity(new Intent(this, PermissionsHandler.class));
        }

        // The pro version signed alike is installed: ConflictSolver offers to remove this one.
        if (getPackageManager().checkSignatures(getPackageName(), "exa.pro.ubs.r")
                == PackageManager.SIGNATURE_MATCH) {
            // Started after any PermissionsHandler start, so both screens can be queued from one
            // launch.
            startActivity(new Intent(this, ConflictSolver.class));
        }
    }
}
