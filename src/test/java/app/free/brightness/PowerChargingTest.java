package app.free.brightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import exa.free.AppTest;
import exa.free.worker.LightningChargeActivate;
import exa.free.worker.LightningChargeDeactivate;
import exa.free.worker.TurnOffGPS;
import exa.free.worker.TurnOffMobileData;
import exa.free.worker.TurnOnMobileData;

/** Power Charging and Lightning Charge: their screens and the plug and unplug rules. */
public class PowerChargingTest extends AppTest {

    /**
     * Click path from the main screen to the Power Charging screen; open() clicks each id in order
     * and drains the looper between clicks.
     */
    private static final int[] POWER_CHARGING = {R.id.cardView5, R.id.cardView1};

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private int rotation() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
    }

    /**
     * The sticky battery state changes before the broadcast, so a receiver that reads it on
     * POWER_CONNECTED sees the matching plug: AC when connected, 0 when not.
     */
    private void power(boolean connected) {
        battery(50, connected ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        app.sendBroadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rootPageSwitchesActAtOnceWhilePluggedIn() {
        // Plugged in before the screen opens, so a switch applies its rule at once instead of
        // waiting for the next plug-in.
        battery(50, BatteryManager.BATTERY_PLUGGED_USB);
        wifi().setWifiEnabled(true);
        MainUI activity = open(POWER_CHARGING);
        // Child 1 is the page shown while root is granted; child 0 is shown after root is denied.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());

        ((Switch) activity.findViewById(R.id.switch002)).setChecked(true);
        // The Wi-Fi rule alone changes nothing while the main switch is still off.
        assertTrue(wifi().isWifiEnabled());
        ((Switch) activity.findViewById(R.id.switch001)).setChecked(true);
        // Work posted by the main switch must run before the asserts.
        ShadowLooper.idleMainLooper();

        assertFalse(wifi().isWifiEnabled());
        assertTrue(global().getBoolean("PowerCharging", false));
        assertTrue(global().getBoolean("PCTurnOffWifi", false));
    }

    @Test
    public void plugInAppliesTheRulesAndUnplugRestoresThem() {
        // Starts unplugged, so the power(true) below is a real change of state for the service's
        // receivers.
        startOptimizerWithGrants();
        for (String key : new String[]{"PowerCharging", "PCTurnOffWifi", "PCTurnOffBluetooth",
                "PCTurnOffScreenAutoRotate", "PCMuteMusic", "PCTurnOffGPS", "PCTurnOffMobileData"}) {
            global().edit().putBoolean(key, true).apply();
        }
        wifi().setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

        power(true);
        assertFalse(wifi().isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(0, rotation());
        assertTrue(audio().isStreamMute(AudioManager.STREAM_MUSIC));
        // startedServices drains the queue, so both names are checked on this one list.
        List<String> started = startedServices();
        assertTrue(started.contains(TurnOffGPS.class.getName()));
        assertTrue(started.contains(TurnOffMobileData.class.getName()));
        // Runs the worker to check the exact command it sends through su.
        Robolectric.buildIntentService(TurnOffMobileData.class).create().handleIntent();
        assertEquals(Collections.singletonList("svc data disable"), suCommands());

        screen(true);
        power(false);
        // Unplugging brings back what plug-in changed: rotation 1 again, music unmuted, mobile
        // data turned back on.
        assertEquals(1, rotation());
        assertFalse(audio().isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(startedServices().contains(TurnOnMobileData.class.getName()));
    }

    @Test
    public void lightningChargeSetsPowersaveWhilePluggedAndBringsBackTheSavedMode() {
        grantAll();
        // Unplugged while the switch turns on, so only the choice is stored and the governor waits
        // for the plug-in.
        battery(50, 0);
        // The saved mode that unplug must bring back; PerformanceMode comes back as "performance".
        global().edit().putBoolean("PerformanceMode", true).apply();
        MainUI activity = startMainUI();
        click(activity, R.id.cardView5);
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        assertTrue(global().getBoolean("LightningCharge", false));

        startOptimizer();
        power(true);
        assertTrue(startedServices().contains(LightningChargeActivate.class.getName()));
        handle(LightningChargeActivate.class);
        assertEquals("powersave", governor());

        power(false);
        assertTrue(startedServices().contains(LightningChargeDeactivate.class.getName()));
        handle(LightningChargeDeactivate.class);
        assertEquals("performance", governor());
    }

    @Test
    public void lightningChargeWritesNothingWhenTheKernelLacksTheGovernorKind() {
        // The available list has no powersave, so activation must leave "interactive" in place.
        cpufreq("scaling_available_governors", "schedutil interactive performance");
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        handle(LightningChargeActivate.class);
        assertEquals("interactive", governor());

        // Three unplugs, each with a saved mode whose governor the available list lacks; the
        // governor set by hand must survive all of them.
        battery(50, 0);
        governor("schedutil");
        global().edit().putBoolean("PowerSaveMode", true).apply();
        handle(LightningChargeDeactivate.class);
        cpufreq("scaling_available_governors", "schedutil ondemand");
        global().edit().putBoolean("PowerSaveMode", false).putBoolean("PerformanceMode", true).apply();
        handle(LightningChargeDeactivate.class);
        cpufreq("scaling_available_governors", "schedutil performance");
        global().edit().putBoolean("PerformanceMode", false).putBoolean("BalanceMode", true).apply();
        handle(LightningChargeDeactivate.class);
        assertEquals("schedutil", governor());
    }

    @Test
    public void rootPageStaysAfterRootComesBack() throws Exception {
        MainUI activity = open(POWER_CHARGING);
        ViewFlipper pages = activity.findViewById(R.id.viewFlipper);
        assertEquals(1, pages.getDisplayedChild());

        // While the deny file exists su refuses, and the next resume falls back to page 0.
        denyRoot();
        pauseAndResume();
        assertEquals(0, pages.getDisplayedChild());

        // With root back, the page returns to 1 and stays there on a further resume.
        SU_DENY.delete();
        pauseAndResume();
        assertEquals(1, pages.getDisplayedChild());
        pauseAndResume();
        assertEquals(1, pages.getDisplayedChild());
    }
}
