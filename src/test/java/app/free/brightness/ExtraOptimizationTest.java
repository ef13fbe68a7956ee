package app.free.brightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.provider.Settings;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.List;

import exa.free.AppTest;
import exa.free.worker.TurnOffAirplaneMode;
import exa.free.worker.TurnOffNFC;
import exa.free.worker.TurnOnAirplaneMode;
import exa.free.worker.TurnOnNFC;

/** Extra Optimization: its screen, and the battery-level and screen rules of PowerStateReceiver2. */
public class ExtraOptimizationTest extends AppTest {

    /**
     * The path open() clicks: dashboard cardView6 opens Others, then its cardView1 opens Extra
     * Optimization.
     */
    private static final int[] EXTRA_OPTIMIZATION = {R.id.cardView6, R.id.cardView1};

    @Before
    public void deviceWithNfc() {
        // Both the package feature and the adapter hardware are set, so the NFC rules see a device
        // with NFC.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    private NfcAdapter nfc() {
        return ((NfcManager) app.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
    }

    @Test
    public void turningOnWithTheNfcOffOptionTurnsNfcOff() {
        // NFC starts enabled, so turning it off has an effect to command.
        Shadows.shadowOf(nfc()).setEnabled(true);
        global().edit().putBoolean("TurnOffNFC", true).apply();
        ((Switch) open(EXTRA_OPTIMIZATION).findViewById(R.id.switch001)).setChecked(true);

        // Exactly one su command, so the switch runs nothing else for this option.
        assertEquals(List.of("service call nfc 5"), suCommands());
        assertTrue(global().getBoolean("ExtraOptimization", false));
    }

    @Test
    public void turningOnWithNoOptionChosenStoresThePreset() {
        // Level 50 and unplugged, a state in which these tests start no battery rule.
        battery(50, 0);
        MainUI activity = open(EXTRA_OPTIMIZATION);
        ((Switch) activity.findViewById(R.id.switch001)).setChecked(true);

        for (String key : new String[]{"ExtraOptimization", "TurnOnAirplaneMode", "TurnOffAirplaneMode",
                "TurnOffNFC", "SilentMode", "NormalMode", "TurnOffScreenAutoRotate", "TurnOffBluetooth"}) {
            assertTrue(key, global().getBoolean(key, false));
        }
        // switch006 shows TurnOffScreenAutoRotate, which the preset turned on.
        assertTrue(((Switch) activity.findViewById(R.id.switch006)).isChecked());
    }

    @Test
    public void uncheckingAutoRotateOffClearsItsKey() {
        global().edit().putBoolean("TurnOffScreenAutoRotate", true).apply();
        Switch autoRotate = open(EXTRA_OPTIMIZATION).findViewById(R.id.switch006);
        assertTrue(autoRotate.isChecked());

        autoRotate.setChecked(false);
        assertFalse(global().getBoolean("TurnOffScreenAutoRotate", true));
        // Clearing the option turns auto rotate back on: ACCELEROMETER_ROTATION reads 1.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
    }

    @Test
    public void airplaneModeFollowsTheBatteryLevel() {
        // With the grants the optimizer runs PowerStateReceiver2, which starts the worker
        // services.
        startOptimizerWithGrants();
        global().edit().putBoolean("ExtraOptimization", true).putBoolean("TurnOnAirplaneMode", true)
                .putBoolean("TurnOffAirplaneMode", true).apply();

        // At 10% the on rule starts TurnOnAirplaneMode, at 11% the off rule starts
        // TurnOffAirplaneMode, and at 30% neither starts.
        battery(10, 0);
        assertTrue(startedServices().contains(TurnOnAirplaneMode.class.getName()));
        Robolectric.buildIntentService(TurnOnAirplaneMode.class).create().handleIntent();
        assertEquals(Arrays.asList("settings put global airplane_mode_on 1",
                "am broadcast -a android.intent.action.AIRPLANE_MODE"), suCommands());

        // Cleared so the next assertion sees only the commands of the following service.
        SU_LOG.delete();
        // Sets the state the earlier su commands would have left: airplane mode on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        battery(11, 0);
        assertTrue(startedServices().contains(TurnOffAirplaneMode.class.getName()));
        Robolectric.buildIntentService(TurnOffAirplaneMode.class).create().handleIntent();
        assertEquals(Arrays.asList("settings put global airplane_mode_on 0",
                "am broadcast -a android.intent.action.AIRPLANE_MODE"), suCommands());

        battery(30, 0);
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void nfcTurnsOffAtScreenOffAndOnAtUnlock() {
        startOptimizerWithGrants();
        global().edit().putBoolean("ExtraOptimization", true).putBoolean("TurnOffNFC", true)
                .putBoolean("TurnOnNFC", true).apply();

        Shadows.shadowOf(nfc()).setEnabled(true);
        // Screen off starts TurnOffNFC; screen on with NFC off starts TurnOnNFC.
        screen(false);
        assertTrue(startedServices().contains(TurnOffNFC.class.getName()));
        Robolectric.buildIntentService(TurnOffNFC.class).create().handleIntent();
        assertEquals(List.of("service call nfc 5"), suCommands());

        SU_LOG.delete();
        Shadows.shadowOf(nfc()).setEnabled(false);
        screen(true);
        assertTrue(startedServices().contains(TurnOnNFC.class.getName()));
        Robolectric.buildIntentService(TurnOnNFC.class).create().handleIntent();
        assertEquals(List.of("service call nfc 6"), suCommands());
    }
}
