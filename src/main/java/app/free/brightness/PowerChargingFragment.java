/*
 * Lets the user choose what to switch off or mute while the device charges, and stores each choice
 * as a boolean in SharedPreferences. Two switch sets sit on a ViewFlipper: a plain set, and a
 * Root-suffixed set that adds location, mobile data and NFC and is shown once rootAvailable is
 * set. A battery receiver keeps pluggedIn current. A chosen option acts at once only while plugged
 * in with the visible charging switch checked; otherwise it is only stored. Listeners stay inert
 * until listenersEnabled is set, and while AUTO_PILOT is set, switching an option off asks for
 * confirmation first.
 */
package app.free.brightness;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.chainfire.libsuperuser.Shell;
import exa.free.processor.SmartSyncProcessor_Disable;
import exa.free.processor.SmartSyncProcessor_Enable;

/**
 * Lifecycle order matters here. onCreateView wires everything and starts RootCheckTask, onResume
 * registers chargingReceiver and starts RootRefreshTask, and onPause unregisters the receiver and
 * disables the listeners again. The instance fields below are filled in onCreateView, so only the
 * static setAutoRotate can be used before it has run.
 */
public class PowerChargingFragment extends Fragment {

    /**
     * Application context taken in onCreateView. It is used for system services, settings writes
     * and the battery receiver, while every dialog is built from getActivity(), because an
     * AlertDialog needs an activity window.
     */
    Context context;
    /**
     * Holds both switch pages. The tasks call showNext when Shell.SU.available() starts returning
     * true and showPrevious when it stops, so the page shown follows rootAvailable.
     */
    ViewFlipper viewFlipper;
    /**
     * Two parallel sets: eight plain switches and eleven Root-suffixed switches that add GPS,
     * mobile data and NFC. Warning dialogs pick between the sets with rootAvailable. Keys such as
     * "PCTurnOffWifi" are shared by the matching switch in each set, so both switches of a pair
     * write the same stored value.
     */
    Switch gpsSwitchRoot, mobileDataSwitchRoot, nfcSwitchRoot,
            chargingSwitch, wifiSwitch, bluetoothSwitch, rotateSwitch,
            systemSoundSwitch, notificationSoundSwitch, alarmSwitch, musicSwitch,
            chargingSwitchRoot, wifiSwitchRoot, bluetoothSwitchRoot, rotateSwitchRoot, systemSoundSwitchRoot,
            notificationSoundSwitchRoot, alarmSwitchRoot, musicSwitchRoot;
    /**
     * Private preferences file "GlobalPreferences"; every key this fragment reads or writes lives
     * here.
     */
    SharedPreferences prefs;
    SmartSyncProcessor_Disable smartSyncDisable;
    SmartSyncProcessor_Enable smartSyncEnable;
    /**
     * One editor shared by all listeners and dialogs. Each handler's puts are committed by the
     * apply() it calls on its way out, and a handler that returns early before any put leaves
     * nothing pending.
     */
    SharedPreferences.Editor prefsEditor;
    ContentResolver resolver;
    /**
     * Used for every mute and unmute. API M and later use adjustStreamVolume with ADJUST_MUTE or
     * ADJUST_UNMUTE, and older versions use setStreamMute. Each call is wrapped so that a
     * SecurityException is only logged.
     */
    AudioManager audioManager;
    /**
     * Raw EXTRA_PLUGGED value from the last battery broadcast, or -1 when the extra is missing.
     */
    int plugged;
    /**
     * The pref fields are snapshots read once in onCreateView and used only to seed the switches;
     * they do not follow later changes. pluggedIn stays false until chargingReceiver first runs.
     * smartSound, muteSystemSound and muteNotificationSound only affect which streams are unmuted
     * when the charging feature is switched off.
     */
    boolean pluggedIn, muteSystemSound, muteNotificationSound, autoPilot, prefGps, prefMobileData, prefNfc,
            prefCharging, prefWifi, prefBluetooth, prefRotate, prefSystemSound, prefNotificationSound,
            prefAlarm, prefMusic, smartSound;
    /**
     * Gate checked first by every listener. It is false while RootCheckTask or RootRefreshTask
     * seeds the switches with setChecked, so seeding neither stores nor acts. onPause resets it,
     * so nothing runs until the next refresh finishes.
     */
    protected boolean listenersEnabled = false;
    /**
     * Static, so the values are shared by every instance and outlive a recreated fragment in the
     * same process. The pending flags are set in RootRefreshTask.doInBackground and consumed in
     * its onPostExecute, which also flips the page.
     */
    private static boolean rootAvailable, pendingRootLoss, pendingRootGain;
    WifiManager wifiManager;
    LocationManager locationManager;
    /**
     * getDefaultAdapter returns null on a device without Bluetooth. Every use below checks for
     * null first, and onCreateView disables both Bluetooth switches in that case.
     */
    BluetoothAdapter bluetoothAdapter;
    NfcManager nfcManager;
    /**
     * Null when the device has no NFC adapter. onCreateView then disables nfcSwitchRoot, and the
     * charging handlers skip the NFC steps.
     */
    NfcAdapter nfcAdapter;
    /**
     * Copied from AUTO_PILOT in onCreateView. While true, switching any option off opens its
     * warning dialog instead of storing. The Yes button of any warning clears it, so later
     * switch-offs in this instance go straight through.
     */
    private boolean autoPilotActive = false;

    /**
     * Writes ACCELEROMETER_ROTATION as 1 or 0. On API M and later Settings.System writes need the
     * WRITE_SETTINGS grant, so each caller in this class checks Settings.System.canWrite first on
     * those versions. Every caller passes false, so this fragment only ever turns rotation off.
     */
    public static void setAutoRotate(Context context, boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, (enabled ? 1 : 0));
    }

    /**
     * Reads the "mobile_data" setting from Settings.Global on API 17 and later, and from
     * Settings.Secure before that. A missing setting falls back to 1 and so counts as enabled.
     * PowerSaveTask and MobileDataDisableTask call this on a background thread to skip the disable
     * command when data is already off.
     */
    protected boolean isMobileDataEnabled() {
        boolean mobileDataEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mobileDataEnabled = Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
        } else {
            mobileDataEnabled = Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
        }
        return mobileDataEnabled;
    }

    /**
     * Confirms switching GPS off while auto pilot is active. gpsSwitchRoot's listener returns
     * before storing, so "PCTurnOffGPS" keeps its old value until the user answers. The dialog
     * cannot be cancelled, so one of the two buttons always decides.
     */
    protected void showGpsWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        // Yes accepts the change and ends auto pilot, both for this instance and in the stored
        // AUTO_PILOT flag.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotActive = false;
                prefsEditor.putBoolean("PCTurnOffGPS", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        // No re-ticks the switch. With listenersEnabled true this runs the listener's on branch,
        // which stores the flag as true again and starts LocationDisableTask when plugged in with
        // charging checked.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gpsSwitchRoot.setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Same two-button confirmation as for GPS, for mobileDataSwitchRoot and the
     * "PCTurnOffMobileData" key. The listener has stored nothing before this dialog opens.
     */
    protected void showMobileDataWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotActive = false;
                prefsEditor.putBoolean("PCTurnOffMobileData", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-ticking reruns the listener's on branch, which may start
                // MobileDataDisableTask again if the device is plugged in and charging is checked.
                mobileDataSwitchRoot.setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Confirmation for nfcSwitchRoot and "PCTurnOffNFC"; it is built the same way as the GPS
     * dialog.
     */
    protected void showNfcWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotActive = false;
                prefsEditor.putBoolean("PCTurnOffNFC", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-ticking reruns nfcSwitchRoot's on branch, which can start NfcToggleTask while
                // charging applies.
                nfcSwitchRoot.setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Confirmation for switching the whole charging feature off. Unlike the single-option dialogs,
     * Yes also undoes the muting at once. It then stores PowerCharging and AUTO_PILOT as false and
     * leaves every per-option key as it was.
     */
    protected void showChargingWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sound is restored only when pluggedIn is true; when unplugged, the Yes button
                // only updates the stored flags.
                autoPilotActive = false;
                if (pluggedIn) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API M and later the unmute runs only if Settings.System.canWrite is
                        // true. Without it no stream is touched, but the flags below are still
                        // stored.
                        if (Settings.System.canWrite(context)) {
                            // With smartSound on, the system and notification streams stay muted
                            // when their MuteSystemSound or MuteNotificationSound snapshot is
                            // true. Example: smartSound true, muteSystemSound true and
                            // muteNotificationSound false unmutes notification, music and alarm,
                            // while the system stream keeps its mute.
                            if (smartSound) {
                                if (!muteSystemSound) {
                                    try {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                }
                                if (!muteNotificationSound) {
                                    try {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                }
                                // One try covers music and alarm, so a SecurityException on music
                                // leaves alarm unchanged.
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            } else {
                                // Without smartSound all four streams are unmuted. A
                                // SecurityException on one call skips every later call in the same
                                // try.
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        }
                    } else {
                        // Before API M the same choice is made with setStreamMute(false), and
                        // there is no canWrite test.
                        if (smartSound) {
                            if (!muteSystemSound) {
                                try {
                                    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            if (!muteNotificationSound) {
                                try {
                                    audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        } else {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                }
                // Both keys go into the shared editor together and are committed by this apply.
                prefsEditor.putBoolean("PowerCharging", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        // The switch to re-tick is the one on the page currently shown, picked with rootAvailable.
        // Its on branch then runs again and, while plugged in, reapplies the chosen savings.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (rootAvailable ? chargingSwitchRoot : chargingSwitch).setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Confirmation for Wi-Fi, shared by wifiSwitch and wifiSwitchRoot. Yes stores "PCTurnOffWifi"
     * as false and ends auto pilot without turning Wi-Fi back on.
     */
    protected void showWifiWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotActive = false;
                prefsEditor.putBoolean("PCTurnOffWifi", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (rootAvailable ? wifiSwitchRoot : wifiSwitch).setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Confirmation for Bluetooth on either page. Yes only updates stored flags and leaves the
     * adapter state as it is.
     */
    protected void showBluetoothWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotActive = false;
                prefsEditor.putBoolean("PCTurnOffBluetooth", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (rootAvailable ? bluetoothSwitchRoot : bluetoothSwitch).setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Confirmation for auto-rotate on either page. Yes stores "PCTurnOffScreenAutoRotate" as false
     * without writing the rotation setting.
     */
    protected void showRotateWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotActive = false;
                prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (rootAvailable ? rotateSwitchRoot : rotateSwitch).setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Confirmation for the system stream. Unlike the connectivity dialogs, Yes unmutes the stream
     * at once, with ADJUST_UNMUTE on API M and later and setStreamMute before, and then stores the
     * flag.
     */
    protected void showSystemSoundWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotActive = false;
                // A SecurityException is only logged and the flags below are still stored, so the
                // preference can read false while the stream stays muted.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                    }
                } catch (SecurityException e) {
                    Log.e("error", "Device not allow us to change volume settings");
                }
                prefsEditor.putBoolean("PCMuteSystemSound", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (rootAvailable ? systemSoundSwitchRoot : systemSoundSwitch).setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Same as the system-stream dialog, for the notification stream and "PCMuteNotificationSound";
     * Yes unmutes that stream before storing.
     */
    protected void showNotificationSoundWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotActive = false;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                    }
                } catch (SecurityException e) {
                    Log.e("error", "Device not allow us to change volume settings");
                }
                prefsEditor.putBoolean("PCMuteNotificationSound", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (rootAvailable ? notificationSoundSwitchRoot : notificationSoundSwitch).setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Same as the system-stream dialog, for the alarm stream and "PCMuteAlarm"; No re-ticks
     * whichever alarm switch is on the visible page.
     */
    protected void showAlarmWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotActive = false;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                    }
                } catch (SecurityException e) {
                    Log.e("error", "Device not allow us to change volume settings");
                }
                prefsEditor.putBoolean("PCMuteAlarm", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (rootAvailable ? alarmSwitchRoot : alarmSwitch).setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Same as the system-stream dialog, for the music stream and "PCMuteMusic"; Yes unmutes music
     * at once, whether or not the device is charging.
     */
    protected void showMusicWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setView(inflater.inflate(R.layout.auto_pilot_notify, null));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotActive = false;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                } catch (SecurityException e) {
                    Log.e("error", "Device not allow us to change volume settings");
                }
                prefsEditor.putBoolean("PCMuteMusic", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (rootAvailable ? musicSwitchRoot : musicSwitch).setChecked(true);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Builds the screen in a fixed order: fetch services and the pref snapshots, find both switch
     * sets, mark missing hardware, attach every listener, and finally start RootCheckTask.
     * Listeners are attached while listenersEnabled is still false, so the later seeding by
     * RootCheckTask does not trigger them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.power_charging);
        View view = inflater.inflate(R.layout.power_charging, container, false);
        smartSyncDisable = new SmartSyncProcessor_Disable();
        smartSyncEnable = new SmartSyncProcessor_Enable();
        context = getActivity().getApplicationContext();
        viewFlipper = view.findViewById(R.id.viewFlipper);
        resolver = context.getContentResolver();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Null on hardware without Bluetooth; this is checked a few lines below before any switch
        // is used.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // The adapter stays null on a device without NFC, which is what the nfcSwitchRoot check
        // below relies on.
        nfcAdapter = nfcManager.getDefaultAdapter();
        // Every key below defaults to false, so a first run shows all switches off and auto pilot
        // inactive.
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        autoPilot = prefs.getBoolean("AUTO_PILOT", false);
        // These snapshots seed the switches once the check in RootCheckTask or RootRefreshTask
        // finishes. None of them is re-read later in this instance.
        prefGps = prefs.getBoolean("PCTurnOffGPS", false);
        prefMobileData = prefs.getBoolean("PCTurnOffMobileData", false);
        prefNfc = prefs.getBoolean("PCTurnOffNFC", false);
        prefCharging = prefs.getBoolean("PowerCharging", false);
        prefWifi = prefs.getBoolean("PCTurnOffWifi", false);
        prefBluetooth = prefs.getBoolean("PCTurnOffBluetooth", false);
        prefRotate = prefs.getBoolean("PCTurnOffScreenAutoRotate", false);
        prefSystemSound = prefs.getBoolean("PCMuteSystemSound", false);
        prefNotificationSound = prefs.getBoolean("PCMuteNotificationSound", false);
        prefAlarm = prefs.getBoolean("PCMuteAlarm", false);
        prefMusic = prefs.getBoolean("PCMuteMusic", false);
        // These three are used only when the plain charging switch or the charging warning unmutes
        // streams. With SmartSound on, the system and notification streams stay muted if their own
        // flags are set.
        smartSound = prefs.getBoolean("SmartSound", false);
        muteSystemSound = prefs.getBoolean("MuteSystemSound", false);
        muteNotificationSound = prefs.getBoolean("MuteNotificationSound", false);
        // The plain set uses ids switch1 to switch8. The Root set uses switch01 to switch03 for
        // GPS, mobile data and NFC, and switch001 to switch008 for the options that mirror the
        // plain set.
        chargingSwitch = view.findViewById(R.id.switch1);
        wifiSwitch = view.findViewById(R.id.switch2);
        bluetoothSwitch = view.findViewById(R.id.switch3);
        rotateSwitch = view.findViewById(R.id.switch4);
        systemSoundSwitch = view.findViewById(R.id.switch5);
        notificationSoundSwitch = view.findViewById(R.id.switch6);
        alarmSwitch = view.findViewById(R.id.switch7);
        musicSwitch = view.findViewById(R.id.switch8);
        gpsSwitchRoot = view.findViewById(R.id.switch01);
        mobileDataSwitchRoot = view.findViewById(R.id.switch02);
        nfcSwitchRoot = view.findViewById(R.id.switch03);
        chargingSwitchRoot = view.findViewById(R.id.switch001);
        wifiSwitchRoot = view.findViewById(R.id.switch002);
        bluetoothSwitchRoot = view.findViewById(R.id.switch003);
        rotateSwitchRoot = view.findViewById(R.id.switch004);
        systemSoundSwitchRoot = view.findViewById(R.id.switch005);
        notificationSoundSwitchRoot = view.findViewById(R.id.switch006);
        alarmSwitchRoot = view.findViewById(R.id.switch007);
        musicSwitchRoot = view.findViewById(R.id.switch008);

        // Without an NFC adapter the Root NFC switch is disabled and relabelled, so the user
        // cannot tick it. The charging handler also checks nfcAdapter before ticking it.
        if (nfcAdapter == null) {
            nfcSwitchRoot.setEnabled(false);
            nfcSwitchRoot.setText(R.string.nfc_not_found);
        }

        // Without Bluetooth both pages disable their switch. The listeners and charging handlers
        // still guard every adapter call with a null check.
        if (bluetoothAdapter == null) {
            bluetoothSwitchRoot.setEnabled(false);
            bluetoothSwitchRoot.setText(R.string.bluetooth_not_found);
            bluetoothSwitch.setEnabled(false);
            bluetoothSwitch.setText(R.string.bluetooth_not_found);
        }

        // Auto pilot confirmations depend only on the stored flag at creation; later writes to
        // AUTO_PILOT are not re-read here.
        if (autoPilot)
            autoPilotActive = true;

        // Turning GPS on stores the pick and, when plugged in with the Root charging switch
        // checked, disables location right away through LocationDisableTask. Turning it off never
        // re-enables location; it only stores false, or opens the warning under auto pilot.
        gpsSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        // Only AC or USB power together with a checked chargingSwitchRoot triggers
                        // the action; otherwise the pick is only stored.
                        if (pluggedIn && chargingSwitchRoot.isChecked())
                            new LocationDisableTask().execute();
                        prefsEditor.putBoolean("PCTurnOffGPS", true);
                    } else {
                        // Returning here skips both put and apply, so the stored flag stays true
                        // until the warning dialog is answered.
                        if (autoPilotActive) {
                            showGpsWarning();
                            return;
                        } else {
                            prefsEditor.putBoolean("PCTurnOffGPS", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Same flow as GPS for mobile data, using MobileDataDisableTask. Switching off stores
        // false but does not turn data back on.
        mobileDataSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn && chargingSwitchRoot.isChecked())
                            new MobileDataDisableTask().execute();
                        prefsEditor.putBoolean("PCTurnOffMobileData", true);
                    } else {
                        if (autoPilotActive) {
                            showMobileDataWarning();
                            return;
                        } else {
                            prefsEditor.putBoolean("PCTurnOffMobileData", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Same flow for NFC through NfcToggleTask, which acts only when NFC currently reports
        // enabled.
        nfcSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn && chargingSwitchRoot.isChecked())
                            new NfcToggleTask().execute();
                        prefsEditor.putBoolean("PCTurnOffNFC", true);
                    } else {
                        if (autoPilotActive) {
                            showNfcWarning();
                            return;
                        } else {
                            prefsEditor.putBoolean("PCTurnOffNFC", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Handles the Root charging switch. Turning it on while plugged in applies the chosen
        // options right away, or chooses all of them when none is ticked; turning it on while
        // unplugged only stores choices. Turning it off either asks under auto pilot, or unmutes
        // the four streams and stores PowerCharging as false.
        chargingSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Without the WRITE_SETTINGS grant the handler returns before any
                                // put, so the switch shows on while PowerCharging keeps its
                                // previous value.
                                if (!Settings.System.canWrite(context))
                                    return;
                                // If at least one of the ten Root option switches is ticked, only
                                // the ticked ones are applied. The else branch handles a first use
                                // with nothing ticked.
                                if (gpsSwitchRoot.isChecked() ||
                                        mobileDataSwitchRoot.isChecked() ||
                                        nfcSwitchRoot.isChecked() ||
                                        wifiSwitchRoot.isChecked() ||
                                        bluetoothSwitchRoot.isChecked() ||
                                        rotateSwitchRoot.isChecked() ||
                                        systemSoundSwitchRoot.isChecked() ||
                                        notificationSoundSwitchRoot.isChecked() ||
                                        alarmSwitchRoot.isChecked() ||
                                        musicSwitchRoot.isChecked()) {

                                    // Location and mobile data changes run as separate AsyncTasks,
                                    // each with its own progress dialog, while the remaining steps
                                    // run here on the main thread.
                                    if (gpsSwitchRoot.isChecked())
                                        new LocationDisableTask().execute();
                                    if (mobileDataSwitchRoot.isChecked())
                                        new MobileDataDisableTask().execute();
                                    // NFC is skipped entirely on a device without an adapter, even
                                    // if the switch was ticked.
                                    if (nfcAdapter != null)
                                        if (nfcSwitchRoot.isChecked())
                                            new NfcToggleTask().execute();
                                    // Wi-Fi is switched off only when it is currently on, so a
                                    // radio that is already disabled is left alone.
                                    if (wifiSwitchRoot.isChecked())
                                        if (wifiManager.isWifiEnabled()) {
                                            wifiManager.setWifiEnabled(false);
                                        }
                                    // Bluetooth needs both an adapter and the ticked switch, and
                                    // disable() is called only when the adapter is enabled.
                                    if (bluetoothAdapter != null)
                                        if (bluetoothSwitchRoot.isChecked())
                                            if (bluetoothAdapter.isEnabled()) {
                                                bluetoothAdapter.disable();
                                            }
                                    // Auto-rotate can be written here because canWrite was
                                    // confirmed above.
                                    if (rotateSwitchRoot.isChecked())
                                        setAutoRotate(context, false);
                                    // Each stream has its own try, so a SecurityException on one
                                    // stream does not stop the others from being muted.
                                    if (systemSoundSwitchRoot.isChecked()) {
                                        try {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    }
                                    if (notificationSoundSwitchRoot.isChecked())
                                        try {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (alarmSwitchRoot.isChecked())
                                        try {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (musicSwitchRoot.isChecked())
                                        try {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    // The per-option keys were already stored by each switch's own
                                    // listener, so only the feature flag is written here.
                                    prefsEditor.putBoolean("PowerCharging", true);
                                } else {
                                    // Nothing was ticked, so every option is chosen. With
                                    // rootAvailable, PowerSaveTask disables location, mobile data
                                    // and NFC in one background run before the Root-only switches
                                    // are ticked.
                                    if (rootAvailable) {
                                        new PowerSaveTask().execute();
                                        if (nfcAdapter != null) {
                                            // Ticking fires nfcSwitchRoot's listener. Because the
                                            // device is plugged in and this charging switch is
                                            // already checked, that listener also starts
                                            // NfcToggleTask and stores the same key.
                                            nfcSwitchRoot.setChecked(true);
                                            prefsEditor.putBoolean("PCTurnOffNFC", true);
                                            prefsEditor.apply();
                                        }
                                        // Ticking GPS and mobile data likewise runs their
                                        // listeners, which start LocationDisableTask and
                                        // MobileDataDisableTask in addition to PowerSaveTask.
                                        gpsSwitchRoot.setChecked(true);
                                        mobileDataSwitchRoot.setChecked(true);
                                        prefsEditor.putBoolean("PCTurnOffGPS", true);
                                        prefsEditor.putBoolean("PCTurnOffMobileData", true);
                                        prefsEditor.apply();
                                    }
                                    // Bluetooth is disabled first and its switch ticked
                                    // afterwards, so the switch's listener then finds the adapter
                                    // already off.
                                    if (bluetoothAdapter != null) {
                                        if (bluetoothAdapter.isEnabled()) {
                                            bluetoothAdapter.disable();
                                        }
                                        bluetoothSwitchRoot.setChecked(true);
                                        prefsEditor.putBoolean("PCTurnOffBluetooth", true);
                                        prefsEditor.apply();
                                    }
                                    // Wi-Fi is switched off before wifiSwitchRoot is ticked below,
                                    // so that switch's own listener finds it already disabled.
                                    if (wifiManager.isWifiEnabled()) {
                                        wifiManager.setWifiEnabled(false);
                                    }
                                    if (bluetoothAdapter != null)
                                        if (bluetoothAdapter.isEnabled()) {
                                            bluetoothAdapter.disable();
                                        }
                                    // All four mutes share one try, so a SecurityException on the
                                    // system stream leaves the other three unchanged here. The
                                    // sound switches ticked below each mute their own stream again
                                    // in a separate try.
                                    try {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                    // Rotation is turned off directly here, and the rotate
                                    // switch's listener, fired by the tick below, writes the same
                                    // setting again.
                                    setAutoRotate(context, false);
                                    // These ticks fire each switch's listener, which repeats its
                                    // own action and puts its own key.
                                    wifiSwitchRoot.setChecked(true);
                                    rotateSwitchRoot.setChecked(true);
                                    systemSoundSwitchRoot.setChecked(true);
                                    notificationSoundSwitchRoot.setChecked(true);
                                    alarmSwitchRoot.setChecked(true);
                                    musicSwitchRoot.setChecked(true);
                                    // Storing every key here keeps the preferences complete even
                                    // where a fired listener returned early.
                                    prefsEditor.putBoolean("PowerCharging", true);
                                    prefsEditor.putBoolean("PCTurnOffWifi", true);
                                    prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                                    prefsEditor.putBoolean("PCMuteSystemSound", true);
                                    prefsEditor.putBoolean("PCMuteNotificationSound", true);
                                    prefsEditor.putBoolean("PCMuteAlarm", true);
                                    prefsEditor.putBoolean("PCMuteMusic", true);
                                }
                            } else {
                                // Before API M there is no WRITE_SETTINGS grant to check. The same
                                // selection logic runs with setStreamMute instead of
                                // adjustStreamVolume.
                                if (gpsSwitchRoot.isChecked() ||
                                        mobileDataSwitchRoot.isChecked() ||
                                        nfcSwitchRoot.isChecked() ||
                                        wifiSwitchRoot.isChecked() ||
                                        bluetoothSwitchRoot.isChecked() ||
                                        rotateSwitchRoot.isChecked() ||
                                        systemSoundSwitchRoot.isChecked() ||
                                        notificationSoundSwitchRoot.isChecked() ||
                                        alarmSwitchRoot.isChecked() ||
                                        musicSwitchRoot.isChecked()) {

                                    if (gpsSwitchRoot.isChecked())
                                        new LocationDisableTask().execute();
                                    if (mobileDataSwitchRoot.isChecked())
                                        new MobileDataDisableTask().execute();
                                    if (nfcAdapter != null)
                                        if (nfcSwitchRoot.isChecked())
                                            new NfcToggleTask().execute();
                                    if (wifiSwitchRoot.isChecked())
                                        if (wifiManager.isWifiEnabled()) {
                                            wifiManager.setWifiEnabled(false);
                                        }
                                    if (bluetoothAdapter != null)
                                        if (bluetoothSwitchRoot.isChecked())
                                            if (bluetoothAdapter.isEnabled()) {
                                                bluetoothAdapter.disable();
                                            }
                                    if (rotateSwitchRoot.isChecked())
                                        setAutoRotate(context, false);
                                    // Each stream keeps its own try, so one SecurityException does
                                    // not stop the rest.
                                    if (systemSoundSwitchRoot.isChecked()) {
                                        try {
                                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    }
                                    if (notificationSoundSwitchRoot.isChecked())
                                        try {
                                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (alarmSwitchRoot.isChecked())
                                        try {
                                            audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (musicSwitchRoot.isChecked())
                                        try {
                                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    prefsEditor.putBoolean("PowerCharging", true);
                                } else {
                                    // Same all-options default as on API M and later, using
                                    // setStreamMute(true) for the four streams.
                                    if (rootAvailable) {
                                        new PowerSaveTask().execute();
                                        if (nfcAdapter != null) {
                                            nfcSwitchRoot.setChecked(true);
                                            prefsEditor.putBoolean("PCTurnOffNFC", true);
                                            prefsEditor.apply();
                                        }
                                        gpsSwitchRoot.setChecked(true);
                                        mobileDataSwitchRoot.setChecked(true);
                                        prefsEditor.putBoolean("PCTurnOffGPS", true);
                                        prefsEditor.putBoolean("PCTurnOffMobileData", true);
                                        prefsEditor.apply();
                                    }
                                    if (wifiManager.isWifiEnabled()) {
                                        wifiManager.setWifiEnabled(false);
                                    }
                                    if (bluetoothAdapter != null) {
                                        if (bluetoothAdapter.isEnabled()) {
                                            bluetoothAdapter.disable();
                                        }
                                        bluetoothSwitchRoot.setChecked(true);
                                        prefsEditor.putBoolean("PCTurnOffBluetooth", true);
                                        prefsEditor.apply();
                                    }
                                    // One try for all four streams; the sound switches ticked
                                    // below mute their streams again in their own listeners.
                                    try {
                                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                                        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                                        audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                    setAutoRotate(context, false);
                                    wifiSwitchRoot.setChecked(true);
                                    rotateSwitchRoot.setChecked(true);
                                    systemSoundSwitchRoot.setChecked(true);
                                    notificationSoundSwitchRoot.setChecked(true);
                                    alarmSwitchRoot.setChecked(true);
                                    musicSwitchRoot.setChecked(true);
                                    prefsEditor.putBoolean("PowerCharging", true);
                                    prefsEditor.putBoolean("PCTurnOffWifi", true);
                                    prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                                    prefsEditor.putBoolean("PCMuteSystemSound", true);
                                    prefsEditor.putBoolean("PCMuteNotificationSound", true);
                                    prefsEditor.putBoolean("PCMuteAlarm", true);
                                    prefsEditor.putBoolean("PCMuteMusic", true);
                                }
                            }
                        } else {
                            // Unplugged: nothing is applied yet. On API M and later the grant is
                            // still required, and without it the handler returns before storing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context))
                                return;
                            // A ticked option means the user has already chosen, so only the
                            // feature flag is stored.
                            if (gpsSwitchRoot.isChecked() ||
                                    mobileDataSwitchRoot.isChecked() ||
                                    nfcSwitchRoot.isChecked() ||
                                    wifiSwitchRoot.isChecked() ||
                                    bluetoothSwitchRoot.isChecked() ||
                                    rotateSwitchRoot.isChecked() ||
                                    systemSoundSwitchRoot.isChecked() ||
                                    notificationSoundSwitchRoot.isChecked() ||
                                    alarmSwitchRoot.isChecked() ||
                                    musicSwitchRoot.isChecked()) {
                                prefsEditor.putBoolean("PowerCharging", true);
                            } else {
                                // Not charging: only remember the choices, nothing is switched off yet
                                if (rootAvailable) {
                                    // Root-only options are ticked only when rootAvailable, and
                                    // NFC also needs an adapter.
                                    if (nfcAdapter != null) {
                                        nfcSwitchRoot.setChecked(true);
                                        prefsEditor.putBoolean("PCTurnOffNFC", true);
                                        prefsEditor.apply();
                                    }
                                    gpsSwitchRoot.setChecked(true);
                                    mobileDataSwitchRoot.setChecked(true);
                                    prefsEditor.putBoolean("PCTurnOffGPS", true);
                                    prefsEditor.putBoolean("PCTurnOffMobileData", true);
                                    prefsEditor.apply();
                                }
                                if (bluetoothAdapter != null) {
                                    bluetoothSwitchRoot.setChecked(true);
                                    prefsEditor.putBoolean("PCTurnOffBluetooth", true);
                                    prefsEditor.apply();
                                }
                                // Ticking while unplugged fires each listener. The Wi-Fi,
                                // Bluetooth, GPS, mobile data and NFC listeners only store their
                                // keys, while the rotate and sound listeners return early, so
                                // those keys are put below instead.
                                wifiSwitchRoot.setChecked(true);
                                rotateSwitchRoot.setChecked(true);
                                systemSoundSwitchRoot.setChecked(true);
                                notificationSoundSwitchRoot.setChecked(true);
                                alarmSwitchRoot.setChecked(true);
                                musicSwitchRoot.setChecked(true);
                                prefsEditor.putBoolean("PowerCharging", true);
                                prefsEditor.putBoolean("PCTurnOffWifi", true);
                                prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                                prefsEditor.putBoolean("PCMuteSystemSound", true);
                                prefsEditor.putBoolean("PCMuteNotificationSound", true);
                                prefsEditor.putBoolean("PCMuteAlarm", true);
                                prefsEditor.putBoolean("PCMuteMusic", true);
                            }
                        }
                    } else {
                        // Under auto pilot the warning decides. The switch stays visually off
                        // while PowerCharging remains stored as true.
                        if (autoPilotActive) {
                            showChargingWarning();
                            return;
                        } else {
                            // Outside auto pilot all four streams are unmuted, on API M and later
                            // only with the WRITE_SETTINGS grant. This branch does not check
                            // pluggedIn or the SmartSound flags.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.System.canWrite(context)) {
                                    try {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                }
                            } else {
                                try {
                                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                    audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                                    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                    audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            // Per-option keys are kept, so ticking charging again later reuses the
                            // same choices.
                            prefsEditor.putBoolean("PowerCharging", false);
                        }
                    }
                    // A single apply commits whatever this handler put, including the keys written
                    // in the default branches.
                    prefsEditor.apply();
                }
            }
        });

        // Turning Wi-Fi on stores the pick and switches the radio off at once only while plugged
        // in with charging checked. Turning it off stores false without re-enabling Wi-Fi.
        wifiSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn && chargingSwitchRoot.isChecked()) {
                            if (wifiManager.isWifiEnabled()) {
                                wifiManager.setWifiEnabled(false);
                            }
                        }
                        prefsEditor.putBoolean("PCTurnOffWifi", true);
                    } else {
                        if (autoPilotActive) {
                            showWifiWarning();
                            return;
                        }
                        prefsEditor.putBoolean("PCTurnOffWifi", false);
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Same pattern for Bluetooth. The null check keeps the handler working on hardware without
        // Bluetooth, where the switch is also disabled.
        bluetoothSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn && chargingSwitchRoot.isChecked()) {
                            if (bluetoothAdapter != null)
                                if (bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.disable();
                                }
                        }
                        prefsEditor.putBoolean("PCTurnOffBluetooth", true);
                    } else {
                        if (autoPilotActive) {
                            showBluetoothWarning();
                            return;
                        } else {
                            prefsEditor.putBoolean("PCTurnOffBluetooth", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Rotation off is written and stored only when plugged in with charging checked and, on
        // API M and later, with the WRITE_SETTINGS grant.
        rotateSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        // Any failed condition returns before the put, so the stored flag is
                        // written only in the acting case. The charging handlers store this key
                        // themselves when they tick the switch.
                        if (!pluggedIn || !chargingSwitchRoot.isChecked()
                                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
                            return;
                        }
                        setAutoRotate(context, false);
                        prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                    } else {
                        // Switching off only stores false or asks under auto pilot; the rotation
                        // setting is not changed back.
                        if (autoPilotActive) {
                            showRotateWarning();
                            return;
                        } else {
                            prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // System stream switch. Turning it on mutes the stream when plugged in with charging
        // checked; plugged in with charging unchecked, it only stores the pick. Turning it off
        // unmutes right away, plugged in or not, unless auto pilot asks first.
        systemSoundSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        // When unplugged, the handler returns before the put, so the pick is not
                        // stored here. The charging handlers write this key themselves when they
                        // tick the switch.
                        if (pluggedIn) {
                            if (chargingSwitchRoot.isChecked()) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                                    } else {
                                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                                    }
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            return;
                        }
                        prefsEditor.putBoolean("PCMuteSystemSound", true);
                    } else {
                        if (autoPilotActive) {
                            showSystemSoundWarning();
                            return;
                        } else {
                            // Unmuting does not depend on pluggedIn or on the charging switch.
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                                } else {
                                    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                }
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            prefsEditor.putBoolean("PCMuteSystemSound", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Notification stream: same rules as the system stream switch above, with
        // "PCMuteNotificationSound" and STREAM_NOTIFICATION.
        notificationSoundSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn) {
                            if (chargingSwitchRoot.isChecked()) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                                    } else {
                                        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                                    }
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            return;
                        }
                        prefsEditor.putBoolean("PCMuteNotificationSound", true);
                    } else {
                        if (autoPilotActive) {
                            showNotificationSoundWarning();
                            return;
                        } else {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                                } else {
                                    audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                                }
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            prefsEditor.putBoolean("PCMuteNotificationSound", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Alarm stream: same rules as the system stream switch, with "PCMuteAlarm" and
        // STREAM_ALARM.
        alarmSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn) {
                            if (chargingSwitchRoot.isChecked()) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                                    } else {
                                        audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                                    }
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            return;
                        }
                        prefsEditor.putBoolean("PCMuteAlarm", true);
                    } else {
                        if (autoPilotActive) {
                            showAlarmWarning();
                            return;
                        } else {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                                } else {
                                    audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                                }
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            prefsEditor.putBoolean("PCMuteAlarm", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Music stream: same rules as the system stream switch, with "PCMuteMusic" and
        // STREAM_MUSIC.
        musicSwitchRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn) {
                            if (chargingSwitchRoot.isChecked()) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                                    } else {
                                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                    }
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            return;
                        }
                        prefsEditor.putBoolean("PCMuteMusic", true);
                    } else {
                        if (autoPilotActive) {
                            showMusicWarning();
                            return;
                        } else {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                } else {
                                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                }
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            prefsEditor.putBoolean("PCMuteMusic", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Plain charging switch: same structure as chargingSwitchRoot but without GPS, mobile data
        // and NFC, and its "any ticked" test covers the seven plain option switches. Its off
        // branch differs: it unmutes only while plugged in and follows the SmartSound flags, like
        // the Yes button of showChargingWarning.
        chargingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Returning without a put leaves the switch showing on while
                                // PowerCharging keeps its earlier value.
                                if (!Settings.System.canWrite(context))
                                    return;
                                // Example: if only musicSwitch is ticked, only the music stream is
                                // muted; Wi-Fi, Bluetooth and rotation are left alone.
                                if (wifiSwitch.isChecked() ||
                                        bluetoothSwitch.isChecked() ||
                                        rotateSwitch.isChecked() ||
                                        systemSoundSwitch.isChecked() ||
                                        notificationSoundSwitch.isChecked() ||
                                        alarmSwitch.isChecked() ||
                                        musicSwitch.isChecked()) {

                                    if (wifiSwitch.isChecked())
                                        if (wifiManager.isWifiEnabled()) {
                                            wifiManager.setWifiEnabled(false);
                                        }
                                    if (bluetoothAdapter != null)
                                        if (bluetoothSwitch.isChecked())
                                            if (bluetoothAdapter.isEnabled()) {
                                                bluetoothAdapter.disable();
                                            }
                                    if (rotateSwitch.isChecked())
                                        setAutoRotate(context, false);
                                    if (systemSoundSwitch.isChecked())
                                        try {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (notificationSoundSwitch.isChecked())
                                        try {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (alarmSwitch.isChecked())
                                        try {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (musicSwitch.isChecked())
                                        try {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    prefsEditor.putBoolean("PowerCharging", true);
                                } else {
                                    // Nothing is ticked, so every plain option is chosen: Wi-Fi
                                    // and Bluetooth are switched off, all four streams muted and
                                    // rotation disabled.
                                    if (wifiManager.isWifiEnabled()) {
                                        wifiManager.setWifiEnabled(false);
                                    }
                                    if (bluetoothAdapter != null) {
                                        if (bluetoothAdapter.isEnabled()) {
                                            bluetoothAdapter.disable();
                                        }
                                        // Ticking bluetoothSwitch fires its listener, which finds
                                        // the adapter already off and stores the same key.
                                        bluetoothSwitch.setChecked(true);
                                        prefsEditor.putBoolean("PCTurnOffBluetooth", true);
                                        prefsEditor.apply();
                                    }
                                    // One try for all four streams. The sound switches ticked
                                    // below each mute their own stream again in their own listener
                                    // and try.
                                    try {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                    setAutoRotate(context, false);
                                    // Each tick runs that switch's on branch while plugged in with
                                    // charging checked.
                                    wifiSwitch.setChecked(true);
                                    rotateSwitch.setChecked(true);
                                    systemSoundSwitch.setChecked(true);
                                    notificationSoundSwitch.setChecked(true);
                                    alarmSwitch.setChecked(true);
                                    musicSwitch.setChecked(true);
                                    prefsEditor.putBoolean("PowerCharging", true);
                                    prefsEditor.putBoolean("PCTurnOffWifi", true);
                                    prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                                    prefsEditor.putBoolean("PCMuteSystemSound", true);
                                    prefsEditor.putBoolean("PCMuteNotificationSound", true);
                                    prefsEditor.putBoolean("PCMuteAlarm", true);
                                    prefsEditor.putBoolean("PCMuteMusic", true);
                                }
                            } else {
                                // Before API M the same selection runs with setStreamMute, and
                                // there is no grant check.
                                if (wifiSwitch.isChecked() ||
                                        bluetoothSwitch.isChecked() ||
                                        rotateSwitch.isChecked() ||
                                        systemSoundSwitch.isChecked() ||
                                        notificationSoundSwitch.isChecked() ||
                                        alarmSwitch.isChecked() ||
                                        musicSwitch.isChecked()) {

                                    if (wifiSwitch.isChecked())
                                        if (wifiManager.isWifiEnabled()) {
                                            wifiManager.setWifiEnabled(false);
                                        }
                                    if (bluetoothAdapter != null)
                                        if (bluetoothSwitch.isChecked())
                                            if (bluetoothAdapter.isEnabled()) {
                                                bluetoothAdapter.disable();
                                            }
                                    if (rotateSwitch.isChecked())
                                        setAutoRotate(context, false);
                                    if (systemSoundSwitch.isChecked())
                                        try {
                                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (notificationSoundSwitch.isChecked())
                                        try {
                                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (alarmSwitch.isChecked())
                                        try {
                                            audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (musicSwitch.isChecked())
                                        try {
                                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    prefsEditor.putBoolean("PowerCharging", true);
                                } else {
                                    // Pre-M default: the same all-options choice as above, with
                                    // setStreamMute(true).
                                    if (wifiManager.isWifiEnabled()) {
                                        wifiManager.setWifiEnabled(false);
                                    }
                                    if (bluetoothAdapter != null) {
                                        if (bluetoothAdapter.isEnabled()) {
                                            bluetoothAdapter.disable();
                                        }
                                        bluetoothSwitch.setChecked(true);
                                        prefsEditor.putBoolean("PCTurnOffBluetooth", true);
                                        prefsEditor.apply();
                                    }
                                    try {
                                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                                        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                                        audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                    setAutoRotate(context, false);
                                    wifiSwitch.setChecked(true);
                                    rotateSwitch.setChecked(true);
                                    systemSoundSwitch.setChecked(true);
                                    notificationSoundSwitch.setChecked(true);
                                    alarmSwitch.setChecked(true);
                                    musicSwitch.setChecked(true);
                                    prefsEditor.putBoolean("PowerCharging", true);
                                    prefsEditor.putBoolean("PCTurnOffWifi", true);
                                    prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                                    prefsEditor.putBoolean("PCMuteSystemSound", true);
                                    prefsEditor.putBoolean("PCMuteNotificationSound", true);
                                    prefsEditor.putBoolean("PCMuteAlarm", true);
                                    prefsEditor.putBoolean("PCMuteMusic", true);
                                }
                            }
                        } else {
                            // Unplugged, with the grant still required on API M and later; nothing
                            // is switched off yet.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context))
                                return;
                            if (wifiSwitch.isChecked() ||
                                    bluetoothSwitch.isChecked() ||
                                    rotateSwitch.isChecked() ||
                                    systemSoundSwitch.isChecked() ||
                                    notificationSoundSwitch.isChecked() ||
                                    alarmSwitch.isChecked() ||
                                    musicSwitch.isChecked()) {
                                prefsEditor.putBoolean("PowerCharging", true);
                            } else {
                                // Not charging: only remember the choices, nothing is switched off yet
                                if (bluetoothAdapter != null) {
                                    // As on the Root page, ticking while unplugged makes the Wi-Fi
                                    // and Bluetooth listeners store their keys, while the rotate
                                    // and sound listeners return early. Every key is therefore
                                    // also put here.
                                    bluetoothSwitch.setChecked(true);
                                    prefsEditor.putBoolean("PCTurnOffBluetooth", true);
                                    prefsEditor.apply();
                                }
                                wifiSwitch.setChecked(true);
                                rotateSwitch.setChecked(true);
                                systemSoundSwitch.setChecked(true);
                                notificationSoundSwitch.setChecked(true);
                                alarmSwitch.setChecked(true);
                                musicSwitch.setChecked(true);
                                prefsEditor.putBoolean("PowerCharging", true);
                                prefsEditor.putBoolean("PCTurnOffWifi", true);
                                prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                                prefsEditor.putBoolean("PCMuteSystemSound", true);
                                prefsEditor.putBoolean("PCMuteNotificationSound", true);
                                prefsEditor.putBoolean("PCMuteAlarm", true);
                                prefsEditor.putBoolean("PCMuteMusic", true);
                            }
                        }
                    } else {
                        // Under auto pilot the warning decides and nothing is stored yet.
                        if (autoPilotActive) {
                            showChargingWarning();
                            return;
                        }
                        // Streams are unmuted only while plugged in; when unplugged, only
                        // PowerCharging changes.
                        if (pluggedIn) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.System.canWrite(context)) {
                                    // With SmartSound on, the system and notification streams stay
                                    // muted when their MuteSystemSound or MuteNotificationSound
                                    // snapshot is true. Music and alarm are always unmuted.
                                    if (smartSound) {
                                        if (!muteSystemSound) {
                                            try {
                                                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                                            } catch (SecurityException e) {
                                                Log.e("error", "Device not allow us to change volume settings");
                                            }
                                        }
                                        if (!muteNotificationSound) {
                                            try {
                                                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                                            } catch (SecurityException e) {
                                                Log.e("error", "Device not allow us to change volume settings");
                                            }
                                        }
                                        try {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    } else {
                                        try {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    }
                                }
                            } else {
                                // Before API M the same SmartSound choice is made with
                                // setStreamMute(false).
                                if (smartSound) {
                                    if (!muteSystemSound) {
                                        try {
                                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    }
                                    if (!muteNotificationSound) {
                                        try {
                                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    }
                                    try {
                                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                        audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                } else {
                                    try {
                                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                        audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                }
                            }
                        }
                        // Stored whether plugged in or not, and the per-option keys stay.
                        prefsEditor.putBoolean("PowerCharging", false);
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Same as wifiSwitchRoot, but gated on the plain chargingSwitch.
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn && chargingSwitch.isChecked()) {
                            if (wifiManager.isWifiEnabled()) {
                                wifiManager.setWifiEnabled(false);
                            }
                        }
                        prefsEditor.putBoolean("PCTurnOffWifi", true);
                    } else {
                        if (autoPilotActive) {
                            showWifiWarning();
                            return;
                        }
                        prefsEditor.putBoolean("PCTurnOffWifi", false);
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Same as bluetoothSwitchRoot, but gated on the plain chargingSwitch.
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn && chargingSwitch.isChecked()) {
                            if (bluetoothAdapter != null)
                                if (bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.disable();
                                }
                        }
                        prefsEditor.putBoolean("PCTurnOffBluetooth", true);
                    } else {
                        if (autoPilotActive) {
                            showBluetoothWarning();
                            return;
                        } else {
                            prefsEditor.putBoolean("PCTurnOffBluetooth", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Same as rotateSwitchRoot, but gated on the plain chargingSwitch.
        rotateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        // Any failed condition returns before the put; the plain charging handler
                        // stores this key itself when it ticks the switch.
                        if (!pluggedIn || !chargingSwitch.isChecked()
                                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
                            return;
                        }
                        setAutoRotate(context, false);
                        prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", true);
                    } else {
                        if (autoPilotActive) {
                            showRotateWarning();
                            return;
                        } else {
                            prefsEditor.putBoolean("PCTurnOffScreenAutoRotate", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Same as systemSoundSwitchRoot, but gated on the plain chargingSwitch.
        systemSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        // When unplugged, the handler returns before storing; chargingSwitch's
                        // default branch puts this key itself when it ticks the switch.
                        if (pluggedIn) {
                            if (chargingSwitch.isChecked()) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                                    } else {
                                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                                    }
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            return;
                        }
                        prefsEditor.putBoolean("PCMuteSystemSound", true);
                    } else {
                        if (autoPilotActive) {
                            showSystemSoundWarning();
                            return;
                        } else {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                                } else {
                                    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                }
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            prefsEditor.putBoolean("PCMuteSystemSound", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Same as notificationSoundSwitchRoot, but gated on the plain chargingSwitch.
        notificationSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn) {
                            if (chargingSwitch.isChecked()) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                                    } else {
                                        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                                    }
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            return;
                        }
                        prefsEditor.putBoolean("PCMuteNotificationSound", true);
                    } else {
                        if (autoPilotActive) {
                            showNotificationSoundWarning();
                            return;
                        } else {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                                } else {
                                    audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                                }
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            prefsEditor.putBoolean("PCMuteNotificationSound", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Same as alarmSwitchRoot, but gated on the plain chargingSwitch.
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn) {
                            if (chargingSwitch.isChecked()) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                                    } else {
                                        audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                                    }
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            return;
                        }
                        prefsEditor.putBoolean("PCMuteAlarm", true);
                    } else {
                        if (autoPilotActive) {
                            showAlarmWarning();
                            return;
                        } else {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                                } else {
                                    audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                                }
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            prefsEditor.putBoolean("PCMuteAlarm", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // Same as musicSwitchRoot, but gated on the plain chargingSwitch.
        musicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (listenersEnabled) {
                    if (isOn) {
                        if (pluggedIn) {
                            if (chargingSwitch.isChecked()) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                                    } else {
                                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                    }
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            return;
                        }
                        prefsEditor.putBoolean("PCMuteMusic", true);
                    } else {
                        if (autoPilotActive) {
                            showMusicWarning();
                            return;
                        } else {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                } else {
                                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                }
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                            prefsEditor.putBoolean("PCMuteMusic", false);
                        }
                    }
                    prefsEditor.apply();
                }
            }
        });

        // The default AsyncTask executor runs tasks one at a time, so the RootRefreshTask started
        // by the following onResume begins only after this check has set rootAvailable. Example:
        // when Shell.SU.available() is true, RootCheckTask sets rootAvailable; RootRefreshTask
        // then finds no change, sets no pending flag, and the page flips once.
        new RootCheckTask().execute();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        context.unregisterReceiver(chargingReceiver);
        // From here until RootRefreshTask finishes after the next resume, switch changes are
        // ignored.
        listenersEnabled = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current charging
        // state right after registering instead of waiting for the next change.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(chargingReceiver, filter);
        // Rechecks Shell.SU.available() on every resume, since its answer can change while the
        // fragment is paused. It is also what re-enables the listeners after onPause.
        new RootRefreshTask().execute();
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread; pluggedIn is written
     * there and read by the listeners on the same thread.
     */
    private BroadcastReceiver chargingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Example: BATTERY_PLUGGED_AC or BATTERY_PLUGGED_USB gives true, while wireless
            // charging, 0 on battery, or the -1 default all give false.
            pluggedIn = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                    plugged == BatteryManager.BATTERY_PLUGGED_USB;
        }
    };

    /**
     * Compares Shell.SU.available() with rootAvailable in doInBackground and applies any change in
     * onPostExecute, where it flips the page and reseeds the switches.
     */
    private class RootRefreshTask extends AsyncTask<Void, Void, Void> {

        /**
         * No progress dialog here, unlike RootCheckTask, so a resume does not block the screen.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Three cases. If the check fails while rootAvailable is true, pendingRootLoss is set;
            // if it passes while rootAvailable is false, pendingRootGain is set; if nothing
            // changed, neither flag is set. Example: rootAvailable true and Shell.SU.available()
            // false gives pendingRootLoss true.
            if (!Shell.SU.available()) {
                if (rootAvailable)
                    pendingRootLoss = true;
            } else if (!rootAvailable)
                pendingRootGain = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the fragment is not visible, the pending flags stay set and listenersEnabled
            // stays false, so the change is applied by a later refresh.
            if (isVisible()) {
                if (pendingRootLoss) {
                    // rootAvailable changes here on the main thread before the switches are
                    // reseeded, so listeners and dialogs pick the right set.
                    rootAvailable = false;
                    pendingRootLoss = false;
                    // Flips back to the plain page and reseeds its eight switches from the
                    // snapshots while the listeners are still disabled.
                    viewFlipper.showPrevious();
                    chargingSwitch.setChecked(prefCharging);
                    wifiSwitch.setChecked(prefWifi);
                    bluetoothSwitch.setChecked(prefBluetooth);
                    rotateSwitch.setChecked(prefRotate);
                    systemSoundSwitch.setChecked(prefSystemSound);
                    notificationSoundSwitch.setChecked(prefNotificationSound);
                    alarmSwitch.setChecked(prefAlarm);
                    musicSwitch.setChecked(prefMusic);
                } else if (pendingRootGain) {
                    // Flips forward to the Root page and seeds all eleven Root switches from the
                    // snapshots, again before the listeners are enabled.
                    rootAvailable = true;
                    pendingRootGain = false;
                    viewFlipper.showNext();
                    gpsSwitchRoot.setChecked(prefGps);
                    mobileDataSwitchRoot.setChecked(prefMobileData);
                    nfcSwitchRoot.setChecked(prefNfc);
                    chargingSwitchRoot.setChecked(prefCharging);
                    wifiSwitchRoot.setChecked(prefWifi);
                    bluetoothSwitchRoot.setChecked(prefBluetooth);
                    rotateSwitchRoot.setChecked(prefRotate);
                    systemSoundSwitchRoot.setChecked(prefSystemSound);
                    notificationSoundSwitchRoot.setChecked(prefNotificationSound);
                    alarmSwitchRoot.setChecked(prefAlarm);
                    musicSwitchRoot.setChecked(prefMusic);
                }
                // Enabled last, after any reseeding, so the setChecked calls above stay inert.
                listenersEnabled = true;
            }
        }
    }

    /**
     * Disables location, mobile data and NFC together behind a non-cancellable progress dialog.
     * The charging handlers start it when nothing was ticked on the Root page.
     */
    private class PowerSaveTask extends AsyncTask<Void, Void, Void> {

        /**
         * Passed as the inflate parent, so the progress layout is inflated without being attached
         * to any view group.
         */
        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // From API 26 an AlertDialog with a custom progress layout is used. Older versions use
            // ProgressDialog. onPostExecute dismisses whichever of the two this branch created,
            // so both branches must keep their field assignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView tv = view.findViewById(R.id.textView);
                tv.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When Shell.SU.available() returns false, the task sends nothing and only closes its
            // dialog.
            if (Shell.SU.available()) {
                // Location commands are sent only if the GPS or network provider is currently
                // enabled.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // API M and later send one command per provider, three in all; older versions
                    // send a single command.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Shell.SU.run(new String[]{
                                "settings put secure location_providers_allowed -wifi",
                                "settings put secure location_providers_allowed -network",
                                "settings put secure location_providers_allowed -gps"});
                    } else {
                        Shell.SU.run("settings put secure location_providers_allowed ''");
                    }
                }
                // Mobile data is disabled only if isMobileDataEnabled reports it on.
                if (isMobileDataEnabled())
                    Shell.SU.run("svc data disable");
                // The NFC command depends on the API level, split at KITKAT. Unlike NfcToggleTask,
                // this task does not first ask whether NFC is enabled.
                if (nfcAdapter != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Shell.SU.run("service call nfc 5");
                    } else {
                        Shell.SU.run("service call nfc 4");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Initial check started from onCreateView. It shows a progress dialog, asks
     * Shell.SU.available() in the background, flips to the Root page if needed, seeds the visible
     * switch set from the snapshots and enables the listeners.
     */
    private class RootCheckTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // Same dialog choice as PowerSaveTask. The dialog cannot be cancelled, so the screen
            // stays blocked until the check finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView tv = view.findViewById(R.id.textView);
                tv.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only ever sets true. A negative result keeps whatever value the static field already
            // had, for example true from an earlier instance.
            if (Shell.SU.available()) {
                rootAvailable = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is no longer visible, the whole block is skipped, including enabling
            // the listeners; RootRefreshTask enables them on a later resume.
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
                // Only the visible set is seeded; the hidden set keeps its layout defaults.
                if (rootAvailable) {
                    viewFlipper.showNext();
                    gpsSwitchRoot.setChecked(prefGps);
                    mobileDataSwitchRoot.setChecked(prefMobileData);
                    nfcSwitchRoot.setChecked(prefNfc);
                    chargingSwitchRoot.setChecked(prefCharging);
                    wifiSwitchRoot.setChecked(prefWifi);
                    bluetoothSwitchRoot.setChecked(prefBluetooth);
                    rotateSwitchRoot.setChecked(prefRotate);
                    systemSoundSwitchRoot.setChecked(prefSystemSound);
                    notificationSoundSwitchRoot.setChecked(prefNotificationSound);
                    alarmSwitchRoot.setChecked(prefAlarm);
                    musicSwitchRoot.setChecked(prefMusic);
                } else {
                    chargingSwitch.setChecked(prefCharging);
                    wifiSwitch.setChecked(prefWifi);
                    bluetoothSwitch.setChecked(prefBluetooth);
                    rotateSwitch.setChecked(prefRotate);
                    systemSoundSwitch.setChecked(prefSystemSound);
                    notificationSoundSwitch.setChecked(prefNotificationSound);
                    alarmSwitch.setChecked(prefAlarm);
                    musicSwitch.setChecked(prefMusic);
                }
                // Listeners go live only after seeding, so the setChecked calls above neither
                // store nor act.
                listenersEnabled = true;
            }
        }
    }

    /**
     * Disables mobile data in the background behind a progress dialog. It is started by
     * mobileDataSwitchRoot and by chargingSwitchRoot.
     */
    private class MobileDataDisableTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the switches stay out of reach until the
            // background step finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView tv = view.findViewById(R.id.textView);
                tv.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // isMobileDataEnabled is tested first, so when data is already off
            // Shell.SU.available() is never asked.
            if (isMobileDataEnabled() && Shell.SU.available()) {
                Shell.SU.run("svc data disable");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Disables location in the background behind a progress dialog. It is started by gpsSwitchRoot
     * and by chargingSwitchRoot.
     */
    private class LocationDisableTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView tv = view.findViewById(R.id.textView);
                tv.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Provider state is tested before Shell.SU.available(), the reverse order from
            // PowerSaveTask. With both providers off, no command is sent.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (Shell.SU.available()) {
                    // As in PowerSaveTask, API M and later send one command per provider and
                    // earlier versions send one command.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Shell.SU.run(new String[]{
                                "settings put secure location_providers_allowed -wifi",
                                "settings put secure location_providers_allowed -network",
                                "settings put secure location_providers_allowed -gps"});
                    } else {
                        Shell.SU.run("settings put secure location_providers_allowed ''");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Sends the NFC command in the background behind a progress dialog. It is started by
     * nfcSwitchRoot and by chargingSwitchRoot.
     */
    private class NfcToggleTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView tv = view.findViewById(R.id.textView);
                tv.setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Acts only while NFC reports enabled, so starting the task again after NFC is off
            // sends nothing. The command depends on the API level, split at KITKAT.
            if (nfcAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (Shell.SU.available())
                        Shell.SU.run("service call nfc 5");
                } else {
                    if (Shell.SU.available())
                        Shell.SU.run("service call nfc 4");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
