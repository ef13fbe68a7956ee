/*
 * Adjusts device settings when the battery changes, when the user unlocks and when the screen
 * turns off, driven by boolean switches stored in the "GlobalPreferences" shared preferences. A
 * caller builds the receiver with a context, calls register to start listening for the three
 * broadcasts, and calls unregister to stop. Each onReceive call re-reads every preference and
 * system service into fields, computes the battery percentage from the sticky battery broadcast,
 * and then branches on the action. Battery changes set screen brightness and the ringer mode;
 * unlocking turns Wi-Fi, brightness and Bluetooth on; screen-off turns Wi-Fi, sounds, auto-rotate
 * and Bluetooth off. The rule set appears twice: once for Marshmallow and later, behind the
 * write-settings grant, and once for older releases, where the mute calls differ.
 */
package exa.free.processor;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import exa.free.core.EBSFOptimizer;
import exa.free.permission.PermissionChecker;

import java.util.Calendar;
import java.util.Date;

/**
 * It has no no-argument constructor, so Android cannot create it from a manifest entry and it is
 * registered only from code through register. Apart from the constructor's context and filter, the
 * fields are scratch state that onReceive overwrites on every delivery, so no value carries over
 * from one broadcast to the next.
 */
public class SmartBatteryReceiver extends BroadcastReceiver {

    /**
     * Context given to the constructor, used only by register and unregister; onReceive works with
     * the context the system passes in instead.
     */
    Context context;

    SharedPreferences preferences;

    /**
     * Holds the three actions onReceive branches on; register hands it to the system.
     */
    IntentFilter intentFilter;

    /**
     * Whether the device was interactive when the current broadcast was handled, read fresh in
     * each onReceive call.
     */
    boolean screenOn;

    /**
     * True only when an active network exists, is connected and is of the Wi-Fi type; the Wi-Fi
     * protection rule on screen-off relies on it.
     */
    boolean wifiConnected;

    /**
     * Raw level extra from the battery broadcast, 0 if the extra is absent.
     */
    int batteryLevel;

    /**
     * Raw scale extra, the value the level counts up to, 0 if the extra is absent.
     */
    int batteryScale;

    /**
     * Level divided by scale times 100, for example 45 of 100 gives 45.0; every brightness band
     * and both ringer triggers compare against this value.
     */
    float batteryPercent;

    /**
     * Master switch for the Wi-Fi rules; turnOnWifi and turnOffWifi only act when it is set.
     */
    boolean smartWifi;

    boolean turnOnWifi;

    boolean turnOffWifi;

    /**
     * When set, screen-off leaves Wi-Fi on while it carries the active connection.
     */
    boolean wifiProtection;

    /**
     * Master switch for brightness; autoMode, dayMode and nightMode choose the table and are
     * tested in that order, so the first one set wins.
     */
    boolean smartBrightness;

    boolean autoMode;

    boolean dayMode;

    boolean nightMode;

    /**
     * Master switch for muting, gating muteSystemSound and muteNotificationSound on screen-off.
     */
    boolean smartSound;

    boolean muteSystemSound;

    boolean muteNotificationSound;

    boolean powerCharging;

    /**
     * Gate for the extra actions: ringer changes at fixed levels, Bluetooth on at unlock, and
     * auto-rotate and Bluetooth off at screen-off.
     */
    boolean extraOptimization;

    /**
     * Under extraOptimization, switches the ringer to silent when the percentage is exactly 10.
     */
    boolean silentMode;

    /**
     * Under extraOptimization, switches the ringer back to normal when the percentage is exactly
     * 11.
     */
    boolean normalMode;

    boolean turnOffBluetooth;

    boolean turnOnBluetooth;

    boolean turnOffScreenAutoRotate;

    /**
     * This and the service handles below are looked up again in every onReceive call, from the
     * context passed in there.
     */
    ConnectivityManager connectivityManager;

    NetworkInfo networkInfo;

    PowerManager powerManager;

    AudioManager audioManager;

    /**
     * Null on devices without Bluetooth; each use in onReceive checks for null before calling it.
     */
    BluetoothAdapter bluetoothAdapter;

    WifiManager wifiManager;

    ContentResolver contentResolver;

    PermissionChecker permissionChecker;

    /**
     * Only stores the context and builds the filter; nothing is registered until register is
     * called, so a new instance receives no broadcasts on its own.
     */
    public SmartBatteryReceiver(Context context)
    {
        this.context = context;
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        this.intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        this.intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    /**
     * Walks every service reported by ActivityManager.getRunningServices, with no cap on the
     * count, and matches on the fully qualified class name. Returns false when no entry matches,
     * including when the list is empty.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Reads the system-wide airplane-mode flag and treats a missing value as off, since the
     * default passed in is 0. Below API 17 the setting lived in Settings.System, so the older
     * table is queried there with the same key.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.System.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0 :
                Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Starts delivery of battery, unlock and screen-off broadcasts to onReceive on the stored
     * context. Battery-changed is a sticky broadcast, so the last one is delivered right after
     * registration and triggers a first pass at once.
     */
    public void register()
    {
        this.context.registerReceiver(this,intentFilter);
    }

    /**
     * Must follow a register on the same context; Android throws IllegalArgumentException for a
     * receiver that is not registered, so two calls in a row fail on the second.
     */
    public void unregister()
    {
        this.context.unregisterReceiver(this);
    }


    /**
     * Writes 1 or 0 to the accelerometer-rotation system setting; onReceive only calls it with
     * false, and on Marshmallow and later only after confirming the write-settings grant.
     */
    public static void setAutoRotate(Context context, boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    /**
     * Reports day for clock hours 8 through 19, so 08:00 up to 19:59 counts as day and 20:00 does
     * not. The hour is taken in the default time zone used by Calendar.getInstance.
     */
    protected boolean isDayHours()
    {
        boolean isDay = false;
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY is the 24-hour field, 0 to 23, so 7 p.m. reads as 19 and reaches the true
        // case.
        int currentTime = calendar.get(Calendar.HOUR_OF_DAY);
        switch (currentTime)
        {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                isDay = true;
                break;
        }
        return isDay;
    }

    /**
     * Complement of isDayHours: hours 20 through 23 and 0 through 7 count as night, so for any
     * single hour exactly one of the two returns true. Each reads the clock on its own, so in
     * autoMode the two checks in onReceive see two slightly different instants.
     */
    protected boolean isNightHours()
    {
        boolean isNight = false;
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int currentTime = calendar.get(Calendar.HOUR_OF_DAY);
        // The list wraps past midnight, 20 to 23 and then 0 to 7, so it cannot be a single range
        // comparison on the hour.
        switch (currentTime)
        {
            case 20:
            case 21:
            case 22:
            case 23:
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                isNight = true;
                break;
        }
        return isNight;
    }

    /**
     * Runs on the main thread for each registered broadcast and does all its work inline. It
     * refreshes the service handles, connection and screen state and every preference flag,
     * computes the battery percentage, may stop EBSFOptimizer, then picks the API branch and,
     * inside it, the block for the action. The three action tests are separate ifs, but an intent
     * carries one action, so one block runs per call.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
       // The one permission tied to EBSFOptimizer below: if the checker reports it missing while
       // that service runs, the service is stopped.
       String[] permissions = { Manifest.permission.READ_PHONE_STATE };
       permissionChecker = new PermissionChecker(context);
       contentResolver = context.getContentResolver();
       powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
       // The Wi-Fi manager comes from the application context, where Android expects it to be
       // obtained; the other services come from the receiver context.
       wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
       audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
       bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
       connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
       // getActiveNetworkInfo returns null when no network is active, which the next line checks
       // before reading it.
       networkInfo = connectivityManager.getActiveNetworkInfo();
       wifiConnected = networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
       // isInteractive exists from API 20 and replaces isScreenOn, so older releases use the older
       // call. The value is read once here and reused by every branch below.
       screenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
       // Every key below defaults to false, so with an empty or missing preference file each rule
       // is off and only the service check can act.
       preferences = context.getSharedPreferences("GlobalPreferences",Context.MODE_PRIVATE);
       smartWifi = preferences.getBoolean("SmartWifi",false);
       turnOnWifi = preferences.getBoolean("TurnOnWifi",false);
       turnOffWifi = preferences.getBoolean("TurnOffWifi",false);
       wifiProtection = preferences.getBoolean("WifiProtection",false);
       smartBrightness = preferences.getBoolean("SmartBrightness",false);
       autoMode = preferences.getBoolean("AutoMode",false);
       dayMode = preferences.getBoolean("DayMode",false);
       nightMode = preferences.getBoolean("NightMode",false);
       smartSound = preferences.getBoolean("SmartSound",false);
       muteSystemSound = preferences.getBoolean("MuteSystemSound",false);
       muteNotificationSound = preferences.getBoolean("MuteNotificationSound",false);
       powerCharging = preferences.getBoolean("PowerCharging",false);
       extraOptimization = preferences.getBoolean("ExtraOptimization",false);
       silentMode = preferences.getBoolean("SilentMode",false);
       normalMode = preferences.getBoolean("NormalMode",false);
       turnOffBluetooth = preferences.getBoolean("TurnOffBluetooth",false);
       turnOnBluetooth = preferences.getBoolean("TurnOnBluetooth",false);
       turnOffScreenAutoRotate = preferences.getBoolean("TurnOffScreenAutoRotate",false);
       // Unlock and screen-off intents carry no level, so it is read from the sticky battery
       // broadcast. If an extra is missing, it is read as 0.
       Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
       batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,0);
       batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,0);
       // The cast to float comes before the division so integer division does not truncate; 45 of
       // 100 gives 45.0 and 7 of 50 gives 14.0.
       batteryPercent =  (batteryLevel / (float) batteryScale) * 100;

       // Runs before the API and grant checks, so the service is stopped even when the method
       // returns early below. Both conditions must hold: a missing permission does nothing if the
       // service is not running.
       if (permissionChecker.hasMissingPermissions(permissions) && isServiceRunning(EBSFOptimizer.class,context))
           context.stopService(new Intent(context,EBSFOptimizer.class));

       // Both halves apply the same rules; this one returns early without the write-settings grant
       // and mutes with adjustStreamVolume, which exists from API 23.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
       {
           // brightness changes need the write-settings grant on Marshmallow and later
           if (!Settings.System.canWrite(context))
                return;

               // A battery-changed broadcast arrives whenever battery state changes, including
               // each level step, so brightness is rewritten on each one while the screen is on,
               // replacing any value set by hand since the last broadcast.
               if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
               {
                    // Brightness is only written while the screen is interactive; with the screen
                    // off this block is skipped and only the ringer rules below run.
                    if (screenOn)
                    {
                         if(smartBrightness)
                         {
                              // autoMode picks the table from the clock; otherwise dayMode, then
                              // nightMode, fixes one table. With none of the three set, brightness
                              // is left alone.
                              if (autoMode)
                              {
                                   if (isDayHours())
                                   {
                                        // Day table: 70 and above gives 110, 50 to 69 gives 90, 20
                                        // to 49 gives 70, 10 to 19 gives 50, and 9 or below gives
                                        // 30, on the 0 to 255 brightness scale. For example 85
                                        // percent at 14:00 gives 110, and 15 percent gives 50.
                                        if (batteryPercent >= 70)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 110);
                                        }
                                        else if (batteryPercent >= 50 && batteryPercent <=69)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 90);
                                        }
                                        else if (batteryPercent >= 20 && batteryPercent <=49)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 70);
                                        }
                                        else if (batteryPercent >= 10 && batteryPercent <=19)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                        }
                                        else if (batteryPercent <=9)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 30);
                                        }
                                   }
                                   else if (isNightHours())
                                   {
                                        // Night table, lower values for the same bands: 80, 65,
                                        // 50, 35 and 20. For example 55 percent at 23:00 gives 65.
                                        if (batteryPercent >= 70)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80);
                                        }
                                        else if (batteryPercent >= 50 && batteryPercent <=69)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 65);
                                        }
                                        else if (batteryPercent >= 20 && batteryPercent <=49)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                        }
                                        else if (batteryPercent >= 10 && batteryPercent <=19)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 35);
                                        }
                                        else if (batteryPercent <=9)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 20);
                                        }
                                   }
                              }
                              else if (dayMode)
                              {
                                   // Same table as the day hours of autoMode, applied whatever the
                                   // hour.
                                   if (batteryPercent >= 70)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 110);
                                   }
                                   else if (batteryPercent >= 50 && batteryPercent <=69)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                                   }
                                   else if (batteryPercent >= 20 && batteryPercent <=49)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 70);
                                   }
                                   else if (batteryPercent >= 10 && batteryPercent <=19)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                   }
                                   else if (batteryPercent <=9)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 30);
                                   }

                              }
                              else if (nightMode)
                              {
                                   // Same table as the night hours of autoMode, applied whatever
                                   // the hour; for example 5 percent at noon gives 20.
                                   if (batteryPercent >= 70)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80);
                                   }
                                   else if (batteryPercent >= 50 && batteryPercent <=69)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 65);

                                   }
                                   else if (batteryPercent >= 20 && batteryPercent <=49)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                   }
                                   else if (batteryPercent >= 10 && batteryPercent <=19)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 35);
                                   }
                                   else if (batteryPercent <=9)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 20);
                                   }
                              }
                         }
                    }

                    // Sits outside the screenOn check, so the ringer rules run with the screen on
                    // or off.
                    if (extraOptimization)
                    {
                         if (silentMode)
                         {
                              // Exact comparison against 10.0: with a scale of 100 the percentage
                              // is a whole number, so this holds on every battery broadcast sent
                              // while the level is 10, and not at 9 or 11.
                              if (batteryPercent == 10)
                              {
                                   // Skips the call when the ringer is already silent, so repeated
                                   // broadcasts at 10 percent do not call setRingerMode again.
                                   if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                   {
                                        // Switching to silent can throw SecurityException on
                                        // releases that require do-not-disturb access; it is
                                        // caught and logged so the normal-mode check below still
                                        // runs.
                                        try {
                                             audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                        } catch (SecurityException e) {
                                             Log.e("error","Device not allow us to change volume settings");
                                        }
                                   }
                              }
                         }

                         if (normalMode)
                         {
                              // One step above the silent trigger, so charging from 10 to 11
                              // percent restores the normal ringer; draining from 12 to 11 also
                              // lands here.
                              if (batteryPercent == 11)
                              {
                                   // Same guard as for silent: no call when the ringer is already
                                   // normal.
                                   if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                   {
                                       try {
                                           audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                       } catch (SecurityException e) {
                                           Log.e("error","Device not allow us to change volume settings");
                                       }
                                   }
                              }
                         }
                    }
               }
                
              // Sent when the user dismisses the keyguard; screenOn is still checked before
              // anything is turned on.
              if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
              {
                    if (screenOn)
                    {
                         if (smartWifi)
                         {
                              if (turnOnWifi)
                              {
                                   // Wi-Fi stays off while airplane mode is on, so unlocking does
                                   // not override that setting.
                                   if (!isAirplaneModeOn(context))
                                   {
                                        // setWifiEnabled is only called when Wi-Fi is off, so
                                        // repeated unlocks cause no redundant toggle.
                                        if (!wifiManager.isWifiEnabled())
                                             wifiManager.setWifiEnabled(true);
                                   }

                              }
                         }

                         // Reapplies the brightness tables on unlock, so the value matches the
                         // current level and hour without waiting for the next battery broadcast.
                         if(smartBrightness)
                         {
                              if (autoMode)
                              {
                                   if (isDayHours())
                                   {
                                        if (batteryPercent >= 70)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 110);
                                        }
                                        else if (batteryPercent >= 50 && batteryPercent <=69)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                                        }
                                        else if (batteryPercent >= 20 && batteryPercent <=49)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 70);
                                        }
                                        else if (batteryPercent >= 10 && batteryPercent <=19)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                        }
                                        else if (batteryPercent <=9)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 30);
                                        }

                                   }
                                   else if (isNightHours())
                                   {
                                        if (batteryPercent >= 70)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80);
                                        }
                                        else if (batteryPercent >= 50 && batteryPercent <=69)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 65);
                                        }
                                        else if (batteryPercent >= 20 && batteryPercent <=49)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                        }
                                        else if (batteryPercent >= 10 && batteryPercent <=19)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 35);
                                        }
                                        else if (batteryPercent <=9)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 20);
                                        }
                                   }
                              }
                              else if (dayMode)
                              {
                                   if (batteryPercent >= 70)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 110);
                                   }
                                   else if (batteryPercent >= 50 && batteryPercent <=69)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                                   }
                                   else if (batteryPercent >= 20 && batteryPercent <=49)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 70);
                                   }
                                   else if (batteryPercent >= 10 && batteryPercent <=19)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                   }
                                   else if (batteryPercent <=9)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 30);
                                   }

                              }
                              else if (nightMode)
                              {
                                   if (batteryPercent >= 70)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80);
                                   }
                                   else if (batteryPercent >= 50 && batteryPercent <=69)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 65);
                                   }
                                   else if (batteryPercent >= 20 && batteryPercent <=49)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                   }
                                   else if (batteryPercent >= 10 && batteryPercent <=19)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 35);
                                   }
                                   else if (batteryPercent <=9)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 20);
                                   }
                              }
                         }

                         // Bluetooth is turned on at unlock only when extraOptimization and
                         // turnOnBluetooth are both set and an adapter exists.
                         if (extraOptimization)
                         {
                              if (turnOnBluetooth)
                              {
                                   if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
                                   {
                                        bluetoothAdapter.enable();
                                   }
                              }
                         }
                    }
              }

              // This block only turns things off or mutes them; it never turns anything on.
              if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
              {
                    // Skipped while a call is active, and when the screen was already on again by
                    // the time the broadcast was handled.
                    if (audioManager.getMode() != AudioManager.MODE_IN_CALL && !screenOn)
                    {
                         if (smartWifi)
                         {
                              if (turnOffWifi)
                              {
                                   // With protection on, Wi-Fi stays enabled if it carries the
                                   // active connection and is disabled only when it is on but not
                                   // connected; without protection it is disabled whenever it is
                                   // on.
                                   if (wifiProtection)
                                   {
                                        if (!wifiConnected)
                                        {
                                             if (wifiManager.isWifiEnabled())
                                                  wifiManager.setWifiEnabled(false);
                                        }
                                   }
                                   else
                                   {
                                        if (wifiManager.isWifiEnabled())
                                             wifiManager.setWifiEnabled(false);
                                   }
                              }
                         }

                         if (smartSound)
                         {
                              if (muteSystemSound)
                              {
                                   try {
                                        // ADJUST_MUTE with flags 0 mutes the stream without
                                        // showing the volume panel; the call needs API 23, which
                                        // matches this branch.
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                                   } catch (SecurityException e) {
                                        Log.e("error","Device not allow us to change volume settings");
                                   }
                              }

                              // Independent of the system-sound switch, so either stream, both or
                              // neither can be muted.
                              if (muteNotificationSound)
                              {
                                   try {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                                   } catch (SecurityException e) {
                                        Log.e("error","Device not allow us to change volume settings");
                                   }
                              }
                         }

                         if (extraOptimization)
                         {
                              // Writes 0 to the rotation setting on each screen-off, whether or
                              // not rotation was on.
                              if (turnOffScreenAutoRotate)
                                   setAutoRotate(context,false);
                              if (turnOffBluetooth)
                              {
                                   // Disabling is only requested when an adapter exists and is on.
                                   if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                                        bluetoothAdapter.disable();
                              }
                         }
                    }
               }
       }
       else
       {
               // Pre-Marshmallow branch: there is no runtime grant for writing system settings to
               // check, so the same rules run without the early return.
               if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
               {
                    // Unlike the Marshmallow branch, brightness here does not depend on screenOn,
                    // so it is written on battery broadcasts even with the screen off.
                    if(smartBrightness)
                    {
                         if (autoMode)
                         {
                              if (isDayHours())
                              {
                                   if (batteryPercent >= 70)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 110);
                                   }
                                   else if (batteryPercent >= 50 && batteryPercent <=69)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                                   }
                                   else if (batteryPercent >= 20 && batteryPercent <=49)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 70);
                                   }
                                   else if (batteryPercent >= 10 && batteryPercent <=19)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                   }
                                   else if (batteryPercent <=9)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 30);
                                   }

                              }
                              else if (isNightHours())
                              {
                                   // Night table as above; for example 30 percent at 02:00 gives
                                   // 50.
                                   if (batteryPercent >= 70)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80);
                                   }
                                   else if (batteryPercent >= 50 && batteryPercent <=69)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 65);
                                   }
                                   else if (batteryPercent >= 20 && batteryPercent <=49)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                   }
                                   else if (batteryPercent >= 10 && batteryPercent <=19)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 35);
                                   }
                                   else if (batteryPercent <=9)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 20);
                                   }
                              }
                         }
                         else if (dayMode)
                         {
                              // Day table regardless of hour; for example 60 percent gives 90.
                              if (batteryPercent >= 70)
                              {
                                   Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 110);
                              }
                              else if (batteryPercent >= 50 && batteryPercent <=69)
                              {
                                   Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                              }
                              else if (batteryPercent >= 20 && batteryPercent <=49)
                              {
                                   Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 70);
                              }
                              else if (batteryPercent >= 10 && batteryPercent <=19)
                              {
                                   Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                              }
                              else if (batteryPercent <=9)
                              {
                                   Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 30);
                              }

                         }
                         else if (nightMode)
                         {
                              // Night table regardless of hour; for example 12 percent gives 35.
                              if (batteryPercent >= 70)
                              {
                                   Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80);
                              }
                              else if (batteryPercent >= 50 && batteryPercent <=69)
                              {
                                   Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 65);
                              }
                              else if (batteryPercent >= 20 && batteryPercent <=49)
                              {
                                   Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                              }
                              else if (batteryPercent >= 10 && batteryPercent <=19)
                              {
                                   Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 35);
                              }
                              else if (batteryPercent <=9)
                              {
                                   Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 20);
                              }
                         }
                    }

                    // Same ringer rules as the Marshmallow branch, triggered at exactly 10 and 11
                    // percent.
                    if (extraOptimization)
                    {
                         if (silentMode)
                         {
                              if (batteryPercent == 10)
                              {
                                   if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                   {
                                        // Caught and logged as above, so a refused change does not
                                        // stop the normal-mode check.
                                        try {
                                             audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                        } catch (SecurityException e) {
                                             Log.e("error","Device not allow us to change volume settings");
                                        }
                                   }
                              }
                         }

                         if (normalMode)
                         {
                              if (batteryPercent == 11)
                              {
                                   if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                   {
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                        } catch (SecurityException e) {
                                            Log.e("error","Device not allow us to change volume settings");
                                        }
                                   }
                              }
                         }
                    }
               }

               // Same actions as the Marshmallow unlock block, with brightness applied before
               // Wi-Fi; the steps touch separate settings, so the order does not change the
               // outcome.
               if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
               {
                    if (screenOn)
                    {
                         if(smartBrightness)
                         {
                              if (autoMode)
                              {
                                   if (isDayHours())
                                   {
                                        if (batteryPercent >= 70)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 110);
                                        }
                                        else if (batteryPercent >= 50 && batteryPercent <=69)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                                        }
                                        else if (batteryPercent >= 20 && batteryPercent <=49)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 70);
                                        }
                                        else if (batteryPercent >= 10 && batteryPercent <=19)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                        }
                                        else if (batteryPercent <=9)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 30);
                                        }

                                   }
                                   else if (isNightHours())
                                   {
                                        if (batteryPercent >= 70)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80);
                                        }
                                        else if (batteryPercent >= 50 && batteryPercent <=69)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 65);
                                        }
                                        else if (batteryPercent >= 20 && batteryPercent <=49)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                        }
                                        else if (batteryPercent >= 10 && batteryPercent <=19)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 35);
                                        }
                                        else if (batteryPercent <=9)
                                        {
                                             Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 20);
                                        }
                                   }
                              }
                              else if (dayMode)
                              {
                                   if (batteryPercent >= 70)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 110);
                                   }
                                   else if (batteryPercent >= 50 && batteryPercent <=69)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                                   }
                                   else if (batteryPercent >= 20 && batteryPercent <=49)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 70);
                                   }
                                   else if (batteryPercent >= 10 && batteryPercent <=19)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                   }
                                   else if (batteryPercent <=9)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 30);
                                   }

                              }
                              else if (nightMode)
                              {
                                   if (batteryPercent >= 70)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80);
                                   }
                                   else if (batteryPercent >= 50 && batteryPercent <=69)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 65);
                                   }
                                   else if (batteryPercent >= 20 && batteryPercent <=49)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
                                   }
                                   else if (batteryPercent >= 10 && batteryPercent <=19)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 35);
                                   }
                                   else if (batteryPercent <=9)
                                   {
                                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 20);
                                   }
                              }
                         }

                         if (smartWifi)
                         {
                              if (turnOnWifi)
                              {
                                   // Airplane mode again blocks turning Wi-Fi on.
                                   if (!isAirplaneModeOn(context))
                                   {
                                        if (!wifiManager.isWifiEnabled())
                                             wifiManager.setWifiEnabled(true);
                                   }

                              }
                         }

                         if (extraOptimization)
                         {
                              if (turnOnBluetooth)
                              {
                                   // Enable is only requested when an adapter exists and is off.
                                   if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
                                   {
                                        bluetoothAdapter.enable();
                                   }
                              }
                         }
                    }
               }

               if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
               {
                    // Same call and screen-state guard as the Marshmallow screen-off block.
                    if (audioManager.getMode() != AudioManager.MODE_IN_CALL && !screenOn)
                    {
                         if (smartWifi)
                         {
                              if (turnOffWifi)
                              {
                                   // Same protection rule: a connected Wi-Fi is left on, an idle
                                   // one is turned off.
                                   if (wifiProtection)
                                   {
                                        if (!wifiConnected)
                                        {
                                             if (wifiManager.isWifiEnabled())
                                                  wifiManager.setWifiEnabled(false);
                                        }
                                   }
                                   else
                                   {
                                        if (wifiManager.isWifiEnabled())
                                             wifiManager.setWifiEnabled(false);
                                   }
                              }
                         }


                         if (smartSound)
                         {
                              if (muteSystemSound)
                              {
                                   try {
                                        // Uses setStreamMute because adjustStreamVolume with
                                        // ADJUST_MUTE needs API 23, and this branch runs only
                                        // below it.
                                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM,true);
                                   } catch (SecurityException e) {
                                      Log.e("error","Device not allow us to change volume settings");
                                   }
                              }

                              if (muteNotificationSound)
                              {
                                   try {
                                        // Muted separately from the system stream, under its own
                                        // switch.
                                        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                                   } catch (SecurityException e) {
                                      Log.e("error","Device not allow us to change volume settings");
                                   }
                              }
                         }

                         if (extraOptimization)
                         {
                              // As in the Marshmallow branch: rotation off first, then Bluetooth
                              // off if an adapter exists and is on.
                              if (turnOffScreenAutoRotate)
                                   setAutoRotate(context,false);
                              if (turnOffBluetooth)
                              {
                                   if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                                        bluetoothAdapter.disable();
                              }
                         }
                    }
               }
       }


    }
}
