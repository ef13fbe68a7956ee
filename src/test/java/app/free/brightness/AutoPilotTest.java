package app.free.brightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.CheckBox;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import exa.free.AppTest;

/**
 * Auto pilot is switch1 on the dashboard. Each test starts MainUI and reads GlobalPreferences
 * through global().
 */
public class AutoPilotTest extends AppTest {

    /** Turns the auto pilot switch on and answers the introduction dialog. */
    private void turnOn(MainUI activity, boolean yes, boolean dontShowAgain) {
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        // The switch is expected to open the introduction dialog at once, so the latest dialog is
        // that one.
        AlertDialog intro = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) intro.findViewById(R.id.checkBox)).setChecked(dontShowAgain);
        intro.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the button posts to the main looper before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void autoPilotWithRootWhileChargingAppliesThePreset() {
        // GPS enabled, so the preset has a provider to remove and the "-gps" command appears.
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Plugged into AC, so the charging parts of the preset apply.
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        turnOn(startMainUI(), true, false);

        assertTrue(suCommands().contains("settings put secure location_providers_allowed -gps"));
        assertTrue(suCommands().contains("svc data disable"));
        assertTrue(global().getBoolean("AUTO_PILOT", false));
        assertTrue(global().getBoolean("PowerCharging", false));
        assertTrue(global().getBoolean("PCTurnOffGPS", false));
        assertTrue(global().getBoolean("SmartSync", false));
        assertEquals(2, global().getInt("SmartSyncTimer1", 0));
        assertEquals(1, global().getInt("SmartSyncTimer2", 0));
        assertTrue(global().getBoolean("SmartGPS", false));
        assertTrue(global().getBoolean("ExtraOptimization", false));
        // Leaving "don't show again" unticked keeps the introduction on; the next test ticks it
        // and expects false.
        assertTrue(global().getBoolean("AUTO_PILOT_INTRODUCTION", true));
    }

    @Test
    public void autoPilotWithoutRootStoresThePresetAndRunsNoRootCommand() throws Exception {
        // Without root no su command may run, yet the preset is still stored.
        denyRoot();
        battery(50, 0);
        turnOn(startMainUI(), true, true);

        assertTrue(suCommands().isEmpty());
        assertTrue(global().getBoolean("AUTO_PILOT", false));
        assertTrue(global().getBoolean("PowerCharging", false));
        assertTrue(global().getBoolean("SmartSound", false));
        assertFalse(global().getBoolean("AUTO_PILOT_INTRODUCTION", true));
    }

    @Test
    public void autoPilotWithRootOnBatteryClearsTheNfcRuleOnADeviceWithoutNfc() {
        // This class adds no NFC feature, so a stored NFC rule is expected to be cleared.
        global().edit().putBoolean("TurnOnNFC", true).apply();
        battery(50, 0);
        turnOn(startMainUI(), true, false);

        assertFalse(global().getBoolean("TurnOnNFC", true));
        assertTrue(global().getBoolean("AUTO_PILOT", false));
        assertTrue(suCommands().contains("svc data disable"));
    }

    @Test
    public void declinedIntroductionTurnsTheSwitchBackOff() {
        MainUI activity = startMainUI();
        turnOn(activity, false, false);

        assertFalse(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertFalse(global().getBoolean("AUTO_PILOT", true));
        // Declining stores no part of the preset, not even a false value.
        assertFalse(global().contains("PowerCharging"));
    }

    @Test
    public void autoPilotLeftOnReappliesTheRootPartsAtStart() {
        // Stored before start, which stands for the switch having been left on.
        global().edit().putBoolean("AUTO_PILOT", true).apply();
        MainUI activity = startMainUI();

        assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertTrue(suCommands().contains("settings put global airplane_mode_on 1"));
        assertTrue(global().getBoolean("TurnOnAirplaneMode", false));
    }
}
