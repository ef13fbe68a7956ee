package exa.free.hibernator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.free.brightness.MainUI;
import app.free.brightness.R;
import app.free.brightness.SmartSettingsFragment;
import exa.free.AppTest;
import exa.free.worker.TurnOffGPS;
import exa.free.worker.TurnOffMobileData;
import exa.free.worker.TurnOnGPS;
import exa.free.worker.TurnOnMobileData;

/** Smart GPS and Smart Cellular: their screens, and the workers the screen events start. */
public class SmartRadioTest extends AppTest {

    /**
     * Cards clicked in order to reach Smart GPS.
     */
    private static final int[] SMART_GPS = {R.id.cardView4, R.id.cardView3};
    /**
     * Cards clicked in order to reach Smart Cellular.
     */
    private static final int[] SMART_CELLULAR = {R.id.cardView4, R.id.cardView4};

    /**
     * The su log is compared as an ordered list: wifi and network are removed before gps changes.
     */
    private static final List<String> GPS_OFF = Arrays.asList(
            "settings put secure location_providers_allowed -wifi",
            "settings put secure location_providers_allowed -network",
            "settings put secure location_providers_allowed -gps");
    private static final List<String> GPS_ON = Arrays.asList(
            "settings put secure location_providers_allowed -wifi",
            "settings put secure location_providers_allowed -network",
            "settings put secure location_providers_allowed +gps");

    /**
     * The workers and the screen read the GPS state from here, so set it before each step.
     */
    private void gps(boolean on) {
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The worker a screen event started, run as Android runs an IntentService. */
    private void runStarted(Class<? extends android.app.IntentService> worker) {
        // Checks that the screen event really started the worker, then runs its intent on the test
        // thread.
        assertTrue(startedServices().contains(worker.getName()));
        Robolectric.buildIntentService(worker).create().handleIntent();
    }

    @Test
    public void smartGpsScreenStoresItsRulesAndTurnsGpsOnWhenAsked() {
        // GPS starts off, so turning it on has something to do.
        gps(false);
        MainUI activity = open(SMART_GPS);
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        // Turning Smart GPS on also checks the turn-off rule by default.
        assertTrue(((Switch) activity.findViewById(R.id.switch3)).isChecked());
        assertTrue(global().getBoolean("SmartGPS", false));
        assertTrue(global().getBoolean("TurnOffGPS", false));

        ((Switch) activity.findViewById(R.id.switch2)).setChecked(true);
        assertTrue(global().getBoolean("TurnOnGPS", false));
        // GPS was off, so checking turn-on writes the commands at once.
        assertEquals(GPS_ON, suCommands());
    }

    @Test
    public void underAutoPilotDecliningTurnOnLeavesGpsAsItIs() {
        gps(true);
        global().edit().putBoolean("AUTO_PILOT", true).putBoolean("SmartGPS", true)
                .putBoolean("TurnOffGPS", true).apply();
        MainUI activity = open(SMART_GPS);
        // Drops the commands from opening, leaving only those from the switch.
        SU_LOG.delete();
        ((Switch) activity.findViewById(R.id.switch2)).setChecked(true);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Declining unchecks the switch again and runs no command.
        assertFalse(((Switch) activity.findViewById(R.id.switch2)).isChecked());
        assertTrue(suCommands().isEmpty());
    }

    @Test
    public void smartGpsTurnsGpsOffAtScreenOffAndOnAtUnlock() {
        startOptimizerWithGrants();
        global().edit().putBoolean("SmartGPS", true).putBoolean("TurnOffGPS", true)
                .putBoolean("TurnOnGPS", true).apply();

        // GPS on before screen off, so the off worker has work to do.
        gps(true);
        screen(false);
        runStarted(TurnOffGPS.class);
        assertEquals(GPS_OFF, suCommands());

        SU_LOG.delete();
        // GPS off before unlock, so the on worker has work to do.
        gps(false);
        screen(true);
        runStarted(TurnOnGPS.class);
        assertEquals(GPS_ON, suCommands());
    }

    @Test
    public void smartCellularScreenStoresItsRules() {
        MainUI activity = open(SMART_CELLULAR);
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);

        assertTrue(global().getBoolean("SmartCellular", false));
        assertTrue(global().getBoolean("TurnOnMobileData", false));
        assertTrue(global().getBoolean("TurnOffMobileData", false));
    }

    @Test
    public void smartCellularTurnsDataOffAtScreenOffAndOnAtUnlock() {
        startOptimizerWithGrants();
        global().edit().putBoolean("SmartCellular", true).putBoolean("TurnOffMobileData", true)
                .putBoolean("TurnOnMobileData", true).apply();

        screen(false);
        runStarted(TurnOffMobileData.class);
        assertEquals(Collections.singletonList("svc data disable"), suCommands());

        SU_LOG.delete();
        // Data reads as off, so the enable worker acts.
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
        screen(true);
        runStarted(TurnOnMobileData.class);
        assertEquals(Collections.singletonList("svc data enable"), suCommands());
    }

    @Test
    public void withoutRootBothScreensSendBackToSmartSettings() throws Exception {
        denyRoot();
        for (int[] screen : new int[][]{SMART_GPS, SMART_CELLULAR}) {
            MainUI activity = open(screen);
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.root_access_denied), ShadowToast.getTextOfLatestToast());
            assertTrue(shown(activity) instanceof SmartSettingsFragment);
            // Leaving between screens makes each open start afresh.
            leaveApp();
        }
    }

    @Test
    public void leavingBeforeTheRootCheckEndsKeepsTheAppRunning() throws Exception {
        denyRoot();
        for (int[] screen : new int[][]{SMART_GPS, SMART_CELLULAR}) {
            // Open only the first card and click the second by hand. Back then comes before the
            // looper runs the root check.
            MainUI activity = open(screen[0]);
            activity.findViewById(screen[1]).performClick();
            activity.getFragmentManager().executePendingTransactions();
            back(activity);
            // The late root outcome must leave Smart Settings shown.
            assertTrue(shown(activity) instanceof SmartSettingsFragment);
            leaveApp();
        }
    }
}
