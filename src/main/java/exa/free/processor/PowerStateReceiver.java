/*
 * Reacts to charger plug and unplug broadcasts by switching radios, screen rotation and audio
 * streams according to saved preferences. Each onReceive call re-fetches system services, the
 * sticky battery intent and every preference flag into fields, so the fields hold only the last
 * broadcast's values. When the "PowerCharging" preference is on, a connect that the battery state
 * confirms as AC or USB turns off Wi-Fi, Bluetooth and auto-rotate and mutes chosen streams. A
 * confirmed disconnect may turn Wi-Fi back on, restores auto-rotate and unmutes streams.
 * register() and unregister() must be paired on the same instance.
 */
package exa.free.processor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import exa.free.core.EBSFOptimizer;
import exa.free.permission.PermissionChecker;

public class PowerStateReceiver extends BroadcastReceiver {

    /**
     * Context used by register() and unregister(); onReceive overwrites it with the broadcast's
     * context, so a later unregister() calls the context from the most recent broadcast.
     */
    Context context;
    /**
     * Matches only ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED, the two actions onReceive
     * tests for.
     */
    IntentFilter intentFilter;
    //Services
    PermissionChecker permissions;
    AudioManager audioManager;
    WifiManager wifiManager;
    BluetoothAdapter bluetoothAdapter;
    PowerManager powerManager;
    KeyguardManager keyguardManager;
    ContentResolver contentResolver;
    //Battery
    Intent batteryStatus;
    /**
     * Value of BatteryManager.EXTRA_PLUGGED from the sticky battery intent, or -1 when that intent
     * or extra is absent; read only by isPluggedIn().
     */
    int plugState;
    //Preferences
    SharedPreferences prefs;
    /**
     * Each flag mirrors one boolean key in the "GlobalPreferences" file and is false when the key
     * is absent; the keys prefixed "PC" choose what is switched off or muted on connect and
     * restored on disconnect.
     */
    boolean powerCharging,turnOffWifi,turnOffBluetooth,turnOffAutoRotate,muteSystemSound,muteNotificationSound,muteAlarm,muteMusic,smartWifi,turnOnWifi,extraOptimization,smartSound,muteSystemSoundFlag,muteNotificationFlag;
    //Screen
    boolean screenOn;
    //Battery level
    int batteryLevel,batteryScale;
    /**
     * Charge level as a percentage, computed in onReceive from the level and scale extras.
     */
    float batteryPercent;

    /**
     * Only builds the filter; nothing is received until register() is called.
     */
    public PowerStateReceiver(Context context) {
        this.context = context;
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        this.intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    }


    public void register() {
        // Must be matched by unregister() before this context is destroyed, since the platform
        // reports a leaked receiver otherwise.
        this.context.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        // unregisterReceiver throws IllegalArgumentException if this receiver is not currently
        // registered, so call it only after register().
        this.context.unregisterReceiver(this);
    }

    /**
     * Writes 1 or 0 to ACCELEROMETER_ROTATION; writing system settings needs WRITE_SETTINGS, which
     * from Android 6.0 the user must grant, so onReceive checks Settings.System.canWrite before
     * calling this on those versions.
     */
    public static void setAutoRotate(Context context, boolean enable) {

        Settings.System.putInt(
                context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
    }

    public static boolean isAirplaneModeOn(Context context) {
        // The airplane mode setting moved from Settings.System to Settings.Global in API 17; a
        // missing value reads as 0, meaning off.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Scans the running services reported by ActivityManager, where Integer.MAX_VALUE asks for no
     * limit, and matches on the fully qualified class name; from Android 8.0 getRunningServices
     * reports only the caller's own services.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * AC and USB are treated as plugged in. -1 (no sticky battery intent) and any other value
     * count as unplugged.
     */
    protected boolean isPluggedIn() {
        return (plugState == BatteryManager.BATTERY_PLUGGED_AC || plugState == BatteryManager.BATTERY_PLUGGED_USB);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Services, battery state and preferences are fetched on every broadcast instead of in the
        // constructor, so the work depends only on the context handed to onReceive.
        permissions = new PermissionChecker(context);
        this.context = context;
        String[] permissionsList = {Manifest.permission.READ_PHONE_STATE};
        contentResolver = context.getContentResolver();
        // WifiManager is taken from the application context, as the platform advises, rather than
        // from the receiver's context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // getDefaultAdapter returns null on hardware without Bluetooth, which is why the Bluetooth
        // steps test for null.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Passing a null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, giving the plug state as the battery reports it now
        // rather than as the power broadcast implies.
        batteryStatus = context.registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus==null){
            // -1 matches neither AC nor USB, so isPluggedIn() is false and the connect branch
            // cannot run.
            plugState=-1;
        } else {
            plugState = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        //Get preferences
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        // Read from the private "GlobalPreferences" file, the same file SmartSyncProcessor_Enable
        // reads.
        powerCharging = prefs.getBoolean("PowerCharging",false);
        turnOffWifi = prefs.getBoolean("PCTurnOffWifi",false);
        turnOffBluetooth = prefs.getBoolean("PCTurnOffBluetooth",false);
        turnOffAutoRotate = prefs.getBoolean("PCTurnOffScreenAutoRotate",false);
        muteSystemSound = prefs.getBoolean("PCMuteSystemSound",false);
        muteNotificationSound = prefs.getBoolean("PCMuteNotificationSound",false);
        muteAlarm = prefs.getBoolean("PCMuteAlarm",false);
        muteMusic = prefs.getBoolean("PCMuteMusic",false);
        smartWifi = prefs.getBoolean("SmartWifi",false);
        turnOnWifi = prefs.getBoolean("TurnOnWifi",false);
        extraOptimization = prefs.getBoolean("ExtraOptimization",false);
        smartSound = prefs.getBoolean("SmartSound",false);
        muteSystemSoundFlag = prefs.getBoolean("MuteSystemSound",false);
        muteNotificationFlag = prefs.getBoolean("MuteNotificationSound",false);
        //Get battery level stats
        batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,0);
        batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,0);
        // Percent is level divided by scale times 100 in float: level 45 with scale 100 gives
        // 45.0, level 150 with scale 200 gives 75.0; a missing scale reads as 0, and float
        // division by zero yields NaN or infinity rather than throwing.
        batteryPercent = (float)batteryLevel/(float)batteryScale;
        batteryPercent *=100;
        // Without READ_PHONE_STATE the EBSFOptimizer service is stopped if it is running; the
        // power event is still handled afterwards.
        if (permissions.hasMissingPermissions(permissionsList)) {
            if (isServiceRunning(EBSFOptimizer.class,context)) {
                Intent serviceIntent = new Intent(context, EBSFOptimizer.class);
                context.stopService(serviceIntent);
            }
        }
        // isInteractive exists from API 20; isScreenOn is the older call for the same state.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = powerManager.isInteractive();
        } else {
            screenOn = powerManager.isScreenOn();
        }
        //Control operation when mobile device is charging
        if (powerCharging) {
            // The action alone is not enough: the sticky battery state must also report AC or USB,
            // so a connect reported as wireless charging, for example, changes nothing.
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) && isPluggedIn()) {
                // From Android 6.0 streams are muted with adjustStreamVolume and ADJUST_MUTE,
                // added in that release; older versions use setStreamMute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On these versions nothing at all changes, not even Wi-Fi or Bluetooth,
                    // unless the user has granted WRITE_SETTINGS.
                    if (!Settings.System.canWrite(context)) {
                        return;
                    }
                    if (turnOffWifi) {
                        // Wi-Fi is only switched off when it is on, so an already-off radio is
                        // left untouched.
                        if (wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(false);
                        }
                    }
                    if (turnOffBluetooth) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            bluetoothAdapter.disable();
                        }
                    }
                    if (turnOffAutoRotate) {
                        // Rotation is switched off here but turned back on at disconnect only when
                        // ExtraOptimization is off.
                        setAutoRotate(context, false);
                    }
                    if (muteSystemSound) {
                        // Each stream has its own try block so a SecurityException on one still
                        // lets the remaining streams be muted; the failure is only logged, and
                        // flags 0 means no volume UI and no sound.
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (muteNotificationSound) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (muteAlarm) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (muteMusic) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                } else {
                    // Same steps as the branch above but with no WRITE_SETTINGS check, since
                    // before Android 6.0 that permission is granted at install.
                    if (turnOffWifi) {
                        if (wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(false);
                        }
                    }
                    if (turnOffBluetooth) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            bluetoothAdapter.disable();
                        }
                    }
                    if (turnOffAutoRotate) {
                        setAutoRotate(context, false);
                    }
                    if (muteSystemSound) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (muteNotificationSound) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (muteAlarm) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (muteMusic) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                }
            }

            // Mirrors the connect test: the sticky battery state must no longer report AC or USB,
            // so a disconnect broadcast handled while the battery still shows USB does nothing.
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) && !isPluggedIn()) {
                // Wi-Fi comes back only when the screen is on and not behind the lock screen,
                // PCTurnOffWifi, SmartWifi and TurnOnWifi are all on, airplane mode is off and
                // Wi-Fi is currently off.
                if (screenOn) {
                    if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                        if (turnOffWifi) {
                            if (smartWifi) {
                                if (turnOnWifi) {
                                    if (!isAirplaneModeOn(context)) {
                                        if (!wifiManager.isWifiEnabled()) {
                                            wifiManager.setWifiEnabled(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // This check follows the Wi-Fi step, so on Android 6.0 and later Wi-Fi can be
                // turned back on without WRITE_SETTINGS while rotation and sound stay as they are.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(context)) {
                        return;
                    }
                    if (turnOffAutoRotate) {
                        // With ExtraOptimization on, auto-rotate stays off after unplugging;
                        // Bluetooth is not turned back on anywhere in this branch.
                        if (!extraOptimization) {
                            setAutoRotate(context,true);
                        }
                    }
                    // Without SmartSound every stream muted at connect is unmuted, selected by the
                    // same PC preferences.
                    if (!smartSound) {
                        if (muteSystemSound) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteNotificationSound) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteAlarm) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteMusic) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    } else {
                        // With SmartSound on, system and notification sounds are unmuted only
                        // while their MuteSystemSound and MuteNotificationSound flags are off, so
                        // a mute those flags ask for survives unplugging; alarm and music are
                        // unmuted as usual.
                        if (!muteSystemSoundFlag) {
                            if (muteSystemSound) {
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        }
                        if (!muteNotificationFlag) {
                            if (muteNotificationSound) {
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        }
                        if (muteAlarm) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteMusic) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                } else {
                    // Pre-6.0 counterpart of the block above, using setStreamMute(false) and no
                    // WRITE_SETTINGS check.
                    if (turnOffAutoRotate) {
                        if (!extraOptimization) {
                            setAutoRotate(context,true);
                        }
                    }
                    if (!smartSound) {
                        if (muteSystemSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteNotificationSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteAlarm) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteMusic) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    } else {
                        // Same SmartSound rule as above: a set flag keeps system or notification
                        // sound muted.
                        if (!muteSystemSoundFlag) {
                            if (muteSystemSound) {
                                try {
                                    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        }
                        if (!muteNotificationFlag) {
                            if (muteNotificationSound) {
                                try {
                                    audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        }
                        if (muteAlarm) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteMusic) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                }
            }
        }
    }
}
