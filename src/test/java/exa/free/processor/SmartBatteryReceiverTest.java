package exa.free.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;

import exa.free.AppTest;

/** The screen, unlock and battery rules of SmartBatteryReceiver, run by the optimizer service. */
public class SmartBatteryReceiverTest extends AppTest {

    private AudioManager audio;
    private WifiManager wifi;

    @Before
    public void startService() {
        // Grants and battery level are set before the service starts, so it sees them from the
        // start.
        grantAll();
        battery(60, 0);
        startOptimizer();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private void set(String... keys) {
        // Each key is set to true and applied on its own.
        for (String key : keys) global().edit().putBoolean(key, true).apply();
    }

    private int brightness() {
        // -1 when never written, so a rule that writes nothing fails.
        return Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1);
    }

    @Test
    public void screenOffMutesTheChosenStreamsAndTurnsWifiOff() {
        set("SmartSound", "MuteNotificationSound", "SmartWifi", "TurnOffWifi");
        wifi.setWifiEnabled(true);
        screen(false);

        assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        // Only the notification stream was chosen, so the system stream stays as it was.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void unlockSetsTheBrightnessForTheBatteryLevelAndTurnsWifiOn() {
        set("SmartBrightness", "DayMode", "SmartWifi", "TurnOnWifi");
        wifi.setWifiEnabled(false);
        screen(true);

        // Day mode at 60 percent gives 90.
        assertEquals(90, brightness());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void autoModeFollowsTheHourAndTheBatteryBand() {
        set("SmartBrightness", "AutoMode");
        screen(true);
        battery(15, 0);

        // Day is 8 to 19 inclusive. At 15 percent that gives 50 by day and 35 at night; at 75
        // percent, 110 and 80.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(hour >= 8 && hour <= 19 ? 50 : 35, brightness());
        battery(75, 0);
        assertEquals(hour >= 8 && hour <= 19 ? 110 : 80, brightness());
    }

    @Test
    public void nightModeAtLowBattery() {
        set("SmartBrightness", "NightMode");
        screen(true);
        battery(5, 0);

        assertEquals(20, brightness());
    }

    @Test
    public void extraOptimizationSilencesAtTenPercentAndRestoresAtEleven() {
        set("ExtraOptimization", "SilentMode", "NormalMode");
        screen(true);
        battery(10, 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Rising to 12 keeps silent; only 11 restores normal.
        battery(12, 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        battery(11, 0);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void extraOptimizationTurnsBluetoothAndRotationOffAtScreenOffAndBluetoothOnAtUnlock() {
        set("ExtraOptimization", "TurnOffBluetooth", "TurnOnBluetooth", "TurnOffScreenAutoRotate");
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        // Rotation starts on, so screen off has something to turn off.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

        screen(false);
        assertFalse(bluetooth.isEnabled());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));

        screen(true);
        assertTrue(bluetooth.isEnabled());
    }
}
