/*
 * Shows a dashboard of live battery status and runs an auto-pilot switch that writes a fixed set
 * of power-saving presets into shared preferences and, where it can, changes device settings
 * directly. A battery receiver is registered in onResume and removed in onPause. It fills the text
 * views and the cached isCharging and batteryPercent values that the background tasks read later.
 * onCreateView loads every preference into fields and wires the switch, the cards and the ads. It
 * starts ResetSettingsTask when auto-pilot was already on. Turning the switch on runs
 * ApplySettingsTask, which branches on root access, API level and charging state, and may schedule
 * a sync alarm.
 */
package app.free.brightness;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import eu.chainfire.libsuperuser.Shell;
import exa.free.core.EBSFOptimizer;
import exa.free.permission.PermissionChecker;
import exa.free.processor.SmartSyncProcessor_Disable;
import exa.free.processor.SmartSyncProcessor_Enable;
import exa.free.hibernator.DeviceTuningFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Deprecation warnings are suppressed for the whole class. The older-API paths call deprecated
 * platform members such as setStreamMute and ProgressDialog, and the class itself extends the
 * framework Fragment.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class DashboardFragment extends Fragment {
    // Runtime permissions that onResume passes to PermissionChecker. EBSFOptimizer is started only
    // when none of these is reported missing, so adding an entry here adds one more precondition
    // for starting that service.
    static final String[] permissions = new String[]
        {
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        };
    // Static, so the value outlives any one fragment instance and lasts for the whole process.
    // onCreateView raises it when AUTO_PILOT_INTRODUCTION is still true. Only the introduction
    // dialog lowers it, when its checkbox is ticked.
    private static boolean showAutoPilotIntro;
    // Application context, assigned in onCreateView. The receiver registration, the system
    // services, the preferences and both tasks all go through it, so every later use assumes
    // onCreateView has already run for this instance.
    Context context;
    ContentResolver contentResolver;
    // Set by batteryReceiver from the plug type and read by both tasks on their background thread
    // to choose between the charging and on-battery branches. It stays false until the first
    // battery broadcast arrives after onResume registers the receiver.
    boolean isCharging;
    // Charge in percent as a float: level divided by scale, times 100. Level 37 on scale 100 gives
    // 37.0. The brightness tables and the airplane mode and ringer thresholds compare against it.
    // It stays 0 until the first broadcast, so a task that reads it earlier picks the lowest
    // brightness step.
    float batteryPercent;
    CardView deviceTuningCard;
    CardView smartSettingsCard;
    CardView chargingOptimizeCard;
    CardView othersCard;
    ImageView batteryIcon;
    // onCreateView sets its checked state from AUTO_PILOT before it attaches the listener, so
    // restoring the state never starts ApplySettingsTask. The introduction dialog's No button
    // unchecks it, and that does fire the listener.
    Switch autoPilotSwitch;
    LocationManager locationManager;
    AudioManager audioManager;
    WifiManager wifiManager;
    NfcManager nfcManager;
    NfcAdapter nfcAdapter;
    // Null on a device without Bluetooth. Each Bluetooth action and each write of
    // PCTurnOffBluetooth, TurnOffBluetooth or TurnOnBluetooth in the tasks sits behind a null
    // check, so on such a device those flags keep their stored values.
    BluetoothAdapter bluetoothAdapter;
    ConnectivityManager connectivityManager;
    AdView adView;
    InterstitialAd interstitialAd;
    NetworkInfo networkInfo;
    // Each card click handler assigns the new fragment it places in fragmentHolder.
    Fragment currentFragment;
    // Cached copies of the preference flags, read once in onCreateView; wifiConnected is the
    // exception and is derived from networkInfo instead. The tasks write new values to preferences
    // but never update these fields. A second ApplySettingsTask run in the same view therefore
    // compares against the values loaded at creation and repeats the same writes and device
    // actions.
    boolean wifiConnected,
            autoPilot,
            autoPilotIntroduction,
            pcTurnOffGps,
            pcTurnOffMobileData,
            pcTurnOffNfc,
            smartCellular,
            turnOnMobileData,
            turnOffMobileData,
            turnOnAirplaneMode,
            turnOffAirplaneMode,
            turnOffNfc,
            turnOnNfc,
            smartWifi,
            wifiProtection,
            smartSync,
            smartBrightness,
            smartSound,
            powerCharging,
            extraOptimization,
            pcTurnOffWifi,
            pcTurnOffBluetooth,
            pcTurnOffScreenAutoRotate,
            pcMuteSystemSound,
            pcMuteNotificationSound,
            pcMuteAlarm,
            pcMuteMusic,
            silentMode,
            normalMode,
            turnOnBluetooth,
            turnOffBluetooth,
            turnOffScreenAutoRotate,
            muteSystemSound,
            muteNotificationSound,
            turnOnWifi,
            turnOffWifi,
            autoMode,
            dayMode,
            nightMode,
            smartGps,
            turnOnGps,
            turnOffGps;
    // Indexes into the delay tables: SmartSyncTimer1 selects the delay in scheduleSmartSyncOff and
    // SmartSyncTimer2 the delay in scheduleSmartSyncOn. The tasks compare them with the preset
    // values 2 and 1 and rewrite the preference when they differ.
    int smartSyncTimer1,
            smartSyncTimer2;
    SharedPreferences preferences;
    // One editor shared by the switch listener, the introduction dialog and both background tasks.
    // Every put is followed by apply, which updates the in-memory preferences at once. A later
    // getInt on preferences, as in the sync scheduling methods, therefore already sees the new
    // value.
    SharedPreferences.Editor preferencesEditor;
    // The transaction is begun in onCreateView, and again after each card listener commits it.
    FragmentTransaction fragmentTransaction;
    // Only batteryReceiver writes these views. They show the layout's default text until the first
    // battery broadcast after onResume.
    TextView percentText, technologyText, statusText, healthText, temperatureText, voltageText;
    // Reassigned each time the introduction dialog is built. Both dialog buttons read it to decide
    // whether to stop showing the introduction.
    CheckBox introCheckBox;
    private PermissionChecker permissionChecker;
    // Runs on the main thread for each ACTION_BATTERY_CHANGED broadcast. It refreshes isCharging
    // and batteryPercent for the tasks, then rewrites the status, health, icon and value texts.
    // Because this broadcast is sticky, registering for it delivers the current state at once, so
    // the views fill as soon as onResume registers the receiver.
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra gives -1. That matches neither CHARGING nor FULL, so the
            // status text falls to discharging unless a plug type overrides it below.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Only AC and USB plugs count. Any other plug value, such as wireless, leaves
            // isCharging false, so both tasks take their on-battery branches even though the
            // device is charging.
            isCharging = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) |
                    (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
            // charging and fullCharge come from the status extra, while usbCharge and acCharge
            // come from the plug extra. A device left plugged in at full charge therefore has
            // fullCharge true and charging false while still being plugged.
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            boolean fullCharge = status == BatteryManager.BATTERY_STATUS_FULL;

            // The technology extra is a string such as Li-ion. If it is absent, getString returns
            // null and the technology text later reads null through String.valueOf.
            String batteryTechnology = intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // The float division keeps the fraction: level 57 on scale 200 gives 28.5. A scale of
            // 0 yields Infinity or NaN instead of throwing. NaN then fails every range comparison
            // in the icon, brightness and threshold checks.
            batteryPercent = level / (float) scale * 100;

            // Health, temperature and voltage default to 0 when missing. A health of 0 is not one
            // of the health constants tested below, so in that case the health text keeps its
            // previous value.
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            // The temperature extra is in tenths of a degree Celsius, so 315 becomes 31.5.
            float temperatureFinal = temperature / 10f;

            // These four checks run in order, and a later match overwrites an earlier one. A full
            // battery on AC first sets fully_charged, then charging_ac replaces it. A charging
            // status with a plug other than AC or USB matches none of the four, so the old status
            // text stays.
            if (!charging && !fullCharge) {
                statusText.setText(R.string.discharging);
            }
            if (!charging && fullCharge) {
                statusText.setText(R.string.fully_charged);
            }
            if (acCharge) {
                statusText.setText(R.string.charging_ac);
            }
            if (usbCharge) {
                statusText.setText(R.string.charging_usb);
            }
            // Each health constant maps to its own string. A value outside this chain leaves the
            // previous health text in place.
            if (health == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
                healthText.setText(R.string.unknown);
            } else if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
                healthText.setText(R.string.good);
            } else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                healthText.setText(R.string.overheat);
            } else if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
                healthText.setText(R.string.dead);
            } else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                healthText.setText(R.string.over_voltage);
            } else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
                healthText.setText(R.string.unspecified_failure);
            } else if (health == BatteryManager.BATTERY_HEALTH_COLD) {
                healthText.setText(R.string.cold);
            }

            // batteryIcon is only looked up when isSmallScreen is true, so the icon is only
            // touched under the same condition to avoid a null view.
            if (isSmallScreen()) {
                // A full battery (level equal to scale) takes the 100 icon first. Otherwise, for
                // example, 45 % falls in 31–50 and gets the 50 icon, and 20 % or less gets the 20
                // icon. With scale 100 the percent is always a whole number, so every level
                // matches a range. A fractional value such as 80.5 matches none and keeps the old
                // icon.
                if (charging) {
                    if (level == scale) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_charging_100);
                    } else if (batteryPercent <= 99 && batteryPercent >= 81) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_charging_90);
                    } else if (batteryPercent <= 80 && batteryPercent >= 61) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_charging_80);
                    } else if (batteryPercent <= 60 && batteryPercent >= 51) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_charging_60);
                    } else if (batteryPercent <= 50 && batteryPercent >= 31) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_charging_50);
                    } else if (batteryPercent <= 30 && batteryPercent >= 21) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_charging_30);
                    } else if (batteryPercent <= 20) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_charging_20);
                    }
                } else {
                    // Uses the same bounds as the charging ladder but with the plain icons. Here
                    // charging means status CHARGING, not the plug test behind isCharging. A
                    // plugged battery reported as FULL therefore shows these icons.
                    if (level == scale) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_100);
                    } else if (batteryPercent <= 99 && batteryPercent >= 81) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_90);
                    } else if (batteryPercent <= 80 && batteryPercent >= 61) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_80);
                    } else if (batteryPercent <= 60 && batteryPercent >= 51) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_60);
                    } else if (batteryPercent <= 50 && batteryPercent >= 31) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_50);
                    } else if (batteryPercent <= 30 && batteryPercent >= 21) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_30);
                    } else if (batteryPercent <= 20) {
                        batteryIcon.setImageResource(R.drawable.ic_battery_20);
                    }
                }
            }

            // Shows the raw level, not batteryPercent. On a scale other than 100 this text differs
            // from the percentage the tasks compare against.
            percentText.setText(getString(R.string.percent_answer, String.valueOf(level), "%"));
            technologyText.setText(String.valueOf(batteryTechnology));
            // The temperature is shown from the float with its decimal, for example 31.5 followed
            // by the degree Celsius suffix. The voltage is shown as the raw millivolt integer.
            temperatureText.setText(getString(R.string.temperature_answer, String.valueOf(temperatureFinal), "\u00b0C"));
            voltageText.setText(getString(R.string.voltage_answer, String.valueOf(voltage), "mV"));
        }
    };

    // Writes ACCELEROMETER_ROTATION as 1 or 0 in the system settings table. On API 23 and later,
    // writing there needs the write-settings access that the API 23 branches of ApplySettingsTask
    // check with canWrite before reaching any call here.
    public static void setAutoRotate(Context appContext, boolean setOn) {
        Settings.System.putInt(appContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, setOn ? 1 : 0);
    }

    // Reads AIRPLANE_MODE_ON from Settings.System before API 17 and from Settings.Global from API
    // 17 on, where that key moved. A missing key counts as off because the default is 0.
    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    // Builds and shows a non-cancelable dialog, so only Yes or No can close it. The switch
    // listener calls it in place of applying settings. Yes then does what the listener would have
    // done, and No rolls the switch back.
    public void showAutoPilotIntroduction() {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
        View introductionPane = LayoutInflater.from(getActivity()).
                inflate(R.layout.auto_pilot_introduction, null);

        // The checkbox lives inside the inflated pane, so it has to be looked up here before
        // either button listener reads it.
        introCheckBox = (CheckBox) introductionPane.findViewById(R.id.checkBox);

        mDialog.setView(introductionPane);
        // Without this, Back or a tap outside would close the dialog and leave the switch checked
        // with AUTO_PILOT unsaved, because the switch listener returned before saving.
        mDialog.setCancelable(false);
        mDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Shown only when an ad has finished loading. Otherwise the tap goes
                        // straight to the task, and the ad's close listener in onCreateView loads
                        // the next one.
                        if (interstitialAd != null)
                            if (interstitialAd.isLoaded())
                                interstitialAd.show();
                        // The task is started before the preferences below are written. It reads
                        // the cached fields, not the preferences, so the order of these writes
                        // does not change which presets it applies.
                        new ApplySettingsTask().execute();

                        // Ticking the box turns the introduction off in two places: for the rest
                        // of this process through the static flag, and for later launches through
                        // AUTO_PILOT_INTRODUCTION.
                        if (introCheckBox.isChecked()) {
                            showAutoPilotIntro = false;
                            preferencesEditor.putBoolean("AUTO_PILOT_INTRODUCTION", false);
                            preferencesEditor.apply();
                        }

                        // Saved here because the switch listener returned without writing
                        // AUTO_PILOT when it opened this dialog.
                        preferencesEditor.putBoolean("AUTO_PILOT", true);
                        preferencesEditor.apply();

                        dialog.dismiss();
                    }
                });
        mDialog.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Unchecking fires the switch listener with false, which writes and
                        // applies AUTO_PILOT false. No task runs on this path.
                        autoPilotSwitch.setChecked(false);
                        if (introCheckBox.isChecked()) {
                            showAutoPilotIntro = false;
                            preferencesEditor.putBoolean("AUTO_PILOT_INTRODUCTION", false);
                            preferencesEditor.apply();
                        }
                        dialog.dismiss();
                    }
                });
        // show() returns at once. Everything else happens later on the main thread, in whichever
        // button listener the user taps.
        mDialog.show();

    }

    // Schedules a one-shot broadcast to SmartSyncProcessor_Enable after the delay chosen by
    // SmartSyncTimer2, then turns master sync on if it is off. The alarm call depends on the API
    // level: setExactAndAllowWhileIdle from 23, so it can fire while the device idles; setExact on
    // 19 to 22; and plain set below 19. A selection outside 0–12 sets no alarm but still turns
    // sync on.
    public void scheduleSmartSyncOn(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent receiverIntent = new Intent(context, SmartSyncProcessor_Enable.class);
        // Uses the same request code as the alarm in scheduleSmartSyncOff. The intents name
        // different receiver classes, so the two PendingIntents stay distinct and scheduling one
        // does not replace the other. FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1110999, receiverIntent,
                PendingIntent.FLAG_ONE_SHOT);
        // Read from preferences rather than from the smartSyncTimer2 field, so a preset the task
        // has just put is used straight away. The default 0 selects the five-minute delay.
        int selection = preferences.getInt("SmartSyncTimer2", 0);

        if (pendingIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Each delay is the number of minutes times 60000 ms, added to the current
                // wall-clock time. For example, selection 3 gives 20 × 60000 = 1,200,000 ms. The
                // products are int values well below the int limit, and adding them to the long
                // from currentTimeMillis widens the sum.
                if (selection == 0) {
                    //Every 5 minutes
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (5 * 60000),
                            pendingIntent);
                }
                // These tests are separate ifs rather than an else-if chain. Because selection
                // holds a single value, at most one of them sets an alarm.
                if (selection == 1) {
                    //Every 10 minutes
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (10 * 60000),
                            pendingIntent);
                }
                if (selection == 2) {
                    //Every 15 minutes
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (15 * 60000),
                            pendingIntent);
                }
                if (selection == 3) {
                    //Every 20 minutes
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (20 * 60000),
                            pendingIntent);
                }
                if (selection == 4) {
                    //Every 25 minutes
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (25 * 60000),
                            pendingIntent);
                }
                if (selection == 5) {
                    //Every 30 minutes
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (30 * 60000),
                            pendingIntent);
                }
                if (selection == 6) {
                    //Every 45 minutes
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (45 * 60000),
                            pendingIntent);
                }
                if (selection == 7) {
                    //Every 60 minutes
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 60000),
                            pendingIntent);
                }
                // From here the hour options are written as 60 times a larger factor: 60 × 120000
                // = 7,200,000 ms, which is two hours.
                if (selection == 8) {
                    //Every 2 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 120000),
                            pendingIntent);
                }
                if (selection == 9) {
                    //Every 3 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 180000),
                            pendingIntent);
                }
                if (selection == 10) {
                    //Every 4 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 240000),
                            pendingIntent);
                }
                if (selection == 11) {
                    //Every 5 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 300000),
                            pendingIntent);
                }
                // Last option, six hours. A selection of 13 or more, or below 0, matches no test
                // in this branch, so no alarm is set.
                if (selection == 12) {
                    //Every 6 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 360000),
                            pendingIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // API 19 to 22. From API 19 the plain set call may be deferred or batched, so
                // setExact is used to keep the chosen time. The selection table is identical to
                // the one above.
                if (selection == 0) {
                    //Every 5 minutes
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (5 * 60000),
                            pendingIntent);
                }
                if (selection == 1) {
                    //Every 10 minutes
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (10 * 60000),
                            pendingIntent);
                }
                if (selection == 2) {
                    //Every 15 minutes
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (15 * 60000),
                            pendingIntent);
                }
                if (selection == 3) {
                    //Every 20 minutes
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (20 * 60000),
                            pendingIntent);
                }
                if (selection == 4) {
                    //Every 25 minutes
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (25 * 60000),
                            pendingIntent);
                }
                if (selection == 5) {
                    //Every 30 minutes
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (30 * 60000),
                            pendingIntent);
                }
                if (selection == 6) {
                    //Every 45 minutes
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (45 * 60000),
                            pendingIntent);
                }
                if (selection == 7) {
                    //Every 60 minutes
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 60000),
                            pendingIntent);
                }
                if (selection == 8) {
                    //Every 2 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 120000),
                            pendingIntent);
                }
                // As in the branch above, 9 means 60 × 180000 = 10,800,000 ms, which is three
                // hours.
                if (selection == 9) {
                    //Every 3 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 180000),
                            pendingIntent);
                }
                if (selection == 10) {
                    //Every 4 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 240000),
                            pendingIntent);
                }
                if (selection == 11) {
                    //Every 5 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 300000),
                            pendingIntent);
                }
                if (selection == 12) {
                    //Every 6 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 360000),
                            pendingIntent);
                }
            } else {
                // Below API 19, set still fires at the requested time, so no exact variant is
                // needed. The same thirteen-entry table is repeated.
                if (selection == 0) {
                    //Every 5 minutes
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (5 * 60000),
                            pendingIntent);
                }
                if (selection == 1) {
                    //Every 10 minutes
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (10 * 60000),
                            pendingIntent);
                }
                if (selection == 2) {
                    //Every 15 minutes
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (15 * 60000),
                            pendingIntent);
                }
                if (selection == 3) {
                    //Every 20 minutes
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (20 * 60000),
                            pendingIntent);
                }
                if (selection == 4) {
                    //Every 25 minutes
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (25 * 60000),
                            pendingIntent);
                }
                if (selection == 5) {
                    //Every 30 minutes
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (30 * 60000),
                            pendingIntent);
                }
                if (selection == 6) {
                    //Every 45 minutes
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (45 * 60000),
                            pendingIntent);
                }
                if (selection == 7) {
                    //Every 60 minutes
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 60000),
                            pendingIntent);
                }
                if (selection == 8) {
                    //Every 2 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 120000),
                            pendingIntent);
                }
                if (selection == 9) {
                    //Every 3 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 180000),
                            pendingIntent);
                }
                if (selection == 10) {
                    //Every 4 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 240000),
                            pendingIntent);
                }
                if (selection == 11) {
                    //Every 5 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 300000),
                            pendingIntent);
                }
                // Six hours, 60 × 360000 = 21,600,000 ms, is the longest delay for the Enable
                // alarm on any API branch.
                if (selection == 12) {
                    //Every 6 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 360000),
                            pendingIntent);
                }
            }

            // Runs after the alarm is set, and changes the setting only when master sync is
            // currently off, so syncing resumes immediately. When the PendingIntent is null,
            // neither the alarm nor this step runs.
            if (!ContentResolver.getMasterSyncAutomatically())
                ContentResolver.setMasterSyncAutomatically(true);
        }
    }

    // Counterpart of scheduleSmartSyncOn. It schedules a one-shot broadcast to
    // SmartSyncProcessor_Disable after the delay chosen by SmartSyncTimer1, then turns master sync
    // off if it is on. From API 23, selection 0 means 3 seconds; on older versions, selection 0
    // means 60 minutes. Selections 1 to 23 mean 2 to 24 hours on every branch. A value outside
    // 0–23 sets no alarm but still turns sync off.
    public void scheduleSmartSyncOff(Context context) {
        Intent receiverIntent = new Intent(context, SmartSyncProcessor_Disable.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1110999, receiverIntent,
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The default 0 picks the shortest delay of whichever table applies. ApplySettingsTask
        // writes 2, which gives 60 × 180000 = 10,800,000 ms, three hours, on every API branch.
        int selection = preferences.getInt("SmartSyncTimer1", 0);

        if (pendingIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and later, selection 0 fires after only 3000 ms, unlike the 60-minute
                // meaning of 0 in the two older branches.
                if (selection == 0) {
                    //After 3 seconds
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 3000, pendingIntent);
                }
                // Each hour option is hours × 60 × 60000 written as 60 × (hours × 60000).
                // Selection 1 gives 60 × 120000 = 7,200,000 ms, two hours.
                if (selection == 1) {
                    //Every 2 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 120000), pendingIntent);
                }
                if (selection == 2) {
                    //Every 3 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 180000), pendingIntent);
                }
                if (selection == 3) {
                    //Every 4 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 240000), pendingIntent);
                }
                if (selection == 4) {
                    //Every 5 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 300000), pendingIntent);
                }
                if (selection == 5) {
                    //Every 6 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 360000), pendingIntent);
                }
                if (selection == 6) {
                    //Every 7 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 420000), pendingIntent);
                }
                if (selection == 7) {
                    //Every 8 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 480000), pendingIntent);
                }
                if (selection == 8) {
                    //Every 9 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 540000), pendingIntent);
                }
                if (selection == 9) {
                    //Every 10 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 600000), pendingIntent);
                }
                if (selection == 10) {
                    //Every 11 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 660000), pendingIntent);
                }
                if (selection == 11) {
                    //Every 12 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 720000), pendingIntent);
                }
                if (selection == 12) {
                    //Every 13 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 780000), pendingIntent);
                }
                if (selection == 13) {
                    //Every 14 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 840000), pendingIntent);
                }
                if (selection == 14) {
                    //Every 15 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 900000), pendingIntent);
                }
                if (selection == 15) {
                    //Every 16 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 960000), pendingIntent);
                }
                if (selection == 16) {
                    //Every 17 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1020000), pendingIntent);
                }
                if (selection == 17) {
                    //Every 18 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1080000), pendingIntent);
                }
                if (selection == 18) {
                    //Every 19 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1140000), pendingIntent);
                }
                if (selection == 19) {
                    //Every 20 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1200000), pendingIntent);
                }
                if (selection == 20) {
                    //Every 21 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1260000), pendingIntent);
                }
                if (selection == 21) {
                    //Every 22 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1320000), pendingIntent);
                }
                if (selection == 22) {
                    //Every 23 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1380000), pendingIntent);
                }
                // Largest delay: 60 × 1440000 = 86,400,000 ms, 24 hours. That is still far below
                // the int limit of about 2.1 billion, so the int product cannot overflow before it
                // is widened to long.
                if (selection == 23) {
                    //Every 24 hours
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1440000), pendingIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // API 19 to 22 use setExact with this table, where selection 0 is 60 × 60000 =
                // 3,600,000 ms, one hour, rather than the 3 seconds used from API 23.
                if (selection == 0) {
                    //Every 60 minutes
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 60000), pendingIntent);
                }
                if (selection == 1) {
                    //Every 2 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 120000), pendingIntent);
                }
                if (selection == 2) {
                    //Every 3 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 180000), pendingIntent);
                }
                if (selection == 3) {
                    //Every 4 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 240000), pendingIntent);
                }
                if (selection == 4) {
                    //Every 5 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 300000), pendingIntent);
                }
                if (selection == 5) {
                    //Every 6 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 360000), pendingIntent);
                }
                if (selection == 6) {
                    //Every 7 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 420000), pendingIntent);
                }
                if (selection == 7) {
                    //Every 8 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 480000), pendingIntent);
                }
                if (selection == 8) {
                    //Every 9 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 540000), pendingIntent);
                }
                if (selection == 9) {
                    //Every 10 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 600000), pendingIntent);
                }
                if (selection == 10) {
                    //Every 11 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 660000), pendingIntent);
                }
                if (selection == 11) {
                    //Every 12 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 720000), pendingIntent);
                }
                if (selection == 12) {
                    //Every 13 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 780000), pendingIntent);
                }
                if (selection == 13) {
                    //Every 14 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 840000), pendingIntent);
                }
                if (selection == 14) {
                    //Every 15 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 900000), pendingIntent);
                }
                if (selection == 15) {
                    //Every 16 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 960000), pendingIntent);
                }
                if (selection == 16) {
                    //Every 17 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1020000), pendingIntent);
                }
                if (selection == 17) {
                    //Every 18 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1080000), pendingIntent);
                }
                if (selection == 18) {
                    //Every 19 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1140000), pendingIntent);
                }
                if (selection == 19) {
                    //Every 20 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1200000), pendingIntent);
                }
                if (selection == 20) {
                    //Every 21 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1260000), pendingIntent);
                }
                if (selection == 21) {
                    //Every 22 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1320000), pendingIntent);
                }
                if (selection == 22) {
                    //Every 23 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1380000), pendingIntent);
                }
                if (selection == 23) {
                    //Every 24 hours
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1440000), pendingIntent);
                }
            } else {
                // Below API 19, plain set with the same table as the 19–22 branch, so selection 0
                // is again one hour.
                if (selection == 0) {
                    //Every 60 minutes
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 60000), pendingIntent);
                }
                if (selection == 1) {
                    //Every 2 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 120000), pendingIntent);
                }
                if (selection == 2) {
                    //Every 3 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 180000), pendingIntent);
                }
                if (selection == 3) {
                    //Every 4 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 240000), pendingIntent);
                }
                if (selection == 4) {
                    //Every 5 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 300000), pendingIntent);
                }
                if (selection == 5) {
                    //Every 6 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 360000), pendingIntent);
                }
                if (selection == 6) {
                    //Every 7 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 420000), pendingIntent);
                }
                if (selection == 7) {
                    //Every 8 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 480000), pendingIntent);
                }
                if (selection == 8) {
                    //Every 9 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 540000), pendingIntent);
                }
                if (selection == 9) {
                    //Every 10 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 600000), pendingIntent);
                }
                if (selection == 10) {
                    //Every 11 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 660000), pendingIntent);
                }
                if (selection == 11) {
                    //Every 12 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 720000), pendingIntent);
                }
                if (selection == 12) {
                    //Every 13 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 780000), pendingIntent);
                }
                if (selection == 13) {
                    //Every 14 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 840000), pendingIntent);
                }
                if (selection == 14) {
                    //Every 15 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 900000), pendingIntent);
                }
                if (selection == 15) {
                    //Every 16 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 960000), pendingIntent);
                }
                if (selection == 16) {
                    //Every 17 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1020000), pendingIntent);
                }
                if (selection == 17) {
                    //Every 18 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1080000), pendingIntent);
                }
                if (selection == 18) {
                    //Every 19 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1140000), pendingIntent);
                }
                if (selection == 19) {
                    //Every 20 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1200000), pendingIntent);
                }
                if (selection == 20) {
                    //Every 21 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1260000), pendingIntent);
                }
                if (selection == 21) {
                    //Every 22 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1320000), pendingIntent);
                }
                if (selection == 22) {
                    //Every 23 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1380000), pendingIntent);
                }
                if (selection == 23) {
                    //Every 24 hours
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (60 * 1440000), pendingIntent);
                }
            }
            // Master sync is switched off only after the alarm is scheduled, and only if it is
            // currently on. The log line records that change.
            if (ContentResolver.getMasterSyncAutomatically()) {
                Log.i("info", "Alarm 5 Tiggered");
                ContentResolver.setMasterSyncAutomatically(false);
            }

        }
    }

    // Masks screenLayout down to its size bits and returns true for SMALL or NORMAL; LARGE, XLARGE
    // and UNDEFINED give false. batteryReceiver depends on this giving the same answer it gave in
    // onCreateView, where batteryIcon was looked up under the same test.
    protected boolean isSmallScreen() {
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) |
                ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL);
    }

    // Reads the current hour of day in the default time zone and returns true for 8 through 19.
    // For example, 19:45 counts as day and 20:00 does not.
    protected boolean isDaytime() {
        Date checkingTimeFor;
        Calendar mCal;
        checkingTimeFor = new Date();
        mCal = Calendar.getInstance();
        mCal.setTime(checkingTimeFor);
        // HOUR_OF_DAY runs from 0 to 23, so midnight is 0, which isNighttime counts as night.
        int timeHour = mCal.get(Calendar.HOUR_OF_DAY);
        return timeHour == 8 || timeHour == 9 || timeHour == 10 || timeHour == 11 ||
                timeHour == 12 || timeHour == 13 || timeHour == 14 || timeHour == 15 ||
                timeHour == 16 || timeHour == 17 || timeHour == 18 || timeHour == 19;
    }

    // Covers the remaining hours, 20–23 and 0–7, so together with isDaytime every hour falls into
    // exactly one set. Each method reads the clock on its own. Both can return false only if the
    // hour turns from 7 to 8 between the two calls.
    protected boolean isNighttime() {
        Date checkingTimeFor;
        Calendar mCal;
        checkingTimeFor = new Date();
        mCal = Calendar.getInstance();
        mCal.setTime(checkingTimeFor);
        int timeHour = mCal.get(Calendar.HOUR_OF_DAY);
        return timeHour == 20 || timeHour == 21 || timeHour == 22 ||
                timeHour == 23 || timeHour == 0 || timeHour == 1 ||
                timeHour == 2 || timeHour == 3 || timeHour == 4 ||
                timeHour == 5 || timeHour == 6 || timeHour == 7;
    }

    // Reads the mobile_data setting from Settings.Global from API 17 and from Settings.Secure
    // below. A missing key defaults to 1 and therefore counts as enabled. The charging steps use
    // the result to decide whether to run the root data-disable command.
    protected boolean isMobileDataEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(),
                    "mobile_data", 1) == 1;
        } else return Settings.Secure.getInt(context.getContentResolver(),
                "mobile_data", 1) == 1;
    }

    // Builds the dashboard in a fixed order: context and services first, then preferences into the
    // cached fields, then view lookups, then the switch state, then the listeners. The switch is
    // set before its listener is attached. Instead of ApplySettingsTask, ResetSettingsTask is
    // started when auto-pilot was already on. The battery texts stay at their layout defaults
    // until onResume registers the receiver.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(R.string.dashboard);
        View view = inflater.inflate(R.layout.dashboard, container, false);
        // The application context is used for the receiver, the services and the preferences, so
        // none of them hold the activity. onPause must unregister through this same context.
        context = getActivity().getApplicationContext();
        adView = (AdView) view.findViewById(R.id.adView);
        // Requests the first banner ad. The banner's close listener further down requests the next
        // one.
        adView.loadAd(new AdRequest.Builder().build());
        // Created fresh for each view and loaded once here. The switch listener and the dialog
        // show it only when isLoaded is true, and its close listener loads a replacement.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        contentResolver = context.getContentResolver();
        fragmentTransaction = getFragmentManager().beginTransaction();
        permissionChecker = new PermissionChecker(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // Any exception here is only logged. nfcAdapter then stays null and the later NFC code
        // checks for that.
        try {
            nfcAdapter = nfcManager.getDefaultAdapter();
            connectivityManager.getActiveNetworkInfo();
            networkInfo = null;
        } catch (Exception error) {
            Log.e("error", "Core Error");
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // All keys below live in the single "GlobalPreferences" file shared with the processors
        // and other fragments.
        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // The defaults matter here. AUTO_PILOT and every option flag default to false, and
        // AUTO_PILOT_INTRODUCTION defaults to true. On a fresh install the switch therefore starts
        // off, and its first use opens the introduction dialog.
        autoPilot = preferences.getBoolean("AUTO_PILOT", false);
        autoPilotIntroduction = preferences.getBoolean("AUTO_PILOT_INTRODUCTION", true);
        pcTurnOffGps = preferences.getBoolean("PCTurnOffGPS", false);
        pcTurnOffMobileData = preferences.getBoolean("PCTurnOffMobileData", false);
        pcTurnOffNfc = preferences.getBoolean("PCTurnOffNFC", false);
        smartCellular = preferences.getBoolean("SmartCellular", false);
        turnOnMobileData = preferences.getBoolean("TurnOnMobileData", false);
        turnOffMobileData = preferences.getBoolean("TurnOffMobileData", false);
        turnOnAirplaneMode = preferences.getBoolean("TurnOnAirplaneMode", false);
        turnOffAirplaneMode = preferences.getBoolean("TurnOffAirplaneMode", false);
        turnOffNfc = preferences.getBoolean("TurnOffNFC", false);
        turnOnNfc = preferences.getBoolean("TurnOnNFC", false);
        smartWifi = preferences.getBoolean("SmartWifi", false);
        wifiProtection = preferences.getBoolean("WifiProtection", false);
        smartSync = preferences.getBoolean("SmartSync", false);
        // Both timer indexes default to 0, the shortest delay in each scheduling table.
        smartSyncTimer1 = preferences.getInt("SmartSyncTimer1", 0);
        smartSyncTimer2 = preferences.getInt("SmartSyncTimer2", 0);
        smartBrightness = preferences.getBoolean("SmartBrightness", false);
        smartSound = preferences.getBoolean("SmartSound", false);
        powerCharging = preferences.getBoolean("PowerCharging", false);
        extraOptimization = preferences.getBoolean("ExtraOptimization", false);
        pcTurnOffWifi = preferences.getBoolean("PCTurnOffWifi", false);
        pcTurnOffBluetooth = preferences.getBoolean("PCTurnOffBluetooth", false);
        pcTurnOffScreenAutoRotate = preferences.getBoolean("PCTurnOffScreenAutoRotate", false);
        pcMuteSystemSound = preferences.getBoolean("PCMuteSystemSound", false);
        pcMuteNotificationSound = preferences.getBoolean("PCMuteNotificationSound", false);
        pcMuteAlarm = preferences.getBoolean("PCMuteAlarm", false);
        pcMuteMusic = preferences.getBoolean("PCMuteMusic", false);
        silentMode = preferences.getBoolean("SilentMode", false);
        normalMode = preferences.getBoolean("NormalMode", false);
        turnOffBluetooth = preferences.getBoolean("TurnOffBluetooth", false);
        turnOnBluetooth = preferences.getBoolean("TurnOnBluetooth", false);
        turnOffScreenAutoRotate = preferences.getBoolean("TurnOffScreenAutoRotate", false);
        muteSystemSound = preferences.getBoolean("MuteSystemSound", false);
        muteNotificationSound = preferences.getBoolean("MuteNotificationSound", false);
        turnOnWifi = preferences.getBoolean("TurnOnWifi", false);
        turnOffWifi = preferences.getBoolean("TurnOffWifi", false);
        autoMode = preferences.getBoolean("AutoMode", false);
        dayMode = preferences.getBoolean("DayMode", false);
        nightMode = preferences.getBoolean("NightMode", false);
        smartGps = preferences.getBoolean("SmartGPS", false);
        turnOnGps = preferences.getBoolean("TurnOnGPS", false);
        turnOffGps = preferences.getBoolean("TurnOffGPS", false);

        wifiConnected = networkInfo != null && networkInfo.isConnected() &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        if (isSmallScreen())
            batteryIcon = (ImageView) view.findViewById(R.id.imageView);
        // These ids must exist in the dashboard layout. If one is missing, findViewById returns
        // null and the listener or setText calls that follow throw.
        autoPilotSwitch = (Switch) view.findViewById(R.id.switch1);
        deviceTuningCard = (CardView) view.findViewById(R.id.cardView3);
        smartSettingsCard = (CardView) view.findViewById(R.id.cardView4);
        chargingOptimizeCard = (CardView) view.findViewById(R.id.cardView5);
        othersCard = (CardView) view.findViewById(R.id.cardView6);
        percentText = (TextView) view.findViewById(R.id.textView);
        technologyText = (TextView) view.findViewById(R.id.textView2);
        statusText = (TextView) view.findViewById(R.id.textView3);
        healthText = (TextView) view.findViewById(R.id.textView4);
        temperatureText = (TextView) view.findViewById(R.id.textView5);
        voltageText = (TextView) view.findViewById(R.id.textView6);

        // When auto-pilot was saved on, only ResetSettingsTask runs at creation, and it acts only
        // when a root shell is available. The switch is checked before its listener is attached,
        // so this call does not start ApplySettingsTask.
        if (autoPilot) {
            new ResetSettingsTask().execute();
            autoPilotSwitch.setChecked(true);
        } else autoPilotSwitch.setChecked(false);

        // Only raises the static flag. A false preference does not lower it, so the flag keeps
        // whatever value the dialog last set in this process.
        if (autoPilotIntroduction)
            showAutoPilotIntro = true;

        // Turning on either opens the introduction dialog, if it is still due, or shows a loaded
        // interstitial, starts ApplySettingsTask and saves AUTO_PILOT true. Turning off only saves
        // false and starts no task, so settings changed on earlier runs stay as they are.
        autoPilotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (showAutoPilotIntro) {
                        showAutoPilotIntroduction();
                        // Returning here skips the apply below. The dialog's buttons write and
                        // apply AUTO_PILOT themselves.
                        return;
                    } else {
                        if (interstitialAd != null)
                            if (interstitialAd.isLoaded())
                                interstitialAd.show();
                        new ApplySettingsTask().execute();
                        preferencesEditor.putBoolean("AUTO_PILOT", true);
                    }
                } else {
                    preferencesEditor.putBoolean("AUTO_PILOT", false);
                }
                // Applies whichever AUTO_PILOT value the branch above put. The introduction path
                // never reaches this line.
                preferencesEditor.apply();
            }
        });

        // Each card commits the pending transaction and begins the next one, so a second tap
        // before the screen changes commits a fresh transaction.
        deviceTuningCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the contents of R.id.fragmentHolder with a new DeviceTuningFragment and
                // adds the change to the back stack, so Back returns to this dashboard.
                currentFragment = new DeviceTuningFragment();
                fragmentTransaction.replace(R.id.fragmentHolder, currentFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                // A fresh transaction is needed because a FragmentTransaction that has been
                // committed cannot be committed again.
                fragmentTransaction = getFragmentManager().beginTransaction();
            }
        });
        smartSettingsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for SmartSettingsFragment. Each tap creates a new instance and
                // stacks another back entry.
                currentFragment = new SmartSettingsFragment();
                fragmentTransaction.replace(R.id.fragmentHolder, currentFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                fragmentTransaction = getFragmentManager().beginTransaction();
            }
        });
        chargingOptimizeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for ChargingOptimizeFragment, placed in the same holder and added
                // to the back stack.
                currentFragment = new ChargingOptimizeFragment();
                fragmentTransaction.replace(R.id.fragmentHolder, currentFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                fragmentTransaction = getFragmentManager().beginTransaction();
            }
        });
        othersCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for OthersFragment, the fourth card.
                currentFragment = new OthersFragment();
                fragmentTransaction.replace(R.id.fragmentHolder, currentFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                fragmentTransaction = getFragmentManager().beginTransaction();
            }
        });

        // Reloads the banner, and the interstitial, once the user closes it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                adView.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        return view;
    }

    // Unregisters the receiver that onResume registered. The two calls must stay paired, because
    // unregistering a receiver that is not registered throws IllegalArgumentException.
    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume through the application context. The sticky battery
        // broadcast is delivered at once, so the texts and the cached battery values refresh
        // immediately.
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Starts EBSFOptimizer only when no permission in the array is missing and its static
        // isRunning flag is false, so repeated resumes do not start it again while that flag is
        // set.
        if (!permissionChecker.hasMissingPermissions(permissions) && !EBSFOptimizer.isRunning) {
            Intent serviceIntent = new Intent(context, EBSFOptimizer.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(serviceIntent);
        }
    }

    // Brings every auto-pilot preference to its preset value and performs the device changes for
    // the current state. It branches first on the Shell.SU.available() result, then on API 23 or later,
    // then on isCharging. Each branch writes only the keys whose cached flag differs from the
    // preset.
    private class ApplySettingsTask extends AsyncTask<Void, Void, Void> {
        /**
         * A null parent for inflating the progress layout, so the inflated view is attached only
         * through setView.
         */
        final ViewGroup dialogContainer = null;
        /**
         * onPreExecute creates only one of the two dialogs, chosen by API level. onPostExecute
         * repeats that choice to find the same one.
         */
        private AlertDialog.Builder progressBuilder = null;
        private AlertDialog progressAlert = null;
        private ProgressDialog progressDialog = null;

        /**
         * Runs on a background thread and has eight leaf branches: root or no root, API 23 or
         * older, charging or on battery. Every branch walks the same groups in order: charging
         * options, Wi-Fi, sync, brightness, sound, extra options and, on the root paths, GPS and
         * cellular. Charging branches act on radios, muting and auto-rotate. On-battery branches
         * may turn Wi-Fi on and act on sound, airplane mode, ringer, Bluetooth and auto-rotate.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // The root check is made once here. The NFC steps call it again just before each
            // service call.
            if (Shell.SU.available()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later, writing system settings needs the user-granted access
                    // that canWrite reports. Without it the task returns immediately, changing no
                    // setting and writing no preference.
                    if (!Settings.System.canWrite(context)) {
                        return null;
                    } else if (isCharging) {
                        // Entered when any charging preset is still false. Each step acts on the
                        // device only if its own flag was false, then saves the flag as true. A
                        // preset that was applied and saved is therefore skipped when the next
                        // view loads it.
                        if (!pcTurnOffGps || !pcTurnOffMobileData ||
                                !pcTurnOffNfc || !powerCharging ||
                                !pcTurnOffWifi || !pcTurnOffBluetooth ||
                                !pcTurnOffScreenAutoRotate || !pcMuteSystemSound ||
                                !pcMuteNotificationSound || !pcMuteAlarm ||
                                !pcMuteMusic) {
                            if (!pcTurnOffGps) {
                                // Checks both providers. If either is on, three root commands each
                                // remove one provider from location_providers_allowed. The flag is
                                // saved whether or not a provider was on.
                                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        Shell.SU.run(new String[]{
                                                "settings put secure location_providers_allowed -wifi",
                                                "settings put secure location_providers_allowed -network",
                                                "settings put secure location_providers_allowed -gps"
                                        });
                                    } else {
                                        Shell.SU.run(
                                                "settings put secure location_providers_allowed ''"
                                        );
                                    }
                                }
                                preferencesEditor.putBoolean("PCTurnOffGPS", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffMobileData) {
                                // svc data disable runs through the root shell only when
                                // isMobileDataEnabled reports data on. The flag is written either
                                // way.
                                if (isMobileDataEnabled()) {
                                    Shell.SU.run("svc data disable");
                                }
                                preferencesEditor.putBoolean("PCTurnOffMobileData", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffNfc) {
                                // NFC is touched only when an adapter exists and is enabled. The
                                // service call used depends on whether the API is 19 or later, and
                                // root is checked again just before it runs.
                                if (nfcAdapter != null) {
                                    if (nfcAdapter.isEnabled()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            if (Shell.SU.available()) {
                                                Shell.SU.run("service call nfc 5");
                                            }
                                        } else {
                                            if (Shell.SU.available()) {
                                                Shell.SU.run("service call nfc 4");
                                            }
                                        }
                                    }
                                }
                                preferencesEditor.putBoolean("PCTurnOffNFC", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffWifi) {
                                // Wi-Fi is switched off directly through WifiManager; this step
                                // uses no root command.
                                if (wifiManager.isWifiEnabled()) {
                                    wifiManager.setWifiEnabled(false);
                                }
                                preferencesEditor.putBoolean("PCTurnOffWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffBluetooth) {
                                // PCTurnOffBluetooth is written only when an adapter exists. On a
                                // device without Bluetooth it stays false, so this whole charging
                                // group is entered again on every run.
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        bluetoothAdapter.disable();
                                    }
                                    preferencesEditor.putBoolean("PCTurnOffBluetooth", true);
                                    preferencesEditor.apply();
                                }
                            }
                            // On API 23 and later, muting uses adjustStreamVolume with
                            // ADJUST_MUTE, which exists from that level. A SecurityException is
                            // logged, and the flag is still saved as if the mute had succeeded.
                            if (!pcMuteSystemSound) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_SYSTEM,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("PCMuteSystemSound", true);
                                preferencesEditor.apply();
                            }
                            if (!pcMuteNotificationSound) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_NOTIFICATION,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("PCMuteNotificationSound", true);
                                preferencesEditor.apply();
                            }
                            // Alarm and music streams are muted only in the charging branches. The
                            // on-battery branches mute just the system and notification streams.
                            if (!pcMuteAlarm) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_ALARM,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("PCMuteAlarm", true);
                                preferencesEditor.apply();
                            }
                            if (!pcMuteMusic) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_MUSIC,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("PCMuteMusic", true);
                                preferencesEditor.apply();
                            }
                            // Auto-rotate is written straight to system settings through
                            // setAutoRotate, which the canWrite check above allows.
                            if (!pcTurnOffScreenAutoRotate) {
                                setAutoRotate(context, false);
                                preferencesEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                                preferencesEditor.apply();
                            }
                            // PowerCharging has no device action of its own; it is only recorded.
                            if (!powerCharging) {
                                preferencesEditor.putBoolean("PowerCharging", true);
                                preferencesEditor.apply();
                            }
                        }
                        // While charging, the Wi-Fi presets are only recorded. Turning Wi-Fi on
                        // happens only in the on-battery branches.
                        if (!smartWifi || !turnOnWifi || !turnOffWifi || !wifiProtection) {
                            if (!smartWifi) {
                                preferencesEditor.putBoolean("SmartWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!wifiProtection) {
                                preferencesEditor.putBoolean("WifiProtection", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOnWifi) {
                                preferencesEditor.putBoolean("TurnOnWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOffWifi) {
                                preferencesEditor.putBoolean("TurnOffWifi", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Runs when SmartSync is off or either timer differs from the presets 2
                        // and 1. The timers are written before scheduling because the schedule
                        // methods read them back from preferences. With these presets the Disable
                        // alarm waits three hours and the Enable alarm waits ten minutes.
                        if (!smartSync || smartSyncTimer1 != 2 || smartSyncTimer2 != 1) {
                            if (smartSyncTimer1 != 2) {
                                preferencesEditor.putInt("SmartSyncTimer1", 2);
                                preferencesEditor.apply();
                            }
                            if (smartSyncTimer2 != 1) {
                                preferencesEditor.putInt("SmartSyncTimer2", 1);
                                preferencesEditor.apply();
                            }
                            if (!smartSync) {
                                //Permit to sync
                                preferencesEditor.putBoolean("SmartSync", true);
                                preferencesEditor.apply();
                            }
                            // Flips the current state. If master sync is on, it is switched off
                            // now and the Disable broadcast is scheduled. Otherwise it is switched
                            // on and the Enable broadcast is scheduled.
                            if (ContentResolver.getMasterSyncAutomatically()) {
                                scheduleSmartSyncOff(context);
                            } else {
                                scheduleSmartSyncOn(context);
                            }
                        }
                        // Skipped once the preset is in place (SmartBrightness and AutoMode true,
                        // DayMode and NightMode false), so brightness is written only on a run
                        // where some of those still differ.
                        if (!smartBrightness || !autoMode || dayMode || nightMode) {
                            // Daytime table, hours 8–19, on the 0–255 SCREEN_BRIGHTNESS scale: 70
                            // % and above gives 110, 50–69 gives 90, 20–49 gives 70, 10–19 gives
                            // 50, and 9 or less gives 30. A fractional percent between bounds,
                            // such as 69.5, sets nothing.
                            if (isDaytime()) {
                                if (batteryPercent >= 70) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 110);
                                } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 90);
                                } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 70);
                                } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);
                                } else if (batteryPercent <= 9) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 30);
                                }
                            } else if (isNighttime()) {
                                // Night table, hours 20–7, stepping down through 80, 65, 50, 35
                                // and 20. For example, 45 % at 22:00 gives 50. With batteryPercent
                                // still 0 before any broadcast, the result is 20.
                                if (batteryPercent >= 70) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 80);
                                } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 65);
                                } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);
                                } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 35);
                                } else if (batteryPercent <= 9) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 20);
                                }
                            }
                            // AutoMode is set and DayMode and NightMode are cleared, so only
                            // automatic mode remains selected.
                            if (!autoMode) {
                                preferencesEditor.putBoolean("AutoMode", true);
                                preferencesEditor.apply();
                            }
                            if (dayMode) {
                                preferencesEditor.putBoolean("DayMode", false);
                                preferencesEditor.apply();
                            }
                            if (nightMode) {
                                preferencesEditor.putBoolean("NightMode", false);
                                preferencesEditor.apply();
                            }
                            if (!smartBrightness) {
                                preferencesEditor.putBoolean("SmartBrightness", true);
                                preferencesEditor.apply();
                            }
                        }
                        // While charging, these sound presets are only recorded. The on-battery
                        // branches perform the muting.
                        if (!smartSound || !muteSystemSound || !muteNotificationSound) {
                            if (!muteSystemSound) {
                                preferencesEditor.putBoolean("MuteSystemSound", true);
                                preferencesEditor.apply();
                            }
                            if (!muteNotificationSound) {
                                preferencesEditor.putBoolean("MuteNotificationSound", true);
                                preferencesEditor.apply();
                            }
                            if (!smartSound) {
                                preferencesEditor.putBoolean("SmartSound", true);
                                preferencesEditor.apply();
                            }
                        }
                        // The root charging branch only records the extra presets. TurnOnNFC and
                        // TurnOnBluetooth end false and the other flags in this group end true.
                        // Airplane mode, ringer and Bluetooth are acted on only in the on-battery
                        // branches.
                        if (!turnOnAirplaneMode || !turnOffAirplaneMode || !turnOffNfc ||
                                turnOnNfc || !extraOptimization || !turnOffBluetooth ||
                                turnOnBluetooth || !silentMode || !normalMode ||
                                !turnOffScreenAutoRotate) {
                            if (!turnOnAirplaneMode) {
                                preferencesEditor.putBoolean("TurnOnAirplaneMode", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOffAirplaneMode) {
                                preferencesEditor.putBoolean("TurnOffAirplaneMode", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOffNfc) {
                                preferencesEditor.putBoolean("TurnOffNFC", true);
                                preferencesEditor.apply();
                            }
                            if (turnOnNfc) {
                                preferencesEditor.putBoolean("TurnOnNFC", false);
                                preferencesEditor.apply();
                            }
                            // Both Bluetooth flags are written only when an adapter exists,
                            // matching the guard in the charging group above.
                            if (bluetoothAdapter != null) {
                                if (!turnOffBluetooth) {
                                    preferencesEditor.putBoolean("TurnOffBluetooth", true);
                                    preferencesEditor.apply();
                                }
                                if (turnOnBluetooth) {
                                    preferencesEditor.putBoolean("TurnOnBluetooth", false);
                                    preferencesEditor.apply();
                                }
                            }
                            if (!silentMode) {
                                preferencesEditor.putBoolean("SilentMode", true);
                                preferencesEditor.apply();
                            }
                            if (!normalMode) {
                                preferencesEditor.putBoolean("NormalMode", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOffScreenAutoRotate) {
                                preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                                preferencesEditor.apply();
                            }
                            if (!extraOptimization) {
                                preferencesEditor.putBoolean("ExtraOptimization", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Saves SmartGPS and TurnOffGPS true and TurnOnGPS false. This group
                        // changes no location setting itself.
                        if (!smartGps || turnOnGps || !turnOffGps) {
                            if (!smartGps) {
                                preferencesEditor.putBoolean("SmartGPS", true);
                                preferencesEditor.apply();
                            }
                            if (turnOnGps) {
                                preferencesEditor.putBoolean("TurnOnGPS", false);
                                preferencesEditor.apply();
                            }
                            if (!turnOffGps) {
                                preferencesEditor.putBoolean("TurnOffGPS", true);
                                preferencesEditor.apply();
                            }
                        }
                        // If the cellular presets are already in place (SmartCellular and
                        // TurnOffMobileData true, TurnOnMobileData false), the task stops here.
                        // Returning also skips the TurnOffMobileData write after the branches.
                        if (smartCellular && !turnOnMobileData && turnOffMobileData)
                            return null;
                        if (!smartCellular) {
                            preferencesEditor.putBoolean("SmartCellular", true);
                            preferencesEditor.apply();
                        }
                        if (turnOnMobileData) {
                            preferencesEditor.putBoolean("TurnOnMobileData", false);
                            preferencesEditor.apply();
                        }
                        // When TurnOffMobileData was already true, the task returns here after
                        // setting the other two flags. The write after the branches is therefore
                        // reached only when it was false at load.
                        if (turnOffMobileData) {
                            return null;
                        }
                    } else {
                        // On battery, the charging presets are only recorded, with no device
                        // action. PCTurnOffBluetooth again needs an adapter before it is written.
                        if (!pcTurnOffGps || !pcTurnOffMobileData ||
                                !pcTurnOffNfc || !powerCharging ||
                                !pcTurnOffWifi || !pcTurnOffBluetooth ||
                                !pcTurnOffScreenAutoRotate || !pcMuteSystemSound ||
                                !pcMuteNotificationSound || !pcMuteAlarm ||
                                !pcMuteMusic) {
                            if (!pcTurnOffGps) {
                                preferencesEditor.putBoolean("PCTurnOffGPS", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffMobileData) {
                                preferencesEditor.putBoolean("PCTurnOffMobileData", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffNfc) {
                                preferencesEditor.putBoolean("PCTurnOffNFC", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffWifi) {
                                preferencesEditor.putBoolean("PCTurnOffWifi", true);
                                preferencesEditor.apply();
                            }
                            // Without an adapter PCTurnOffBluetooth stays false here too, so this
                            // group's condition stays true on such devices.
                            if (!pcTurnOffBluetooth) {
                                if (bluetoothAdapter != null) {
                                    preferencesEditor.putBoolean("PCTurnOffBluetooth", true);
                                    preferencesEditor.apply();
                                }
                            }
                            if (!pcMuteSystemSound) {
                                preferencesEditor.putBoolean("PCMuteSystemSound", true);
                                preferencesEditor.apply();
                            }
                            if (!pcMuteNotificationSound) {
                                preferencesEditor.putBoolean("PCMuteNotificationSound", true);
                                preferencesEditor.apply();
                            }
                            if (!pcMuteAlarm) {
                                preferencesEditor.putBoolean("PCMuteAlarm", true);
                                preferencesEditor.apply();
                            }
                            if (!pcMuteMusic) {
                                preferencesEditor.putBoolean("PCMuteMusic", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffScreenAutoRotate) {
                                preferencesEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                                preferencesEditor.apply();
                            }
                            if (!powerCharging) {
                                preferencesEditor.putBoolean("PowerCharging", true);
                                preferencesEditor.apply();
                            }
                        }
                        // The on-battery Wi-Fi group. Only the SmartWifi step acts on the device;
                        // the other three flags are simply recorded.
                        if (!smartWifi || !turnOnWifi || !turnOffWifi || !wifiProtection) {
                            if (!smartWifi) {
                                // When SmartWifi was false at load, Wi-Fi is turned on unless
                                // airplane mode is on. Views that load SmartWifi already true skip
                                // this step.
                                if (!isAirplaneModeOn(context)) {
                                    if (!wifiManager.isWifiEnabled()) {
                                        wifiManager.setWifiEnabled(true);
                                    }
                                }
                                preferencesEditor.putBoolean("SmartWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!wifiProtection) {
                                preferencesEditor.putBoolean("WifiProtection", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOnWifi) {
                                preferencesEditor.putBoolean("TurnOnWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOffWifi) {
                                preferencesEditor.putBoolean("TurnOffWifi", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Same sync preset and state flip as in the charging branch. Which alarm
                        // is scheduled depends only on the current master sync state, not on
                        // charging.
                        if (!smartSync || smartSyncTimer1 != 2 || smartSyncTimer2 != 1) {
                            if (smartSyncTimer1 != 2) {
                                preferencesEditor.putInt("SmartSyncTimer1", 2);
                                preferencesEditor.apply();
                            }
                            if (smartSyncTimer2 != 1) {
                                preferencesEditor.putInt("SmartSyncTimer2", 1);
                                preferencesEditor.apply();
                            }
                            if (!smartSync) {
                                preferencesEditor.putBoolean("SmartSync", true);
                                preferencesEditor.apply();
                            }
                            if (ContentResolver.getMasterSyncAutomatically()) {
                                scheduleSmartSyncOff(context);
                            } else {
                                scheduleSmartSyncOn(context);
                            }
                        }
                        // Same day and night brightness tables as the charging branch. Battery
                        // percent alone chooses the level, so charging state makes no difference
                        // here.
                        if (!smartBrightness || !autoMode || dayMode || nightMode) {
                            if (isDaytime()) {
                                if (batteryPercent >= 70) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 110);
                                } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 90);
                                } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 70);
                                } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);
                                } else if (batteryPercent <= 9) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 30);
                                }
                            } else if (isNighttime()) {
                                if (batteryPercent >= 70) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 80);
                                } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 65);
                                } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);
                                } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 35);
                                } else if (batteryPercent <= 9) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 20);
                                }
                            }
                            if (!autoMode) {
                                preferencesEditor.putBoolean("AutoMode", true);
                                preferencesEditor.apply();
                            }
                            if (dayMode) {
                                preferencesEditor.putBoolean("DayMode", false);
                                preferencesEditor.apply();
                            }
                            if (nightMode) {
                                preferencesEditor.putBoolean("NightMode", false);
                                preferencesEditor.apply();
                            }
                            if (!smartBrightness) {
                                preferencesEditor.putBoolean("SmartBrightness", true);
                                preferencesEditor.apply();
                            }
                        }
                        // On battery, system and notification sound are muted with
                        // adjustStreamVolume and ADJUST_MUTE. A SecurityException is logged and
                        // the flags are saved anyway.
                        if (!smartSound || !muteSystemSound || !muteNotificationSound) {
                            if (!muteSystemSound) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_SYSTEM,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("MuteSystemSound", true);
                                preferencesEditor.apply();
                            }
                            if (!muteNotificationSound) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_NOTIFICATION,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("MuteNotificationSound", true);
                                preferencesEditor.apply();
                            }
                            if (!smartSound) {
                                preferencesEditor.putBoolean("SmartSound", true);
                                preferencesEditor.apply();
                            }
                        }
                        // On battery with root, this group acts on airplane mode, NFC, Bluetooth,
                        // the ringer and auto-rotate, with each step gated by its own cached flag.
                        if (!turnOnAirplaneMode || !turnOffAirplaneMode || !turnOffNfc ||
                                turnOnNfc || !extraOptimization || !turnOffBluetooth ||
                                turnOnBluetooth || !silentMode || !normalMode ||
                                !turnOffScreenAutoRotate) {
                            if (!turnOnAirplaneMode) {
                                // Airplane mode is forced on only when it is off and
                                // batteryPercent is 10 or less. The root shell writes
                                // airplane_mode_on, in global from API 17 and in system below,
                                // then broadcasts the AIRPLANE_MODE action. For example, 8 % with
                                // airplane mode off turns it on; 10.5 % does not.
                                if (!isAirplaneModeOn(context) && batteryPercent <= 10) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        if (Settings.Global.getInt(context.getContentResolver(),
                                                Settings.Global.AIRPLANE_MODE_ON, 0) == 0) {
                                            Shell.SU.run(new String[]{
                                                    "settings put global airplane_mode_on 1",
                                                    "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                            });
                                        }
                                    } else if (Settings.System.getInt(context.getContentResolver(),
                                            Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
                                        Shell.SU.run(new String[]{
                                                "settings put system airplane_mode_on 1",
                                                "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                        });
                                    }
                                }
                                preferencesEditor.putBoolean("TurnOnAirplaneMode", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOffAirplaneMode) {
                                // The reverse step turns airplane mode off when it is on and the
                                // battery is at 11 % or more. The two thresholds split at 10 and
                                // 11, so one run never does both. A fraction between them, such as
                                // 10.5, triggers neither.
                                if (isAirplaneModeOn(context) && batteryPercent >= 11) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        if (Settings.Global.getInt(context.getContentResolver(),
                                                Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                                            Shell.SU.run(new String[]{
                                                    "settings put global airplane_mode_on 0",
                                                    "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                            });
                                        }
                                    } else if (Settings.System.getInt(context.getContentResolver(),
                                            Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                                        Shell.SU.run(new String[]{
                                                "settings put system airplane_mode_on 0",
                                                "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                        });
                                    }
                                }
                                preferencesEditor.putBoolean("TurnOffAirplaneMode", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOffNfc) {
                                preferencesEditor.putBoolean("TurnOffNFC", true);
                                preferencesEditor.apply();
                            }
                            // When TurnOnNFC was saved true and NFC is enabled, the same
                            // version-dependent service call as the charging NFC step runs through
                            // root. The flag is then cleared.
                            if (turnOnNfc) {
                                if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        if (Shell.SU.available()) {
                                            Shell.SU.run("service call nfc 5");
                                        }
                                    } else {
                                        if (Shell.SU.available()) {
                                            Shell.SU.run("service call nfc 4");
                                        }
                                    }
                                }
                                preferencesEditor.putBoolean("TurnOnNFC", false);
                                preferencesEditor.apply();
                            }
                            // Both Bluetooth steps disable an enabled adapter. TurnOffBluetooth
                            // then ends true and TurnOnBluetooth ends false.
                            if (bluetoothAdapter != null) {
                                if (!turnOffBluetooth) {
                                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                        bluetoothAdapter.disable();
                                    }
                                    preferencesEditor.putBoolean("TurnOffBluetooth", true);
                                    preferencesEditor.apply();
                                }
                                if (turnOnBluetooth) {
                                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                        bluetoothAdapter.disable();
                                    }
                                    preferencesEditor.putBoolean("TurnOnBluetooth", false);
                                    preferencesEditor.apply();
                                }
                            }
                            // The ringer is set to silent at 10 % or less, only when it is not
                            // already silent. A SecurityException from setRingerMode is logged and
                            // the flag is still saved.
                            if (!silentMode) {
                                if (batteryPercent <= 10 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                    try {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                    } catch (SecurityException error) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                }
                                preferencesEditor.putBoolean("SilentMode", true);
                                preferencesEditor.apply();
                            }
                            // The ringer is set to normal at 11 % or more, mirroring the silent
                            // threshold, so the two steps never both change the ringer in one run.
                            if (!normalMode) {
                                if (batteryPercent >= 11 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                    try {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                    } catch (SecurityException error) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                }
                                preferencesEditor.putBoolean("NormalMode", true);
                                preferencesEditor.apply();
                            }
                            // Auto-rotate is turned off through setAutoRotate and the flag saved.
                            // The canWrite check at the top of this branch allows the write.
                            if (!turnOffScreenAutoRotate) {
                                setAutoRotate(context, false);
                                preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                                preferencesEditor.apply();
                            }
                            if (!extraOptimization) {
                                preferencesEditor.putBoolean("ExtraOptimization", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Same GPS flags as the charging branch. No location change happens here.
                        if (!smartGps || turnOnGps || !turnOffGps) {
                            if (!smartGps) {
                                preferencesEditor.putBoolean("SmartGPS", true);
                                preferencesEditor.apply();
                            }
                            if (turnOnGps) {
                                preferencesEditor.putBoolean("TurnOnGPS", false);
                                preferencesEditor.apply();
                            }
                            if (!turnOffGps) {
                                preferencesEditor.putBoolean("TurnOffGPS", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Same cellular early return as the charging branch. The data-disable step
                        // below runs only when TurnOffMobileData was false.
                        if (smartCellular && !turnOnMobileData && turnOffMobileData)
                            return null;
                        if (!smartCellular) {
                            preferencesEditor.putBoolean("SmartCellular", true);
                            preferencesEditor.apply();
                        }
                        if (turnOnMobileData) {
                            preferencesEditor.putBoolean("TurnOnMobileData", false);
                            preferencesEditor.apply();
                        }
                        if (turnOffMobileData)
                            return null;
                        // Reads mobile_data the same way isMobileDataEnabled does, with a missing
                        // key counting as on. When data is on, the root shell disables it. The
                        // write after the branches then saves TurnOffMobileData true.
                        boolean mobileDataStatus;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            mobileDataStatus = Settings.Global.getInt(context.getContentResolver(),
                                    "mobile_data", 1) == 1;
                        } else
                            mobileDataStatus = Settings.Secure.getInt(context.getContentResolver(),
                                    "mobile_data", 1) == 1;
                        if (mobileDataStatus) {
                            Shell.SU.run("svc data disable");
                        }
                    }
                } else if (isCharging) {
                    // Root below API 23 has no canWrite gate. The steps match the API 23 charging
                    // branch, except that streams are muted with setStreamMute.
                    if (!pcTurnOffGps || !pcTurnOffMobileData ||
                            !pcTurnOffNfc || !powerCharging ||
                            !pcTurnOffWifi || !pcTurnOffBluetooth ||
                            !pcTurnOffScreenAutoRotate || !pcMuteSystemSound ||
                            !pcMuteNotificationSound || !pcMuteAlarm ||
                            !pcMuteMusic) {
                        // Same location step: when either provider is on, the root shell clears
                        // location providers, and the flag is saved either way.
                        if (!pcTurnOffGps) {
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Shell.SU.run(new String[]{
                                            "settings put secure location_providers_allowed -wifi",
                                            "settings put secure location_providers_allowed -network",
                                            "settings put secure location_providers_allowed -gps"
                                    });
                                } else {
                                    Shell.SU.run(
                                            "settings put secure location_providers_allowed ''"
                                    );
                                }
                            }
                            preferencesEditor.putBoolean("PCTurnOffGPS", true);
                            preferencesEditor.apply();
                        }
                        // Same data step: svc data disable through root when isMobileDataEnabled
                        // reports on.
                        if (!pcTurnOffMobileData) {
                            if (isMobileDataEnabled()) {
                                Shell.SU.run("svc data disable");
                            }
                            preferencesEditor.putBoolean("PCTurnOffMobileData", true);
                            preferencesEditor.apply();
                        }
                        // Same NFC step: the version-dependent service call runs only with an
                        // enabled adapter and a root shell.
                        if (!pcTurnOffNfc) {
                            if (nfcAdapter != null) {
                                if (nfcAdapter.isEnabled()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        if (Shell.SU.available()) {
                                            Shell.SU.run("service call nfc 5");
                                        }
                                    } else {
                                        if (Shell.SU.available()) {
                                            Shell.SU.run("service call nfc 4");
                                        }
                                    }
                                }
                            }
                            preferencesEditor.putBoolean("PCTurnOffNFC", true);
                            preferencesEditor.apply();
                        }
                        // Wi-Fi is switched off through WifiManager if it is on, and the flag is
                        // saved either way.
                        if (!pcTurnOffWifi) {
                            if (wifiManager.isWifiEnabled()) {
                                wifiManager.setWifiEnabled(false);
                            }
                            preferencesEditor.putBoolean("PCTurnOffWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffBluetooth) {
                            if (bluetoothAdapter != null) {
                                if (bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.disable();
                                }
                                preferencesEditor.putBoolean("PCTurnOffBluetooth", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Below API 23 the deprecated setStreamMute is used, since ADJUST_MUTE
                        // exists only from API 23. A SecurityException is logged and the flag is
                        // still saved.
                        if (!pcMuteSystemSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("PCMuteSystemSound", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteNotificationSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("PCMuteNotificationSound", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteAlarm) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("PCMuteAlarm", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteMusic) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("PCMuteMusic", true);
                            preferencesEditor.apply();
                        }
                        // There is no canWrite gate below API 23, so setAutoRotate is called
                        // directly here.
                        if (!pcTurnOffScreenAutoRotate) {
                            setAutoRotate(context, false);
                            preferencesEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                            preferencesEditor.apply();
                        }
                        if (!powerCharging) {
                            preferencesEditor.putBoolean("PowerCharging", true);
                            preferencesEditor.apply();
                        }
                    }
                    // As in the other charging branches, the Wi-Fi presets are only recorded.
                    if (!smartWifi || !turnOnWifi || !turnOffWifi || !wifiProtection) {
                        if (!smartWifi) {
                            preferencesEditor.putBoolean("SmartWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!wifiProtection) {
                            preferencesEditor.putBoolean("WifiProtection", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOnWifi) {
                            preferencesEditor.putBoolean("TurnOnWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffWifi) {
                            preferencesEditor.putBoolean("TurnOffWifi", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Same sync preset and flip. The timers are saved before scheduling, so the
                    // alarms use 3 hours and 10 minutes.
                    if (!smartSync || smartSyncTimer1 != 2 || smartSyncTimer2 != 1) {
                        if (smartSyncTimer1 != 2) {
                            preferencesEditor.putInt("SmartSyncTimer1", 2);
                            preferencesEditor.apply();
                        }
                        if (smartSyncTimer2 != 1) {
                            preferencesEditor.putInt("SmartSyncTimer2", 1);
                            preferencesEditor.apply();
                        }
                        if (!smartSync) {
                            //Permit to sync
                            preferencesEditor.putBoolean("SmartSync", true);
                            preferencesEditor.apply();
                        }
                        if (ContentResolver.getMasterSyncAutomatically()) {
                            scheduleSmartSyncOff(context);
                        } else {
                            scheduleSmartSyncOn(context);
                        }
                    }
                    // Same brightness tables. Only the current hour and batteryPercent choose the
                    // level.
                    if (!smartBrightness || !autoMode || dayMode || nightMode) {
                        if (isDaytime()) {
                            if (batteryPercent >= 70) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 110);
                            } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 90);
                            } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 70);
                            } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 50);
                            } else if (batteryPercent <= 9) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 30);
                            }
                        } else if (isNighttime()) {
                            if (batteryPercent >= 70) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 80);
                            } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 65);
                            } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 50);
                            } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 35);
                            } else if (batteryPercent <= 9) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 20);
                            }
                        }
                        if (!autoMode) {
                            preferencesEditor.putBoolean("AutoMode", true);
                            preferencesEditor.apply();
                        }
                        if (dayMode) {
                            preferencesEditor.putBoolean("DayMode", false);
                            preferencesEditor.apply();
                        }
                        if (nightMode) {
                            preferencesEditor.putBoolean("NightMode", false);
                            preferencesEditor.apply();
                        }
                        if (!smartBrightness) {
                            preferencesEditor.putBoolean("SmartBrightness", true);
                            preferencesEditor.apply();
                        }
                    }
                    // While charging on older versions, the sound presets are only recorded.
                    if (!smartSound || !muteSystemSound || !muteNotificationSound) {
                        if (!muteSystemSound) {
                            preferencesEditor.putBoolean("MuteSystemSound", true);
                            preferencesEditor.apply();
                        }
                        if (!muteNotificationSound) {
                            preferencesEditor.putBoolean("MuteNotificationSound", true);
                            preferencesEditor.apply();
                        }
                        if (!smartSound) {
                            preferencesEditor.putBoolean("SmartSound", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Records the extra presets only. Airplane mode, NFC, Bluetooth, the ringer
                    // and auto-rotate are acted on when on battery.
                    if (!turnOnAirplaneMode || !turnOffAirplaneMode || !turnOffNfc ||
                            turnOnNfc || !extraOptimization || !turnOffBluetooth ||
                            turnOnBluetooth || !silentMode || !normalMode ||
                            !turnOffScreenAutoRotate) {
                        if (!turnOnAirplaneMode) {
                            preferencesEditor.putBoolean("TurnOnAirplaneMode", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffAirplaneMode) {
                            preferencesEditor.putBoolean("TurnOffAirplaneMode", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffNfc) {
                            preferencesEditor.putBoolean("TurnOffNFC", true);
                            preferencesEditor.apply();
                        }
                        if (turnOnNfc) {
                            preferencesEditor.putBoolean("TurnOnNFC", false);
                            preferencesEditor.apply();
                        }
                        if (bluetoothAdapter != null) {
                            if (!turnOffBluetooth) {
                                preferencesEditor.putBoolean("TurnOffBluetooth", true);
                                preferencesEditor.apply();
                            }
                            if (turnOnBluetooth) {
                                preferencesEditor.putBoolean("TurnOnBluetooth", false);
                                preferencesEditor.apply();
                            }
                        }
                        if (!silentMode) {
                            preferencesEditor.putBoolean("SilentMode", true);
                            preferencesEditor.apply();
                        }
                        if (!normalMode) {
                            preferencesEditor.putBoolean("NormalMode", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffScreenAutoRotate) {
                            preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                            preferencesEditor.apply();
                        }
                        if (!extraOptimization) {
                            preferencesEditor.putBoolean("ExtraOptimization", true);
                            preferencesEditor.apply();
                        }
                    }
                    // GPS flags only, as in the other branches.
                    if (!smartGps || turnOnGps || !turnOffGps) {
                        if (!smartGps) {
                            preferencesEditor.putBoolean("SmartGPS", true);
                            preferencesEditor.apply();
                        }
                        if (turnOnGps) {
                            preferencesEditor.putBoolean("TurnOnGPS", false);
                            preferencesEditor.apply();
                        }
                        if (!turnOffGps) {
                            preferencesEditor.putBoolean("TurnOffGPS", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Cellular presets: this early return and the one after it leave the final
                    // TurnOffMobileData write to runs where that flag was false.
                    if (smartCellular && !turnOnMobileData && turnOffMobileData)
                        return null;
                    if (!smartCellular) {
                        preferencesEditor.putBoolean("SmartCellular", true);
                        preferencesEditor.apply();
                    }
                    if (turnOnMobileData) {
                        preferencesEditor.putBoolean("TurnOnMobileData", false);
                        preferencesEditor.apply();
                    }
                    if (turnOffMobileData)
                        return null;
                } else {
                    // Root below API 23 on battery: the same steps as the API 23 on-battery
                    // branch, with setStreamMute for the two sound mutes and no canWrite gate.
                    if (!pcTurnOffGps || !pcTurnOffMobileData ||
                            !pcTurnOffNfc || !powerCharging ||
                            !pcTurnOffWifi || !pcTurnOffBluetooth ||
                            !pcTurnOffScreenAutoRotate || !pcMuteSystemSound ||
                            !pcMuteNotificationSound || !pcMuteAlarm ||
                            !pcMuteMusic) {
                        if (!pcTurnOffGps) {
                            preferencesEditor.putBoolean("PCTurnOffGPS", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffMobileData) {
                            preferencesEditor.putBoolean("PCTurnOffMobileData", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffNfc) {
                            preferencesEditor.putBoolean("PCTurnOffNFC", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffWifi) {
                            preferencesEditor.putBoolean("PCTurnOffWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffBluetooth) {
                            if (bluetoothAdapter != null) {
                                preferencesEditor.putBoolean("PCTurnOffBluetooth", true);
                                preferencesEditor.apply();
                            }
                        }
                        if (!pcMuteSystemSound) {
                            preferencesEditor.putBoolean("PCMuteSystemSound", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteNotificationSound) {
                            preferencesEditor.putBoolean("PCMuteNotificationSound", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteAlarm) {
                            preferencesEditor.putBoolean("PCMuteAlarm", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteMusic) {
                            preferencesEditor.putBoolean("PCMuteMusic", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffScreenAutoRotate) {
                            preferencesEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                            preferencesEditor.apply();
                        }
                        if (!powerCharging) {
                            preferencesEditor.putBoolean("PowerCharging", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Wi-Fi is turned on when SmartWifi was false and airplane mode is off. The
                    // other Wi-Fi flags are just recorded.
                    if (!smartWifi || !turnOnWifi || !turnOffWifi || !wifiProtection) {
                        if (!smartWifi) {
                            if (!isAirplaneModeOn(context)) {
                                if (!wifiManager.isWifiEnabled()) {
                                    wifiManager.setWifiEnabled(true);
                                }
                            }
                            preferencesEditor.putBoolean("SmartWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!wifiProtection) {
                            preferencesEditor.putBoolean("WifiProtection", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOnWifi) {
                            preferencesEditor.putBoolean("TurnOnWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffWifi) {
                            preferencesEditor.putBoolean("TurnOffWifi", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Same sync preset. The Disable or Enable alarm is chosen from the current
                    // master sync state.
                    if (!smartSync || smartSyncTimer1 != 2 || smartSyncTimer2 != 1) {
                        if (smartSyncTimer1 != 2) {
                            preferencesEditor.putInt("SmartSyncTimer1", 2);
                            preferencesEditor.apply();
                        }
                        if (smartSyncTimer2 != 1) {
                            preferencesEditor.putInt("SmartSyncTimer2", 1);
                            preferencesEditor.apply();
                        }
                        if (!smartSync) {
                            preferencesEditor.putBoolean("SmartSync", true);
                            preferencesEditor.apply();
                        }
                        if (ContentResolver.getMasterSyncAutomatically()) {
                            scheduleSmartSyncOff(context);
                        } else {
                            scheduleSmartSyncOn(context);
                        }
                    }
                    // Same day and night brightness tables, chosen by the current hour and
                    // batteryPercent.
                    if (!smartBrightness || !autoMode || dayMode || nightMode) {
                        if (isDaytime()) {
                            if (batteryPercent >= 70) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 110);
                            } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 90);
                            } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 70);
                            } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 50);
                            } else if (batteryPercent <= 9) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 30);
                            }
                        } else if (isNighttime()) {
                            if (batteryPercent >= 70) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 80);
                            } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 65);
                            } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 50);
                            } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 35);
                            } else if (batteryPercent <= 9) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 20);
                            }
                        }
                        if (!autoMode) {
                            preferencesEditor.putBoolean("AutoMode", true);
                            preferencesEditor.apply();
                        }
                        if (dayMode) {
                            preferencesEditor.putBoolean("DayMode", false);
                            preferencesEditor.apply();
                        }
                        if (nightMode) {
                            preferencesEditor.putBoolean("NightMode", false);
                            preferencesEditor.apply();
                        }
                        if (!smartBrightness) {
                            preferencesEditor.putBoolean("SmartBrightness", true);
                            preferencesEditor.apply();
                        }

                    }
                    // System and notification sound are muted with setStreamMute on these older
                    // versions, and the flags are saved even if a SecurityException was logged.
                    if (!smartSound || !muteSystemSound || !muteNotificationSound) {
                        if (!muteSystemSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("MuteSystemSound", true);
                            preferencesEditor.apply();
                        }
                        if (!muteNotificationSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("MuteNotificationSound", true);
                            preferencesEditor.apply();
                        }
                        if (!smartSound) {
                            preferencesEditor.putBoolean("SmartSound", true);
                            preferencesEditor.apply();
                        }
                    }
                    if (!turnOnAirplaneMode || !turnOffAirplaneMode || !turnOffNfc ||
                            turnOnNfc || !extraOptimization || !turnOffBluetooth ||
                            turnOnBluetooth || !silentMode || !normalMode ||
                            !turnOffScreenAutoRotate) {
                        // Airplane mode is forced on at 10 % or less when it is off. From API 17
                        // the root command writes the global table; on API 16 and below it writes
                        // the system table.
                        if (!turnOnAirplaneMode) {
                            if (!isAirplaneModeOn(context) && batteryPercent <= 10) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    if (Settings.Global.getInt(context.getContentResolver(),
                                            Settings.Global.AIRPLANE_MODE_ON, 0) == 0) {
                                        Shell.SU.run(new String[]{
                                                "settings put global airplane_mode_on 1",
                                                "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                        });
                                    }
                                } else if (Settings.System.getInt(context.getContentResolver(),
                                        Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
                                    Shell.SU.run(new String[]{
                                            "settings put system airplane_mode_on 1",
                                            "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                    });
                                }
                            }
                            preferencesEditor.putBoolean("TurnOnAirplaneMode", true);
                            preferencesEditor.apply();
                        }
                        // Airplane mode is turned off at 11 % or more when it is on, through the
                        // same table choice as the step above.
                        if (!turnOffAirplaneMode) {
                            if (isAirplaneModeOn(context) && batteryPercent >= 11) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    if (Settings.Global.getInt(context.getContentResolver(),
                                            Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                                        Shell.SU.run(new String[]{
                                                "settings put global airplane_mode_on 0",
                                                "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                        });
                                    }
                                } else if (Settings.System.getInt(context.getContentResolver(),
                                        Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                                    Shell.SU.run(new String[]{
                                            "settings put system airplane_mode_on 0",
                                            "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                    });
                                }
                            }
                            preferencesEditor.putBoolean("TurnOffAirplaneMode", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffNfc) {
                            preferencesEditor.putBoolean("TurnOffNFC", true);
                            preferencesEditor.apply();
                        }
                        // When TurnOnNFC was saved true and NFC is enabled, the version-dependent
                        // service call runs, and the flag is then cleared.
                        if (turnOnNfc) {
                            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    if (Shell.SU.available()) {
                                        Shell.SU.run("service call nfc 5");
                                    }
                                } else {
                                    if (Shell.SU.available()) {
                                        Shell.SU.run("service call nfc 4");
                                    }
                                }
                            }
                            preferencesEditor.putBoolean("TurnOnNFC", false);
                            preferencesEditor.apply();
                        }
                        // Both Bluetooth steps disable an adapter that is on and save
                        // TurnOffBluetooth true and TurnOnBluetooth false.
                        if (bluetoothAdapter != null) {
                            if (!turnOffBluetooth) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.disable();
                                }
                                preferencesEditor.putBoolean("TurnOffBluetooth", true);
                                preferencesEditor.apply();
                            }
                            if (turnOnBluetooth) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.disable();
                                }
                                preferencesEditor.putBoolean("TurnOnBluetooth", false);
                                preferencesEditor.apply();
                            }
                        }
                        // The ringer goes silent at 10 % or less and normal at 11 % or more, each
                        // only when it differs. Failures are logged and the flags saved.
                        if (!silentMode) {
                            if (batteryPercent <= 10 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                try {
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            preferencesEditor.putBoolean("SilentMode", true);
                            preferencesEditor.apply();
                        }
                        if (!normalMode) {
                            if (batteryPercent >= 11 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                try {
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            preferencesEditor.putBoolean("NormalMode", true);
                            preferencesEditor.apply();
                        }
                        // Auto-rotate off through setAutoRotate, with no canWrite gate on these
                        // versions.
                        if (!turnOffScreenAutoRotate) {
                            setAutoRotate(context, false);
                            preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                            preferencesEditor.apply();
                        }
                        if (!extraOptimization) {
                            preferencesEditor.putBoolean("ExtraOptimization", true);
                            preferencesEditor.apply();
                        }
                    }
                    if (!smartGps || turnOnGps || !turnOffGps) {
                        if (!smartGps) {
                            preferencesEditor.putBoolean("SmartGPS", true);
                            preferencesEditor.apply();
                        }
                        if (turnOnGps) {
                            preferencesEditor.putBoolean("TurnOnGPS", false);
                            preferencesEditor.apply();
                        }
                        if (!turnOffGps) {
                            preferencesEditor.putBoolean("TurnOffGPS", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Same cellular early returns. The data step below runs only when
                    // TurnOffMobileData was false at load.
                    if (smartCellular && !turnOnMobileData && turnOffMobileData)
                        return null;
                    if (!smartCellular) {
                        preferencesEditor.putBoolean("SmartCellular", true);
                        preferencesEditor.apply();
                    }
                    if (turnOnMobileData) {
                        preferencesEditor.putBoolean("TurnOnMobileData", false);
                        preferencesEditor.apply();
                    }
                    if (turnOffMobileData)
                        return null;
                    // Reads mobile_data from Global from API 17 and from Secure below. A missing
                    // key counts as on, and data is then disabled through the root shell.
                    boolean mobileDataStatus;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mobileDataStatus = Settings.Global.getInt(context.getContentResolver(),
                                "mobile_data", 1) == 1;
                    } else
                        mobileDataStatus = Settings.Secure.getInt(context.getContentResolver(),
                                "mobile_data", 1) == 1;
                    if (mobileDataStatus) {
                        Shell.SU.run("svc data disable");
                    }
                }
                // Reached only from root branches that did not return early, which means
                // TurnOffMobileData was false when the view loaded. It is saved true after the
                // data step.
                preferencesEditor.putBoolean("TurnOffMobileData", true);
                preferencesEditor.apply();
            } else {
                // Without a root shell only the settings reachable through the SDK are changed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The same write-settings gate applies without root. Missing access ends the
                    // task before any change.
                    if (!Settings.System.canWrite(context)) {
                        return null;
                    } else if (isCharging) {
                        // Without root, the GPS, mobile data and NFC charging presets are neither
                        // acted on nor recorded, which is why their flags are absent from this
                        // condition.
                        if (!powerCharging || !pcTurnOffWifi || !pcTurnOffBluetooth ||
                                !pcTurnOffScreenAutoRotate || !pcMuteSystemSound ||
                                !pcMuteNotificationSound || !pcMuteAlarm ||
                                !pcMuteMusic) {
                            if (!pcTurnOffWifi) {
                                if (wifiManager.isWifiEnabled()) {
                                    wifiManager.setWifiEnabled(false);
                                }
                                preferencesEditor.putBoolean("PCTurnOffWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffBluetooth) {
                                if (bluetoothAdapter != null) {
                                    if (bluetoothAdapter.isEnabled()) {
                                        bluetoothAdapter.disable();
                                    }
                                    preferencesEditor.putBoolean("PCTurnOffBluetooth", true);
                                    preferencesEditor.apply();
                                }
                            }
                            // Muting on API 23 and later without root uses adjustStreamVolume with
                            // ADJUST_MUTE. A SecurityException is logged and the flag is saved.
                            if (!pcMuteSystemSound) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_SYSTEM,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("PCMuteSystemSound", true);
                                preferencesEditor.apply();
                            }
                            if (!pcMuteNotificationSound) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_NOTIFICATION,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("PCMuteNotificationSound", true);
                                preferencesEditor.apply();
                            }
                            if (!pcMuteAlarm) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_ALARM,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                // A separate editor from preferences.edit() writes to the same
                                // preferences. The shared editor is applied after each put, so it
                                // holds no pending change that this one could drop.
                                SharedPreferences.Editor alarmEditor = preferences.edit();
                                alarmEditor.putBoolean("PCMuteAlarm", true);
                                alarmEditor.apply();
                            }
                            if (!pcMuteMusic) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_MUSIC,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("PCMuteMusic", true);
                                preferencesEditor.apply();
                            }
                            // Auto-rotate is turned off through setAutoRotate, which the canWrite
                            // check above allows.
                            if (!pcTurnOffScreenAutoRotate) {
                                setAutoRotate(context, false);
                                preferencesEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                                preferencesEditor.apply();
                            }
                            if (!powerCharging) {
                                preferencesEditor.putBoolean("PowerCharging", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Charging without root: the Wi-Fi presets are only recorded.
                        if (!smartWifi || !turnOnWifi || !turnOffWifi || !wifiProtection) {
                            if (!smartWifi) {
                                preferencesEditor.putBoolean("SmartWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!wifiProtection) {
                                preferencesEditor.putBoolean("WifiProtection", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOnWifi) {
                                preferencesEditor.putBoolean("TurnOnWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOffWifi) {
                                preferencesEditor.putBoolean("TurnOffWifi", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Same sync preset and flip as the root branches. Scheduling alarms and
                        // toggling master sync need no root.
                        if (!smartSync || smartSyncTimer1 != 2 || smartSyncTimer2 != 1) {
                            if (smartSyncTimer1 != 2) {
                                preferencesEditor.putInt("SmartSyncTimer1", 2);
                                preferencesEditor.apply();
                            }
                            if (smartSyncTimer2 != 1) {
                                preferencesEditor.putInt("SmartSyncTimer2", 1);
                                preferencesEditor.apply();
                            }
                            if (!smartSync) {
                                preferencesEditor.putBoolean("SmartSync", true);
                                preferencesEditor.apply();
                            }
                            if (ContentResolver.getMasterSyncAutomatically()) {
                                scheduleSmartSyncOff(context);
                            } else {
                                scheduleSmartSyncOn(context);
                            }
                        }
                        // Same day and night brightness tables. The canWrite check above permits
                        // these writes.
                        if (!smartBrightness || !autoMode || dayMode || nightMode) {
                            if (isDaytime()) {
                                if (batteryPercent >= 70) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 110);
                                } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 90);
                                } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 70);
                                } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);
                                } else if (batteryPercent <= 9) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 30);
                                }
                            } else if (isNighttime()) {
                                if (batteryPercent >= 70) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 80);
                                } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 65);
                                } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);
                                } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 35);
                                } else if (batteryPercent <= 9) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 20);
                                }
                            }
                            if (!autoMode) {
                                preferencesEditor.putBoolean("AutoMode", true);
                                preferencesEditor.apply();
                            }
                            if (dayMode) {
                                preferencesEditor.putBoolean("DayMode", false);
                                preferencesEditor.apply();
                            }
                            if (nightMode) {
                                preferencesEditor.putBoolean("NightMode", false);
                                preferencesEditor.apply();
                            }
                            if (!smartBrightness) {
                                preferencesEditor.putBoolean("SmartBrightness", true);
                                preferencesEditor.apply();
                            }
                        }
                        // While charging without root, the sound presets are only recorded.
                        if (!smartSound || !muteSystemSound || !muteNotificationSound) {
                            if (!muteSystemSound) {
                                preferencesEditor.putBoolean("MuteSystemSound", true);
                                preferencesEditor.apply();
                            }
                            if (!muteNotificationSound) {
                                preferencesEditor.putBoolean("MuteNotificationSound", true);
                                preferencesEditor.apply();
                            }
                            if (!smartSound) {
                                preferencesEditor.putBoolean("SmartSound", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Without root there are no airplane mode or NFC steps. If the remaining
                        // extra presets are already in place, the task returns and skips the
                        // ExtraOptimization write after the branches.
                        if (extraOptimization && turnOffBluetooth && !turnOnBluetooth &&
                                silentMode && normalMode && turnOffScreenAutoRotate)
                            return null;
                        // Bluetooth flags are only recorded while charging, and only when an
                        // adapter exists.
                        if (bluetoothAdapter != null) {
                            if (!turnOffBluetooth) {
                                preferencesEditor.putBoolean("TurnOffBluetooth", true);
                                preferencesEditor.apply();
                            }
                            if (turnOnBluetooth) {
                                preferencesEditor.putBoolean("TurnOnBluetooth", false);
                                preferencesEditor.apply();
                            }
                        }
                        if (!silentMode) {
                            preferencesEditor.putBoolean("SilentMode", true);
                            preferencesEditor.apply();
                        }
                        if (!normalMode) {
                            preferencesEditor.putBoolean("NormalMode", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffScreenAutoRotate) {
                            preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                            preferencesEditor.apply();
                        }
                        // When ExtraOptimization was already true, the task returns here, so the
                        // final write happens only when it was false at load.
                        if (extraOptimization)
                            return null;
                    } else {
                        // On battery without root: the charging presets are recorded with no
                        // device action.
                        if (!powerCharging || !pcTurnOffWifi || !pcTurnOffBluetooth ||
                                !pcTurnOffScreenAutoRotate || !pcMuteSystemSound ||
                                !pcMuteNotificationSound || !pcMuteAlarm ||
                                !pcMuteMusic) {
                            if (!pcTurnOffWifi) {
                                preferencesEditor.putBoolean("PCTurnOffWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffBluetooth) {
                                if (bluetoothAdapter != null) {
                                    preferencesEditor.putBoolean("PCTurnOffBluetooth", true);
                                    preferencesEditor.apply();
                                }
                            }
                            if (!pcMuteSystemSound) {
                                preferencesEditor.putBoolean("PCMuteSystemSound", true);
                                preferencesEditor.apply();
                            }
                            if (!pcMuteNotificationSound) {
                                preferencesEditor.putBoolean("PCMuteNotificationSound", true);
                                preferencesEditor.apply();
                            }
                            if (!pcMuteAlarm) {
                                preferencesEditor.putBoolean("PCMuteAlarm", true);
                                preferencesEditor.apply();
                            }
                            if (!pcMuteMusic) {
                                preferencesEditor.putBoolean("PCMuteMusic", true);
                                preferencesEditor.apply();
                            }
                            if (!pcTurnOffScreenAutoRotate) {
                                preferencesEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                                preferencesEditor.apply();
                            }
                            if (!powerCharging) {
                                preferencesEditor.putBoolean("PowerCharging", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Wi-Fi is turned on when SmartWifi was false and airplane mode is off.
                        // This is the only Wi-Fi device action on battery.
                        if (!smartWifi || !turnOnWifi || !turnOffWifi || !wifiProtection) {
                            if (!smartWifi) {
                                if (!isAirplaneModeOn(context)) {
                                    if (!wifiManager.isWifiEnabled()) {
                                        wifiManager.setWifiEnabled(true);
                                    }
                                }
                                preferencesEditor.putBoolean("SmartWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!wifiProtection) {
                                preferencesEditor.putBoolean("WifiProtection", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOnWifi) {
                                preferencesEditor.putBoolean("TurnOnWifi", true);
                                preferencesEditor.apply();
                            }
                            if (!turnOffWifi) {
                                preferencesEditor.putBoolean("TurnOffWifi", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Same sync preset and state flip.
                        if (!smartSync || smartSyncTimer1 != 2 || smartSyncTimer2 != 1) {
                            if (smartSyncTimer1 != 2) {
                                preferencesEditor.putInt("SmartSyncTimer1", 2);
                                preferencesEditor.apply();
                            }
                            if (smartSyncTimer2 != 1) {
                                preferencesEditor.putInt("SmartSyncTimer2", 1);
                                preferencesEditor.apply();
                            }
                            if (!smartSync) {
                                preferencesEditor.putBoolean("SmartSync", true);
                                preferencesEditor.apply();
                            }
                            if (ContentResolver.getMasterSyncAutomatically()) {
                                scheduleSmartSyncOff(context);
                            } else {
                                scheduleSmartSyncOn(context);
                            }
                        }
                        // Same brightness tables, gated by the canWrite check at the top of this
                        // branch.
                        if (!smartBrightness || !autoMode || dayMode || nightMode) {
                            if (isDaytime()) {
                                if (batteryPercent >= 70) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 110);
                                } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 90);
                                } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 70);
                                } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);
                                } else if (batteryPercent <= 9) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 30);
                                }
                            } else if (isNighttime()) {
                                if (batteryPercent >= 70) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 80);
                                } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 65);
                                } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 50);
                                } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 35);
                                } else if (batteryPercent <= 9) {
                                    Settings.System.putInt(contentResolver,
                                            Settings.System.SCREEN_BRIGHTNESS, 20);
                                }
                            }
                            if (!autoMode) {
                                preferencesEditor.putBoolean("AutoMode", true);
                                preferencesEditor.apply();
                            }
                            if (dayMode) {
                                preferencesEditor.putBoolean("DayMode", false);
                                preferencesEditor.apply();
                            }
                            if (nightMode) {
                                preferencesEditor.putBoolean("NightMode", false);
                                preferencesEditor.apply();
                            }
                            if (!smartBrightness) {
                                preferencesEditor.putBoolean("SmartBrightness", true);
                                preferencesEditor.apply();
                            }
                        }
                        // System and notification streams are muted with adjustStreamVolume and
                        // ADJUST_MUTE. Failures are logged and the flags saved.
                        if (!smartSound || !muteSystemSound || !muteNotificationSound) {
                            if (!muteSystemSound) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_SYSTEM,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("MuteSystemSound", true);
                                preferencesEditor.apply();
                            }
                            if (!muteNotificationSound) {
                                try {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_NOTIFICATION,
                                            AudioManager.ADJUST_MUTE,
                                            0
                                    );
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                                preferencesEditor.putBoolean("MuteNotificationSound", true);
                                preferencesEditor.apply();
                            }
                            if (!smartSound) {
                                preferencesEditor.putBoolean("SmartSound", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Same early return as the charging branch when the extra presets other
                        // than airplane mode and NFC are already set.
                        if (extraOptimization && turnOffBluetooth && !turnOnBluetooth &&
                                silentMode && normalMode && turnOffScreenAutoRotate)
                            return null;
                        if (bluetoothAdapter != null) {
                            if (!turnOffBluetooth) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.disable();
                                }
                                preferencesEditor.putBoolean("TurnOffBluetooth", true);
                                preferencesEditor.apply();
                            }
                            if (turnOnBluetooth) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.disable();
                                }
                                preferencesEditor.putBoolean("TurnOnBluetooth", false);
                                preferencesEditor.apply();
                            }
                        }
                        // The ringer goes silent at 10 % or less when it is not already silent.
                        // The next step sets it back to normal at 11 % or more.
                        if (!silentMode) {
                            if (batteryPercent <= 10 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                try {
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            preferencesEditor.putBoolean("SilentMode", true);
                            preferencesEditor.apply();
                        }
                        if (!normalMode) {
                            if (batteryPercent >= 11 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                try {
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                } catch (SecurityException error) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            preferencesEditor.putBoolean("NormalMode", true);
                            preferencesEditor.apply();
                        }
                        // Auto-rotate is switched off and its flag saved.
                        if (!turnOffScreenAutoRotate) {
                            setAutoRotate(context, false);
                            preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                            preferencesEditor.apply();
                        }
                        // Returns when ExtraOptimization was already true, leaving the final write
                        // to runs where it was false.
                        if (extraOptimization)
                            return null;
                    }
                } else if (isCharging) {
                    // No root and below API 23: there is no canWrite gate. Muting uses
                    // setStreamMute, and Wi-Fi and Bluetooth are switched off through their
                    // managers.
                    if (!powerCharging || !pcTurnOffWifi || !pcTurnOffBluetooth ||
                            !pcTurnOffScreenAutoRotate || !pcMuteSystemSound ||
                            !pcMuteNotificationSound || !pcMuteAlarm ||
                            !pcMuteMusic) {
                        if (!pcTurnOffWifi) {
                            if (wifiManager.isWifiEnabled()) {
                                wifiManager.setWifiEnabled(false);
                            }
                            preferencesEditor.putBoolean("PCTurnOffWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffBluetooth) {
                            if (bluetoothAdapter != null) {
                                if (bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.disable();
                                }
                                preferencesEditor.putBoolean("PCTurnOffBluetooth", true);
                                preferencesEditor.apply();
                            }
                        }
                        // Muting through the deprecated setStreamMute, as ADJUST_MUTE is
                        // unavailable below API 23. A SecurityException is logged and the flag is
                        // saved.
                        if (!pcMuteSystemSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("PCMuteSystemSound", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteNotificationSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("PCMuteNotificationSound", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteAlarm) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("PCMuteAlarm", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteMusic) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("PCMuteMusic", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffScreenAutoRotate) {
                            setAutoRotate(context, false);
                            preferencesEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                            preferencesEditor.apply();
                        }
                        if (!powerCharging) {
                            preferencesEditor.putBoolean("PowerCharging", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Wi-Fi presets are only recorded while charging.
                    if (!smartWifi || !turnOnWifi || !turnOffWifi || !wifiProtection) {
                        if (!smartWifi) {
                            preferencesEditor.putBoolean("SmartWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!wifiProtection) {
                            preferencesEditor.putBoolean("WifiProtection", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOnWifi) {
                            preferencesEditor.putBoolean("TurnOnWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffWifi) {
                            preferencesEditor.putBoolean("TurnOffWifi", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Same sync preset and state flip.
                    if (!smartSync || smartSyncTimer1 != 2 || smartSyncTimer2 != 1) {
                        if (smartSyncTimer1 != 2) {
                            preferencesEditor.putInt("SmartSyncTimer1", 2);
                            preferencesEditor.apply();
                        }
                        if (smartSyncTimer2 != 1) {
                            preferencesEditor.putInt("SmartSyncTimer2", 1);
                            preferencesEditor.apply();
                        }
                        if (!smartSync) {
                            preferencesEditor.putBoolean("SmartSync", true);
                            preferencesEditor.apply();
                        }
                        if (ContentResolver.getMasterSyncAutomatically()) {
                            scheduleSmartSyncOff(context);
                        } else {
                            scheduleSmartSyncOn(context);
                        }
                    }
                    // Same brightness tables, written without a canWrite check on these versions.
                    if (!smartBrightness || !autoMode || dayMode || nightMode) {
                        if (isDaytime()) {
                            if (batteryPercent >= 70) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 110);
                            } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 90);
                            } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 70);
                            } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 50);
                            } else if (batteryPercent <= 9) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 30);
                            }
                        } else if (isNighttime()) {
                            if (batteryPercent >= 70) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 80);
                            } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 65);
                            } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 50);
                            } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 35);
                            } else if (batteryPercent <= 9) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 20);
                            }
                        }
                        if (!autoMode) {
                            preferencesEditor.putBoolean("AutoMode", true);
                            preferencesEditor.apply();
                        }
                        if (dayMode) {
                            preferencesEditor.putBoolean("DayMode", false);
                            preferencesEditor.apply();
                        }
                        if (nightMode) {
                            preferencesEditor.putBoolean("NightMode", false);
                            preferencesEditor.apply();
                        }
                        if (!smartBrightness) {
                            preferencesEditor.putBoolean("SmartBrightness", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Sound presets recorded only, while charging.
                    if (!smartSound || !muteSystemSound || !muteNotificationSound) {
                        if (!muteSystemSound) {
                            preferencesEditor.putBoolean("MuteSystemSound", true);
                            preferencesEditor.apply();
                        }
                        if (!muteNotificationSound) {
                            preferencesEditor.putBoolean("MuteNotificationSound", true);
                            preferencesEditor.apply();
                        }
                        if (!smartSound) {
                            preferencesEditor.putBoolean("SmartSound", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Same early return when the remaining extra presets are already in place.
                    if (extraOptimization && turnOffBluetooth && !turnOnBluetooth &&
                            silentMode && normalMode && turnOffScreenAutoRotate)
                        return null;
                    if (bluetoothAdapter != null) {
                        if (!turnOffBluetooth) {
                            preferencesEditor.putBoolean("TurnOffBluetooth", true);
                            preferencesEditor.apply();
                        }
                        if (turnOnBluetooth) {
                            preferencesEditor.putBoolean("TurnOnBluetooth", false);
                            preferencesEditor.apply();
                        }
                    }
                    if (!silentMode) {
                        preferencesEditor.putBoolean("SilentMode", true);
                        preferencesEditor.apply();
                    }
                    if (!normalMode) {
                        preferencesEditor.putBoolean("NormalMode", true);
                        preferencesEditor.apply();
                    }
                    if (!turnOffScreenAutoRotate) {
                        preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                        preferencesEditor.apply();
                    }
                    // Returns when ExtraOptimization was already true.
                    if (extraOptimization)
                        return null;
                } else {
                    // No root, below API 23, on battery: the charging presets are recorded only,
                    // and the device steps that follow use plain SDK calls.
                    if (!powerCharging || !pcTurnOffWifi || !pcTurnOffBluetooth ||
                            !pcTurnOffScreenAutoRotate || !pcMuteSystemSound ||
                            !pcMuteNotificationSound || !pcMuteAlarm ||
                            !pcMuteMusic) {
                        if (!pcTurnOffWifi) {
                            preferencesEditor.putBoolean("PCTurnOffWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffBluetooth) {
                            if (bluetoothAdapter != null) {
                                preferencesEditor.putBoolean("PCTurnOffBluetooth", true);
                                preferencesEditor.apply();
                            }
                        }
                        if (!pcMuteSystemSound) {
                            preferencesEditor.putBoolean("PCMuteSystemSound", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteNotificationSound) {
                            preferencesEditor.putBoolean("PCMuteNotificationSound", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteAlarm) {
                            preferencesEditor.putBoolean("PCMuteAlarm", true);
                            preferencesEditor.apply();
                        }
                        if (!pcMuteMusic) {
                            preferencesEditor.putBoolean("PCMuteMusic", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffScreenAutoRotate) {
                            preferencesEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                            preferencesEditor.apply();
                        }
                        if (!powerCharging) {
                            preferencesEditor.putBoolean("PowerCharging", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Wi-Fi is turned on when SmartWifi was false and airplane mode is off.
                    if (!smartWifi || !turnOnWifi || !turnOffWifi || !wifiProtection) {
                        if (!smartWifi) {
                            if (!isAirplaneModeOn(context)) {
                                if (!wifiManager.isWifiEnabled()) {
                                    wifiManager.setWifiEnabled(true);
                                }
                            }
                            preferencesEditor.putBoolean("SmartWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!wifiProtection) {
                            preferencesEditor.putBoolean("WifiProtection", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOnWifi) {
                            preferencesEditor.putBoolean("TurnOnWifi", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffWifi) {
                            preferencesEditor.putBoolean("TurnOffWifi", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Same sync preset and state flip.
                    if (!smartSync || smartSyncTimer1 != 2 || smartSyncTimer2 != 1) {
                        if (smartSyncTimer1 != 2) {
                            preferencesEditor.putInt("SmartSyncTimer1", 2);
                            preferencesEditor.apply();
                        }
                        if (smartSyncTimer2 != 1) {
                            preferencesEditor.putInt("SmartSyncTimer2", 1);
                            preferencesEditor.apply();
                        }
                        if (!smartSync) {
                            preferencesEditor.putBoolean("SmartSync", true);
                            preferencesEditor.apply();
                        }
                        if (ContentResolver.getMasterSyncAutomatically()) {
                            scheduleSmartSyncOff(context);
                        } else {
                            scheduleSmartSyncOn(context);
                        }
                    }
                    // Same day and night brightness tables.
                    if (!smartBrightness || !autoMode || dayMode || nightMode) {
                        if (isDaytime()) {
                            if (batteryPercent >= 70) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 110);
                            } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 90);
                            } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 70);
                            } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 50);
                            } else if (batteryPercent <= 9) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 30);
                            }
                        } else if (isNighttime()) {
                            if (batteryPercent >= 70) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 80);
                            } else if (batteryPercent >= 50 && batteryPercent <= 69) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 65);
                            } else if (batteryPercent >= 20 && batteryPercent <= 49) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 50);
                            } else if (batteryPercent >= 10 && batteryPercent <= 19) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 35);
                            } else if (batteryPercent <= 9) {
                                Settings.System.putInt(contentResolver,
                                        Settings.System.SCREEN_BRIGHTNESS, 20);
                            }
                        }
                        if (!autoMode) {
                            preferencesEditor.putBoolean("AutoMode", true);
                            preferencesEditor.apply();
                        }
                        if (dayMode) {
                            preferencesEditor.putBoolean("DayMode", false);
                            preferencesEditor.apply();
                        }
                        if (nightMode) {
                            preferencesEditor.putBoolean("NightMode", false);
                            preferencesEditor.apply();
                        }
                        if (!smartBrightness) {
                            preferencesEditor.putBoolean("SmartBrightness", true);
                            preferencesEditor.apply();
                        }
                    }
                    // System and notification sound are muted through setStreamMute. The flags are
                    // saved even if a SecurityException was logged.
                    if (!smartSound || !muteSystemSound || !muteNotificationSound) {
                        if (!muteSystemSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("MuteSystemSound", true);
                            preferencesEditor.apply();
                        }
                        if (!muteNotificationSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            preferencesEditor.putBoolean("MuteNotificationSound", true);
                            preferencesEditor.apply();
                        }
                        if (!smartSound) {
                            preferencesEditor.putBoolean("SmartSound", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Same early return when the remaining extra presets are already in place.
                    if (extraOptimization && turnOffBluetooth && !turnOnBluetooth &&
                            silentMode && normalMode && turnOffScreenAutoRotate)
                        return null;
                    if (bluetoothAdapter != null) {
                        if (!turnOffBluetooth) {
                            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                bluetoothAdapter.disable();
                            }
                            preferencesEditor.putBoolean("TurnOffBluetooth", true);
                            preferencesEditor.apply();
                        }
                        if (turnOnBluetooth) {
                            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                bluetoothAdapter.disable();
                            }
                            preferencesEditor.putBoolean("TurnOnBluetooth", false);
                            preferencesEditor.apply();
                        }
                    }
                    // The ringer goes silent at 10 % or less and normal at 11 % or more, each only
                    // when the current mode differs.
                    if (!silentMode) {
                        if (batteryPercent <= 10 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                            try {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        preferencesEditor.putBoolean("SilentMode", true);
                        preferencesEditor.apply();
                    }
                    if (!normalMode) {
                        if (batteryPercent >= 11 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                            try {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            } catch (SecurityException error) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        preferencesEditor.putBoolean("NormalMode", true);
                        preferencesEditor.apply();
                    }
                    // Auto-rotate off through setAutoRotate.
                    if (!turnOffScreenAutoRotate) {
                        setAutoRotate(context, false);
                        preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                        preferencesEditor.apply();
                    }
                    // Returns when ExtraOptimization was already true.
                    if (extraOptimization)
                        return null;
                }
                // Reached only on non-root paths that did not return early, so ExtraOptimization
                // is saved true only when it was false at load and the SDK-only steps have run.
                preferencesEditor.putBoolean("ExtraOptimization", true);
                preferencesEditor.apply();
            }

            // The task produces no result. onPostExecute only closes the progress dialog.
            return null;
        }

        /**
         * Runs on the main thread after doInBackground, including after an early return. It uses
         * the same API 26 test as onPreExecute, so it dismisses the dialog that was actually
         * created. If the fragment is no longer visible, the dismiss is skipped.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    progressAlert.dismiss();
                } else progressDialog.dismiss();
            }
        }

        /**
         * Runs on the main thread before the background work and shows a non-cancelable progress
         * dialog. From API 26 it builds an AlertDialog around the progress_bar layout, since
         * ProgressDialog is deprecated there. Below that it uses ProgressDialog.
         */
        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressBuilder = new AlertDialog.Builder(getActivity());
                progressAlert = progressBuilder.create();
                // dialogContainer is null, so the layout is inflated without a parent and attached
                // only through setView.
                View progressView = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, dialogContainer);
                progressAlert.setView(progressView);
                progressAlert.setCancelable(false);
                progressAlert.show();
                ((TextView) progressView.findViewById(R.id.textView)).setText(R.string.working);
            } else {
                // setIndeterminate(true) shows a spinner with no progress value, as the task never
                // publishes progress.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    // Started from onCreateView when AUTO_PILOT was already saved true. It re-checks only the
    // root-dependent presets: the charging GPS, data and NFC steps, airplane mode, GPS and
    // cellular. Like ApplySettingsTask, it reads the cached flags and battery fields and ends by
    // saving TurnOffMobileData unless it returned early.
    private class ResetSettingsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Background work with no progress dialog. Every step below needs the root shell, so
         * nothing happens without it.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // There is no else branch: without root the task returns null having written nothing.
            if (Shell.SU.available()) {
                // There is no canWrite gate here because every device change in this task goes
                // through the root shell rather than the SDK settings writers.
                if (isCharging) {
                    // Same charging steps as ApplySettingsTask for GPS, mobile data and NFC. Each
                    // runs only if its flag was false at load, then saves the flag.
                    if (!pcTurnOffGps || !pcTurnOffMobileData || !pcTurnOffNfc) {
                        if (!pcTurnOffGps) {
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Shell.SU.run(new String[]{
                                            "settings put secure location_providers_allowed -wifi",
                                            "settings put secure location_providers_allowed -network",
                                            "settings put secure location_providers_allowed -gps"
                                    });
                                } else {
                                    Shell.SU.run(
                                            "settings put secure location_providers_allowed ''"
                                    );
                                }
                            }
                            preferencesEditor.putBoolean("PCTurnOffGPS", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffMobileData) {
                            if (isMobileDataEnabled()) {
                                Shell.SU.run("svc data disable");
                            }
                            preferencesEditor.putBoolean("PCTurnOffMobileData", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffNfc) {
                            if (nfcAdapter != null) {
                                if (nfcAdapter.isEnabled()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        if (Shell.SU.available()) {
                                            Shell.SU.run("service call nfc 5");
                                        }
                                    } else {
                                        if (Shell.SU.available()) {
                                            Shell.SU.run("service call nfc 4");
                                        }
                                    }
                                }
                            }
                            preferencesEditor.putBoolean("PCTurnOffNFC", true);
                            preferencesEditor.apply();
                        }
                    }
                    // While charging, the airplane mode and NFC presets are only recorded.
                    if (!turnOnAirplaneMode || !turnOffAirplaneMode || !turnOffNfc) {
                        if (!turnOnAirplaneMode) {
                            preferencesEditor.putBoolean("TurnOnAirplaneMode", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffAirplaneMode) {
                            preferencesEditor.putBoolean("TurnOffAirplaneMode", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffNfc) {
                            preferencesEditor.putBoolean("TurnOffNFC", true);
                            preferencesEditor.apply();
                        }
                    }
                    // GPS flags only while charging; the location step itself runs in the charging
                    // group above.
                    if (!smartGps || turnOnGps || !turnOffGps) {
                        if (!smartGps) {
                            preferencesEditor.putBoolean("SmartGPS", true);
                            preferencesEditor.apply();
                        }
                        if (turnOnGps) {
                            preferencesEditor.putBoolean("TurnOnGPS", false);
                            preferencesEditor.apply();
                        }
                        if (!turnOffGps) {
                            preferencesEditor.putBoolean("TurnOffGPS", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Cellular presets: if they are already in place, or TurnOffMobileData was
                    // already true, the task ends before the final write.
                    if (smartCellular && !turnOnMobileData && turnOffMobileData)
                        return null;
                    if (!smartCellular) {
                        preferencesEditor.putBoolean("SmartCellular", true);
                        preferencesEditor.apply();
                    }
                    if (turnOnMobileData) {
                        preferencesEditor.putBoolean("TurnOnMobileData", false);
                        preferencesEditor.apply();
                    }
                    // While charging, no data action follows. Reaching the final write means
                    // TurnOffMobileData was false at load.
                    if (turnOffMobileData) return null;
                } else {
                    // On battery the charging presets are recorded without any device action.
                    if (!pcTurnOffGps || !pcTurnOffMobileData || !pcTurnOffNfc) {
                        if (!pcTurnOffGps) {
                            preferencesEditor.putBoolean("PCTurnOffGPS", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffMobileData) {
                            preferencesEditor.putBoolean("PCTurnOffMobileData", true);
                            preferencesEditor.apply();
                        }
                        if (!pcTurnOffNfc) {
                            preferencesEditor.putBoolean("PCTurnOffNFC", true);
                            preferencesEditor.apply();
                        }
                    }
                    // On battery, airplane mode is switched by the same root commands and 10/11 %
                    // thresholds as in ApplySettingsTask.
                    if (!turnOnAirplaneMode || !turnOffAirplaneMode || !turnOffNfc) {
                        if (!turnOnAirplaneMode) {
                            // For example, 9 % with airplane mode off turns it on. 10.5 % matches
                            // neither this step nor the off step below.
                            if (!isAirplaneModeOn(context) && batteryPercent <= 10) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    if (Settings.Global.getInt(context.getContentResolver(),
                                            Settings.Global.AIRPLANE_MODE_ON, 0) == 0) {
                                        Shell.SU.run(new String[]{
                                                "settings put global airplane_mode_on 1",
                                                "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                        });
                                    }
                                } else if (Settings.System.getInt(context.getContentResolver(),
                                        Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
                                    Shell.SU.run(new String[]{
                                            "settings put system airplane_mode_on 1",
                                            "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                    });
                                }
                            }
                            preferencesEditor.putBoolean("TurnOnAirplaneMode", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffAirplaneMode) {
                            // Airplane mode is turned off at 11 % or more when it is on. With
                            // whole percentages this never runs in the same pass as the on step.
                            if (isAirplaneModeOn(context) && batteryPercent >= 11) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    if (Settings.Global.getInt(context.getContentResolver(),
                                            Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                                        Shell.SU.run(new String[]{
                                                "settings put global airplane_mode_on 0",
                                                "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                        });
                                    }
                                } else if (Settings.System.getInt(context.getContentResolver(),
                                        Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                                    Shell.SU.run(new String[]{
                                            "settings put system airplane_mode_on 0",
                                            "am broadcast -a android.intent.action.AIRPLANE_MODE"
                                    });
                                }
                            }
                            preferencesEditor.putBoolean("TurnOffAirplaneMode", true);
                            preferencesEditor.apply();
                        }
                        if (!turnOffNfc) {
                            preferencesEditor.putBoolean("TurnOffNFC", true);
                            preferencesEditor.apply();
                        }
                    }
                    // The GPS flags are set to the preset. Unlike ApplySettingsTask, a newly set
                    // TurnOffGPS here also clears the location providers.
                    if (!smartGps || turnOnGps || !turnOffGps) {
                        if (!smartGps) {
                            preferencesEditor.putBoolean("SmartGPS", true);
                            preferencesEditor.apply();
                        }
                        if (turnOnGps) {
                            preferencesEditor.putBoolean("TurnOnGPS", false);
                            preferencesEditor.apply();
                        }
                        // When TurnOffGPS was false at load and either provider is on, the root
                        // shell removes the providers with the same commands as the charging
                        // location step.
                        if (!turnOffGps) {
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Shell.SU.run(new String[]{
                                            "settings put secure location_providers_allowed -wifi",
                                            "settings put secure location_providers_allowed -network",
                                            "settings put secure location_providers_allowed -gps"
                                    });
                                } else {
                                    Shell.SU.run(
                                            "settings put secure location_providers_allowed ''"
                                    );
                                }
                            }
                            preferencesEditor.putBoolean("TurnOffGPS", true);
                            preferencesEditor.apply();
                        }
                    }
                    // Same cellular early returns as in the charging half of this task.
                    if (smartCellular && !turnOnMobileData && turnOffMobileData)
                        return null;
                    if (!smartCellular) {
                        preferencesEditor.putBoolean("SmartCellular", true);
                        preferencesEditor.apply();
                    }
                    if (turnOnMobileData) {
                        preferencesEditor.putBoolean("TurnOnMobileData", false);
                        preferencesEditor.apply();
                    }
                    // Returns when TurnOffMobileData was already true, so the data check below
                    // runs only once per saved preset.
                    if (turnOffMobileData) return null;
                    // Reads mobile_data from Global from API 17 and from Secure below, with a
                    // missing key counting as on. When data is on, it is disabled through the root
                    // shell.
                    boolean mobileDataStatus;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mobileDataStatus = Settings.Global.getInt(context.getContentResolver(),
                                "mobile_data", 1) == 1;
                    } else
                        mobileDataStatus = Settings.Secure.getInt(context.getContentResolver(),
                                "mobile_data", 1) == 1;
                    if (mobileDataStatus) {
                        Shell.SU.run("svc data disable");
                    }
                }
                // Reached only with root and only when TurnOffMobileData was false at load.
                preferencesEditor.putBoolean("TurnOffMobileData", true);
                preferencesEditor.apply();
            }
            // No result is produced, and onPostExecute does nothing.
            return null;
        }

        /**
         * No main-thread setup is needed: everything the task reads was loaded in onCreateView
         * before execute was called.
         */
        @Override
        protected void onPreExecute() {
        }

        /**
         * The task shows no progress UI, so there is nothing to dismiss.
         */
        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
