package exa.free.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.free.brightness.R;
import exa.free.AppTest;
import exa.free.core.EBSFOptimizer;

public class PermissionsHandlerTest extends AppTest {

    /**
     * The order must match the request, since the array is compared element by element.
     */
    private static final String[] RUNTIME = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private PermissionsHandler handler;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume.
        handler = Robolectric.buildActivity(PermissionsHandler.class).setup().get();
    }

    private void writeSettings(int mode) {
        Shadows.shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Each click moves on to the first missing grant. Returns the activity it started, or null.
     */
    private Intent click() {
        handler.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(handler).getNextStartedActivity();
    }

    /** Clicks through write settings and policy access up to the runtime request. */
    private ShadowActivity.PermissionsRequest walkToRequest() {
        // Denied first, so the first click asks for write settings.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Intent writeSettings = click();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        // The intent carries the application id, not the package of R.
        assertEquals("package:exa.free.ubs", writeSettings.getDataString());

        // Granted now, so the next click moves on to policy access.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, click().getAction());

        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        // With both granted, a dialog comes before the runtime request.
        click();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(handler).getLastRequestedPermission();
    }

    @Test
    public void grantsInOrderThenStartsTheOptimizerAndCloses() {
        ShadowActivity.PermissionsRequest request = walkToRequest();
        // The same code must be passed to onRequestPermissionsResult below.
        assertEquals(123, request.requestCode);
        assertArrayEquals(RUNTIME, request.requestedPermissions);

        // Granting in the shadow app as well keeps the system state in line with the result.
        Shadows.shadowOf(app).grantPermissions(RUNTIME);
        handler.onRequestPermissionsResult(123, RUNTIME,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertTrue(handler.isFinishing());
        assertTrue(startedServices().contains(EBSFOptimizer.class.getName()));
    }

    @Test
    public void permanentlyDeniedLeadsToTheAppSettingsPage() {
        walkToRequest();
        // Denied with no grant in place, the handler stays open and offers the settings page
        // instead.
        handler.onRequestPermissionsResult(123, RUNTIME,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertFalse(handler.isFinishing());
        assertFalse(startedServices().contains(EBSFOptimizer.class.getName()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = Shadows.shadowOf(handler).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:exa.free.ubs", settings.getDataString());
    }
}
