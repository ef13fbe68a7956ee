/*
 * Shows a screen of battery-saving switches and applies them to the ringer mode, screen
 * auto-rotate and Bluetooth and, when su is available, to airplane mode and NFC, choosing silent
 * or on below the ten percent mark and normal or off from eleven percent up. Each switch listener
 * writes its choice to the shared "GlobalPreferences" store and may start a background task that
 * runs shell commands as root. A ViewFlipper holds two pages: one with the Alt switches and one
 * with the switches that also need root. LoadSwitchStateTask picks the page once the root check
 * returns, and RestoreSwitchStateTask repeats that check on every resume. Listeners act only after
 * listenersReady is set, so restoring saved states does not re-run actions.
 */
package app.free.brightness;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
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

/**
 * The inner AsyncTask subclasses are non-static, so they reach this fragment's fields and views
 * from their callbacks; the annotation silences the lint check that flags such tasks. All action
 * logic lives in anonymous listeners built in onCreateView, in those tasks, and in the auto-pilot
 * dialog helpers at the end.
 */
@SuppressLint("StaticFieldLeak")
public class ExtraOptimizationFragment extends Fragment {

    /**
     * Preferences file shared with the rest of the app; keys such as "AUTO_PILOT", "PowerCharging"
     * and "PCTurnOffScreenAutoRotate" are only read here, while the switch keys are both read and
     * written.
     */
    SharedPreferences preferences;
    /**
     * One editor is created in onCreateView and reused by every listener and dialog, so a put is
     * only stored once a later apply runs; paths that return early leave their puts unsent until
     * the next apply.
     */
    SharedPreferences.Editor preferencesEditor;

    /**
     * Application context taken in onCreateView; it is used for system services, Settings reads
     * and writes, the write-settings permission check and registering the battery receiver.
     */
    Context appContext;
    AudioManager audioManager;
    NfcManager nfcManager;
    /**
     * Null on devices without NFC; onCreateView then disables both root-page NFC switches, and the
     * NFC tasks call isEnabled on this field without a null check.
     */
    NfcAdapter nfcAdapter;
    /**
     * Null when the device has no Bluetooth adapter; onCreateView then disables the four Bluetooth
     * switches and the extra-optimization listeners skip the Bluetooth steps.
     */
    BluetoothAdapter bluetoothAdapter;

    /**
     * Starts on the page holding the Alt switches; showNext moves to the page with the root-only
     * switches and showPrevious returns, so the flipper must be moved exactly once per change of
     * rootAvailable.
     */
    ViewFlipper viewFlipper;
    /**
     * Switches on the root page; the airplane and NFC switches exist only here.
     */
    Switch extraOptimizationSwitch, airplaneOnSwitch, airplaneOffSwitch, nfcOffSwitch, nfcOnSwitch,
            silentSwitch, normalSwitch, bluetoothOffSwitch, bluetoothOnSwitch, autoRotateSwitch;
    /**
     * Switches on the non-root page; they write the same preference keys as their root-page twins
     * but never start a root task.
     */
    Switch extraOptimizationSwitchAlt, silentSwitchAlt, normalSwitchAlt, bluetoothOffSwitchAlt,
            bluetoothOnSwitchAlt, autoRotateSwitchAlt;
    /**
     * Read once in onCreateView; autoPilot seeds autoPilotPending, and the other two, together
     * with charging, decide whether turning auto-rotate back on is skipped.
     */
    boolean powerAutoRotateOff, autoPilot, powerCharging;

    /**
     * Snapshot of the stored switch states taken in onCreateView; LoadSwitchStateTask and
     * RestoreSwitchStateTask reapply these values, not whatever the listeners have stored since.
     */
    boolean airplaneOnPref, airplaneOffPref, nfcOffPref, nfcOnPref, extraOptimizationPref, silentModePref,
            normalModePref, bluetoothOffPref, bluetoothOnPref, autoRotateOffPref;

    /**
     * Charge as a percentage from 0 to 100, set by batteryReceiver; it stays at its default of 0
     * until the first broadcast, so early checks take the at-or-below-10 branches.
     */
    float batteryPercent;
    /**
     * Every switch listener does nothing while this is false; it is set by the two restore tasks
     * after they finish calling setChecked, and cleared in onPause.
     */
    protected boolean listenersReady = false;
    /**
     * Static, so the values carry over to later instances of this fragment in the same process;
     * rootAvailable selects the page and the two request flags pass the result of a resume-time
     * root check to the UI thread.
     */
    private static boolean enableRequested = false, rootAvailable = false, restoreRequested = false;
    /**
     * True only when plugged into AC or USB; any other plug state, including -1 when the extra is
     * absent, counts as not charging.
     */
    boolean charging;
    /**
     * Raw extras from the last ACTION_BATTERY_CHANGED broadcast; batteryPercent is derived from
     * the level and scale.
     */
    int plugState, batteryLevel, batteryScale;
    /**
     * While true, turning off a switch (or turning on NFC or Bluetooth on the root page) first
     * asks through a dialog; a Yes answer clears it for the rest of this instance.
     */
    private boolean autoPilotPending = false;

    /**
     * Builds the view, loads stored settings, wires all sixteen switch listeners, then starts the
     * root check. Listeners are attached before the saved states are applied, which is why each
     * listener checks listenersReady first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getActivity().setTitle(R.string.extra_optimization);
        //inflating layout
        View view = inflater.inflate(R.layout.extra_optimization, container, false);

        //initializing application context
        appContext = getActivity().getApplicationContext();
        
        //initializing view flipper
        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

        //initializing audio manager
        audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);

        //initializing nfc manager and adapter
        nfcManager = (NfcManager)appContext.getSystemService(Context.NFC_SERVICE);
        nfcAdapter = nfcManager.getDefaultAdapter();

        //initializing bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //initializing shared preferences
        preferences = appContext.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        // A single editor kept in a field so every listener and dialog appends to the same pending
        // edit.
        preferencesEditor = preferences.edit();
        // Only the initial value matters here; it is copied into autoPilotPending below and not
        // read again by this instance.
        autoPilot = preferences.getBoolean("AUTO_PILOT", false);
        powerCharging = preferences.getBoolean("PowerCharging", false);
        powerAutoRotateOff = preferences.getBoolean("PCTurnOffScreenAutoRotate", false);
        airplaneOnPref = preferences.getBoolean("TurnOnAirplaneMode", false);
        airplaneOffPref = preferences.getBoolean("TurnOffAirplaneMode", false);
        nfcOffPref = preferences.getBoolean("TurnOffNFC", false);
        nfcOnPref = preferences.getBoolean("TurnOnNFC", false);
        extraOptimizationPref = preferences.getBoolean("ExtraOptimization", false);
        silentModePref = preferences.getBoolean("SilentMode", false);
        normalModePref = preferences.getBoolean("NormalMode", false);
        bluetoothOffPref = preferences.getBoolean("TurnOffBluetooth", false);
        bluetoothOnPref = preferences.getBoolean("TurnOnBluetooth", false);
        autoRotateOffPref = preferences.getBoolean("TurnOffScreenAutoRotate", false);

        //initializing non root version switches
        extraOptimizationSwitchAlt = (Switch) view.findViewById(R.id.switch1);
        silentSwitchAlt = (Switch) view.findViewById(R.id.switch2);
        normalSwitchAlt = (Switch) view.findViewById(R.id.switch3);
        bluetoothOffSwitchAlt = (Switch) view.findViewById(R.id.switch4);
        bluetoothOnSwitchAlt = (Switch) view.findViewById(R.id.switch5);
        autoRotateSwitchAlt = (Switch) view.findViewById(R.id.switch6);

        //initializing root version switches
        airplaneOnSwitch = (Switch) view.findViewById(R.id.switch01);
        airplaneOffSwitch = (Switch) view.findViewById(R.id.switch02);
        nfcOffSwitch = (Switch) view.findViewById(R.id.switch03);
        nfcOnSwitch = (Switch) view.findViewById(R.id.switch04);
        extraOptimizationSwitch = (Switch) view.findViewById(R.id.switch001);
        silentSwitch = (Switch) view.findViewById(R.id.switch002);
        normalSwitch = (Switch) view.findViewById(R.id.switch003);
        bluetoothOffSwitch = (Switch) view.findViewById(R.id.switch004);
        bluetoothOnSwitch = (Switch) view.findViewById(R.id.switch005);
        autoRotateSwitch = (Switch) view.findViewById(R.id.switch006);

        // Without an NFC adapter both root-page NFC switches are relabelled and disabled, so the
        // user cannot start the NFC tasks from them.
        if(nfcAdapter == null) {
            nfcOffSwitch.setText(R.string.nfc_not_found);
            nfcOnSwitch.setText(R.string.nfc_not_found);
            nfcOffSwitch.setEnabled(false);
            nfcOnSwitch.setEnabled(false);
        }
        // Without Bluetooth the off and on switches on both pages are relabelled and disabled,
        // since the on-switch listener calls enable and disable directly on the adapter.
        if(bluetoothAdapter == null) {
            bluetoothOffSwitch.setText(R.string.bluetooth_not_found);
            bluetoothOnSwitch.setText(R.string.bluetooth_not_found);
            bluetoothOffSwitch.setEnabled(false);
            bluetoothOnSwitch.setEnabled(false);
            bluetoothOffSwitchAlt.setText(R.string.bluetooth_not_found);
            bluetoothOnSwitchAlt.setText(R.string.bluetooth_not_found);
            bluetoothOffSwitchAlt.setEnabled(false);
            bluetoothOnSwitchAlt.setEnabled(false);
        }

        // autoPilotPending can only become true here; the dialogs' Yes buttons are the only place
        // that clears it.
        if(autoPilot) {
            autoPilotPending = true;
        }

        // Checking stores the choice and, if extra optimization is already on, acts at once;
        // unchecking stores false unless the auto-pilot dialog intercepts.
        airplaneOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        // Example: batteryPercent 8.0 with extra optimization on starts
                        // AirplaneOnTask; at 40.0 only the key is stored and nothing is switched.
                        if(extraOptimizationSwitch.isChecked() && batteryPercent <= 10) {

                            //toggle automaticly when battery level is <=10%
                            new AirplaneOnTask().execute();
                        }
                        // The key is written whether or not the task ran, so the choice is kept
                        // for later use.
                        preferencesEditor.putBoolean("TurnOnAirplaneMode", true);
                    } else {
                        // Returning before the put and apply leaves the switch unchecked and the
                        // stored key unchanged until the dialog is answered.
                        if(autoPilotPending) {
                            showAutoPilotDialogAirplaneOn();
                            return;
                        }
                        preferencesEditor.putBoolean("TurnOnAirplaneMode", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Mirror of the airplane-on listener, acting from eleven percent up instead of at ten or
        // below.
        airplaneOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        // Example: 11.0 starts AirplaneOffTask; 10.5 matches neither this test nor
                        // the <= 10 test, so no airplane task runs at that reading.
                        if(extraOptimizationSwitch.isChecked() && batteryPercent >= 11) {

                            //toggle automaticly when battery level is >= 11%
                            new AirplaneOffTask().execute();
                        }
                        preferencesEditor.putBoolean("TurnOffAirplaneMode", true);
                    } else {
                        if(autoPilotPending) {
                            showAutoPilotDialogAirplaneOff();
                            return;
                        }
                        preferencesEditor.putBoolean("TurnOffAirplaneMode", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Unlike the airplane switches, this one does not depend on the battery level: with extra
        // optimization on, checking it starts NfcDisableTask at any charge.
        nfcOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        if(extraOptimizationSwitch.isChecked()) new NfcDisableTask().execute();
                        preferencesEditor.putBoolean("TurnOffNFC", true);
                    } else {
                        if(autoPilotPending) {
                            showAutoPilotDialogNfcOff();
                            return;
                        }
                        preferencesEditor.putBoolean("TurnOffNFC", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Checking needs extra optimization to be on and, under auto-pilot, a Yes in the dialog;
        // unchecking always starts NfcDisableTask and stores false.
        nfcOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        // Returning here leaves the switch checked on screen while "TurnOnNFC"
                        // keeps its old stored value.
                        if(!extraOptimizationSwitch.isChecked()) return;
                        if(autoPilotPending) {
                            showAutoPilotDialogNfcOn();
                            return;
                        }
                        new NfcEnableTask().execute();
                        preferencesEditor.putBoolean("TurnOnNFC", true);
                    } else {
                        // Runs even when extra optimization is off, and the task itself returns at
                        // once if NFC is already off.
                        new NfcDisableTask().execute();
                        preferencesEditor.putBoolean("TurnOnNFC", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Turning extra optimization on applies the sub-options: if any is already checked, only
        // those are acted on; if none is, a default set is checked and applied. Turning it off
        // only stores false and leaves the ringer, rotation and radios as they are.
        extraOptimizationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("CommitPrefEdits")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listenersReady) {
                    if (isChecked) {
                        // From Android M, writing system settings such as auto-rotate needs the
                        // user's write-settings grant, so the whole routine is skipped without it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(appContext)) {
                                // nfcOnSwitch counts toward choosing this branch, but nothing
                                // below acts on it.
                                if (airplaneOnSwitch.isChecked() || airplaneOffSwitch.isChecked() || nfcOffSwitch.isChecked() ||
                                        nfcOnSwitch.isChecked() || silentSwitch.isChecked() || normalSwitch.isChecked() ||
                                        bluetoothOffSwitch.isChecked() || bluetoothOnSwitch.isChecked() || autoRotateSwitch.isChecked()) {

                                    //disable or enable features one by one if user manually
                                    //update one of them
                                    if (airplaneOnSwitch.isChecked() && batteryPercent <= 10)
                                        new AirplaneOnTask().execute();
                                    // The battery thresholds split the two airplane options: at
                                    // 9.0 only the on-task can run, at 50.0 only the off-task.
                                    if (airplaneOffSwitch.isChecked() && batteryPercent >= 11)
                                        new AirplaneOffTask().execute();
                                    // Not tied to battery level; NfcDisableTask returns at once
                                    // when NFC is already off or su is unavailable.
                                    if (nfcOffSwitch.isChecked()) new NfcDisableTask().execute();
                                    // The ringer is changed only when it differs from the target;
                                    // a SecurityException from setRingerMode is logged and the
                                    // remaining steps still run.
                                    if (silentSwitch.isChecked() && batteryPercent <= 10 &&
                                            audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (normalSwitch.isChecked() && batteryPercent >= 11 && audioManager.
                                            getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    // Only the on-switch triggers an adapter call here; a checked
                                    // bluetoothOffSwitch has no effect in this branch.
                                    if (bluetoothOnSwitch.isChecked() && bluetoothAdapter != null)
                                        bluetoothAdapter.enable();
                                    // Passing false turns screen auto-rotate off; the canWrite
                                    // check above has already passed.
                                    if (autoRotateSwitch.isChecked()) setAutoRotate(appContext, false);
                                } else {

                                    //run super user version methods if root available
                                    if (rootAvailable) {
                                        // AirplaneToggleTask chooses on or off itself from the
                                        // battery level, so a single task covers both airplane
                                        // options.
                                        new AirplaneToggleTask().execute();
                                        if (nfcAdapter != null) {
                                            // Because every sub-switch was unchecked to reach this
                                            // branch, each setChecked(true) here fires that
                                            // switch's own listener, which writes its key again
                                            // and, for NFC, starts NfcDisableTask too.
                                            nfcOffSwitch.setChecked(true);
                                            preferencesEditor.putBoolean("TurnOffNFC", true);
                                            preferencesEditor.apply();
                                        }
                                        // These two setChecked calls also fire the airplane
                                        // listeners, which may queue AirplaneOnTask or
                                        // AirplaneOffTask after AirplaneToggleTask; with
                                        // AsyncTask's default serial executor those run later and
                                        // return early if the mode already matches.
                                        airplaneOnSwitch.setChecked(true);
                                        airplaneOffSwitch.setChecked(true);
                                        preferencesEditor.putBoolean("TurnOnAirplaneMode", true);
                                        preferencesEditor.apply();
                                        preferencesEditor.putBoolean("TurnOffAirplaneMode", true);
                                        preferencesEditor.apply();
                                    }
                                    // Same split as the airplane tasks: at 10 percent or less the
                                    // ringer goes silent, at 11 or more it goes normal, and a
                                    // reading in between, such as 10.5, leaves it alone.
                                    if (batteryPercent <= 10) {
                                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                            try {
                                                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                            } catch (SecurityException e) {
                                                Log.e("error", "Device not allow us to change volume settings");
                                            }
                                    } else if (batteryPercent >= 11) {
                                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                            try {
                                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                            } catch (SecurityException e) {
                                                Log.e("error", "Device not allow us to change volume settings");
                                            }
                                    }
                                    // Auto-rotate is turned off at any battery level in this
                                    // default path.
                                    setAutoRotate(appContext, false);
                                    // Bluetooth is only marked for turning off; no adapter call is
                                    // made at this point.
                                    if (bluetoothAdapter != null) {
                                        bluetoothOffSwitch.setChecked(true);
                                        preferencesEditor.putBoolean("TurnOffBluetooth", true);
                                        preferencesEditor.apply();
                                    }
                                    // Firing these listeners repeats the ringer and rotation
                                    // changes just made; the ringer listeners skip setRingerMode
                                    // when the mode already matches.
                                    silentSwitch.setChecked(true);
                                    normalSwitch.setChecked(true);
                                    autoRotateSwitch.setChecked(true);
                                    // Written here and again just below; both writes go out with
                                    // the final apply of this handler.
                                    preferencesEditor.putBoolean("ExtraOptimization", true);
                                    preferencesEditor.putBoolean("SilentMode", true);
                                    preferencesEditor.putBoolean("NormalMode", true);
                                    preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                                }
                                preferencesEditor.putBoolean("ExtraOptimization", true);
                            } else {
                                // Without the write-settings grant the handler returns before
                                // apply, so the switch shows on while "ExtraOptimization" keeps
                                // its previous stored value.
                                return;
                            }
                        } else {

                            //do the same as above for older api levels
                            if (airplaneOnSwitch.isChecked() || airplaneOffSwitch.isChecked() || nfcOffSwitch.isChecked() ||
                                    nfcOnSwitch.isChecked() || silentSwitch.isChecked() || normalSwitch.isChecked() ||
                                    bluetoothOffSwitch.isChecked() || bluetoothOnSwitch.isChecked() || autoRotateSwitch.isChecked()) {

                                // Same per-option handling as the M branch, with the same
                                // thresholds of at most 10 and at least 11.
                                if (airplaneOnSwitch.isChecked() && batteryPercent <= 10)
                                    new AirplaneOnTask().execute();
                                if (airplaneOffSwitch.isChecked() && batteryPercent >= 11)
                                    new AirplaneOffTask().execute();
                                if (nfcOffSwitch.isChecked()) new NfcDisableTask().execute();
                                if (silentSwitch.isChecked() && batteryPercent <= 10 &&
                                        audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                    try {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                if (normalSwitch.isChecked() && batteryPercent >= 11 && audioManager.
                                        getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                    try {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                if (bluetoothOnSwitch.isChecked() && bluetoothAdapter != null)
                                    bluetoothAdapter.enable();
                                if (autoRotateSwitch.isChecked()) setAutoRotate(appContext, false);
                            } else {
                                // Default path for older releases; identical to the M branch,
                                // including the listener side effects of each setChecked call.
                                if (rootAvailable) {
                                    new AirplaneToggleTask().execute();
                                    if (nfcAdapter != null) {
                                        nfcOffSwitch.setChecked(true);
                                        preferencesEditor.putBoolean("TurnOffNFC", true);
                                        preferencesEditor.apply();
                                    }
                                    airplaneOnSwitch.setChecked(true);
                                    airplaneOffSwitch.setChecked(true);
                                    preferencesEditor.putBoolean("TurnOnAirplaneMode", true);
                                    preferencesEditor.apply();
                                    preferencesEditor.putBoolean("TurnOffAirplaneMode", true);
                                    preferencesEditor.apply();
                                }
                                if (batteryPercent <= 10) {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                } else if (batteryPercent >= 11) {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                }
                                setAutoRotate(appContext, false);
                                if (bluetoothAdapter != null) {
                                    bluetoothOffSwitch.setChecked(true);
                                    preferencesEditor.putBoolean("TurnOffBluetooth", true);
                                    preferencesEditor.apply();
                                }
                                silentSwitch.setChecked(true);
                                normalSwitch.setChecked(true);
                                autoRotateSwitch.setChecked(true);
                                preferencesEditor.putBoolean("ExtraOptimization", true);
                                preferencesEditor.putBoolean("SilentMode", true);
                                preferencesEditor.putBoolean("NormalMode", true);
                                preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                            }
                            preferencesEditor.putBoolean("ExtraOptimization", true);
                        }
                    } else {
                        // The dialog's No button checks this switch again, which re-runs the
                        // enabling path above.
                        if(autoPilotPending) {
                            showAutoPilotDialogExtraOptimization();
                            return;
                        }
                        // Only the flag is stored; none of the changes made while enabling are
                        // undone.
                        preferencesEditor.putBoolean("ExtraOptimization", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Checking stores the silent-mode choice and, with extra optimization on at 10 percent or
        // less, silences the ringer at once.
        silentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Returning before the put leaves the switch checked but the stored
                            // "SilentMode" unchanged when the write-settings grant is missing.
                            if (!Settings.System.canWrite(appContext)) {
                                return;
                            }
                            if(extraOptimizationSwitch.isChecked() && batteryPercent <= 10) {
                                try {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            if(extraOptimizationSwitch.isChecked() && batteryPercent <= 10) {
                                try {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        }
                        // Stored regardless of whether the ringer was changed, so the choice
                        // applies later.
                        preferencesEditor.putBoolean("SilentMode", true);
                    } else {
                        if(autoPilotPending) {
                            showAutoPilotDialogSilentMode();
                            return;
                        }
                        preferencesEditor.putBoolean("SilentMode", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Counterpart of the silent switch: acts from 11 percent up and sets the ringer to normal.
        normalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(appContext)) {
                                return;
                            }
                            // Example: at 35.0 with extra optimization on and the ringer on
                            // vibrate, the ringer is set to normal; at 7.0 nothing changes.
                            if(extraOptimizationSwitch.isChecked() && batteryPercent >= 11) {
                                try {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            if(extraOptimizationSwitch.isChecked() && batteryPercent >= 11) {
                                try {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        }
                        preferencesEditor.putBoolean("NormalMode", true);
                    } else {
                        if(autoPilotPending) {
                            showAutoPilotDialogNormalMode();
                            return;
                        }
                        preferencesEditor.putBoolean("NormalMode", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // This switch only records the choice; no adapter call is made here.
        bluetoothOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        preferencesEditor.putBoolean("TurnOffBluetooth", true);
                    } else {
                        if(autoPilotPending) {
                            showAutoPilotDialogBluetoothOff();
                            return;
                        }
                        preferencesEditor.putBoolean("TurnOffBluetooth", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Unlike the off-switch, this one drives the adapter directly on each change, whether or
        // not extra optimization is on.
        bluetoothOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        // Under auto-pilot, checking waits for the dialog; Yes enables the adapter
                        // and stores the key, No unchecks the switch again.
                        if(autoPilotPending) {
                            showAutoPilotDialogBluetoothOn();
                            return;
                        }
                        // The switch is disabled in onCreateView when the adapter is null, so a
                        // user toggle reaches this call only with an adapter present.
                        bluetoothAdapter.enable();
                        preferencesEditor.putBoolean("TurnOnBluetooth", true);
                    } else {
                        // Unchecking, including the dialog's No path, turns Bluetooth off.
                        bluetoothAdapter.disable();
                        preferencesEditor.putBoolean("TurnOnBluetooth", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Checking turns auto-rotate off only when extra optimization is on and the battery is at
        // 11 percent or more; unchecking turns it back on unless the charging rule below holds.
        autoRotateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(appContext)) {
                                return;
                            }
                            // This test uses >= 11, while the default path in the
                            // extra-optimization listener turns rotation off at any level.
                            if(extraOptimizationSwitch.isChecked() && batteryPercent >= 11) setAutoRotate(appContext, false);
                        } else {
                            if(extraOptimizationSwitch.isChecked() && batteryPercent >= 11) setAutoRotate(appContext, false);
                        }
                        preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                    } else {
                        if(autoPilotPending) {
                            showAutoPilotDialogAutoRotate();
                            return;
                        }
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(appContext)) {
                                // Auto-rotate stays off only when all three hold: the
                                // "PowerCharging" and "PCTurnOffScreenAutoRotate" preferences are
                                // on and the device is charging. Example: charging on USB with
                                // both set skips the call; unplugged, it runs and sets rotation to
                                // 1.
                                if (!powerCharging || !charging || !powerAutoRotateOff) {
                                    setAutoRotate(appContext, true);
                                }
                            }
                        } else {
                            // Same rule as above, without the write-settings check used from
                            // Android M.
                            if(!powerCharging || !charging || !powerAutoRotateOff) setAutoRotate(appContext, true);
                        }
                        preferencesEditor.putBoolean("TurnOffScreenAutoRotate", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Non-root version of the extra-optimization listener: it handles ringer and auto-rotate,
        // and marks Bluetooth off in the default path, but never touches airplane mode or NFC.
        extraOptimizationSwitchAlt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("CommitPrefEdits")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listenersReady) {
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(appContext)) {
                                // Bluetooth switches count toward this branch even though neither
                                // causes an action below.
                                if (silentSwitchAlt.isChecked() || normalSwitchAlt.isChecked() ||
                                        bluetoothOffSwitchAlt.isChecked() || bluetoothOnSwitchAlt.isChecked() ||
                                        autoRotateSwitchAlt.isChecked()) {
                                    if (silentSwitchAlt.isChecked() && batteryPercent <= 10 &&
                                            audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (normalSwitchAlt.isChecked() && batteryPercent >= 11 &&
                                            audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    if (autoRotateSwitchAlt.isChecked()) setAutoRotate(appContext, false);
                                } else {
                                    // Same thresholds as the root page: silent at 10 percent or
                                    // less, normal at 11 or more, and no ringer change in between.
                                    if (batteryPercent <= 10) {
                                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                            try {
                                                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                            } catch (SecurityException e) {
                                                Log.e("error", "Device not allow us to change volume settings");
                                            }
                                    } else if (batteryPercent >= 11) {
                                        try {
                                            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    }
                                    // Auto-rotate is turned off at any battery level in the
                                    // default path.
                                    setAutoRotate(appContext, false);
                                    if (bluetoothAdapter != null) {
                                        // Each setChecked(true) here fires the Alt listener for
                                        // that switch, which stores its key again and may repeat
                                        // the ringer or rotation change.
                                        bluetoothOffSwitchAlt.setChecked(true);
                                        preferencesEditor.putBoolean("TurnOffBluetooth", true);
                                        preferencesEditor.apply();
                                    }
                                    silentSwitchAlt.setChecked(true);
                                    normalSwitchAlt.setChecked(true);
                                    autoRotateSwitchAlt.setChecked(true);
                                    preferencesEditor.putBoolean("ExtraOptimization", true);
                                    preferencesEditor.putBoolean("SilentMode", true);
                                    preferencesEditor.putBoolean("NormalMode", true);
                                    preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                                }
                                // Written in both branches, sent by the final apply below.
                                preferencesEditor.putBoolean("ExtraOptimization", true);
                            } else {
                                // Without the write-settings grant nothing is stored and the
                                // switch stays checked on screen.
                                return;
                            }
                        } else {
                            // Pre-M copy of the block above without the write-settings check.
                            if (silentSwitchAlt.isChecked() || normalSwitchAlt.isChecked() ||
                                    bluetoothOffSwitchAlt.isChecked() || bluetoothOnSwitchAlt.isChecked() ||
                                    autoRotateSwitchAlt.isChecked()) {
                                if (silentSwitchAlt.isChecked() && batteryPercent <= 10 &&
                                        audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                    try {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                if (normalSwitchAlt.isChecked() && batteryPercent >= 11 &&
                                        audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                    try {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                if (autoRotateSwitchAlt.isChecked()) setAutoRotate(appContext, false);
                            } else {
                                if (batteryPercent <= 10) {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                } else if (batteryPercent >= 11) {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                }
                                setAutoRotate(appContext, false);
                                if (bluetoothAdapter != null) {
                                    bluetoothOffSwitchAlt.setChecked(true);
                                    preferencesEditor.putBoolean("TurnOffBluetooth", true);
                                    preferencesEditor.apply();
                                }
                                silentSwitchAlt.setChecked(true);
                                normalSwitchAlt.setChecked(true);
                                autoRotateSwitchAlt.setChecked(true);
                                preferencesEditor.putBoolean("ExtraOptimization", true);
                                preferencesEditor.putBoolean("SilentMode", true);
                                preferencesEditor.putBoolean("NormalMode", true);
                                preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                            }
                            preferencesEditor.putBoolean("ExtraOptimization", true);
                        }
                    } else {
                        // Same auto-pilot dialog as the root page; its No button picks the Alt
                        // switch because rootAvailable is false on this page.
                        if(autoPilotPending) {
                            showAutoPilotDialogExtraOptimization();
                            return;
                        }
                        preferencesEditor.putBoolean("ExtraOptimization", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Alt twin of silentSwitch, gated on extraOptimizationSwitchAlt instead.
        silentSwitchAlt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(appContext)) {
                                return;
                            }
                            // Example: at 6.0 with the Alt extra switch on and the ringer normal,
                            // the ringer is set to silent.
                            if (extraOptimizationSwitchAlt.isChecked() && batteryPercent <= 10) {
                                try {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            if(extraOptimizationSwitchAlt.isChecked() && batteryPercent <= 10) {
                                try {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        }
                        preferencesEditor.putBoolean("SilentMode", true);
                    } else {
                        if(autoPilotPending) {
                            showAutoPilotDialogSilentMode();
                            return;
                        }
                        preferencesEditor.putBoolean("SilentMode", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Alt twin of normalSwitch, gated on extraOptimizationSwitchAlt.
        normalSwitchAlt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(appContext)) {
                                return;
                            }
                            if (extraOptimizationSwitchAlt.isChecked() && batteryPercent >= 11) {
                                try {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            if(extraOptimizationSwitchAlt.isChecked() && batteryPercent >= 11) {
                                try {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        }
                        preferencesEditor.putBoolean("NormalMode", true);
                    } else {
                        if(autoPilotPending) {
                            showAutoPilotDialogNormalMode();
                            return;
                        }
                        preferencesEditor.putBoolean("NormalMode", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Records the choice only, like its root-page twin.
        bluetoothOffSwitchAlt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        preferencesEditor.putBoolean("TurnOffBluetooth", true);
                    } else {
                        if(autoPilotPending) {
                            showAutoPilotDialogBluetoothOff();
                            return;
                        }
                        preferencesEditor.putBoolean("TurnOffBluetooth", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Unlike bluetoothOnSwitch, this one only stores the key and never calls the adapter.
        bluetoothOnSwitchAlt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        if(autoPilotPending) {
                            showAutoPilotDialogBluetoothOn();
                            return;
                        }
                        preferencesEditor.putBoolean("TurnOnBluetooth", true);
                    } else {
                        preferencesEditor.putBoolean("TurnOnBluetooth", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // Alt twin of autoRotateSwitch with the same battery test and the same charging rule on
        // uncheck.
        autoRotateSwitchAlt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listenersReady) {
                    if(isChecked) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(appContext)) {
                                return;
                            }
                            if(extraOptimizationSwitchAlt.isChecked() && batteryPercent >= 11) setAutoRotate(appContext, false);
                        } else {
                            if(extraOptimizationSwitchAlt.isChecked() && batteryPercent >= 11) setAutoRotate(appContext, false);
                        }
                        preferencesEditor.putBoolean("TurnOffScreenAutoRotate", true);
                    } else {
                        if(autoPilotPending) {
                            showAutoPilotDialogAutoRotate();
                            return;
                        }
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(appContext)) {
                                // Auto-rotate is turned back on unless "PowerCharging" and
                                // "PCTurnOffScreenAutoRotate" are both set while the device is
                                // charging.
                                if (!powerCharging || !charging || !powerAutoRotateOff) {
                                    setAutoRotate(appContext, true);
                                }
                            }
                        } else {
                            if(!powerCharging || !charging || !powerAutoRotateOff) setAutoRotate(appContext, true);
                        }
                        preferencesEditor.putBoolean("TurnOffScreenAutoRotate", false);
                    }
                    preferencesEditor.apply();
                }
            }
        });

        // The Shell.SU.available() check runs off the UI thread. The saved switch states are applied only after
        // it finishes.
        new LoadSwitchStateTask().execute();
        // The view is returned at once; the switches show their layout defaults until
        // LoadSwitchStateTask applies the stored states.
        return view;
    }

    /**
     * Stops battery updates and disables the listeners until RestoreSwitchStateTask re-enables
     * them on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Stopping the receiver from receiving further updates.
        appContext.unregisterReceiver(batteryReceiver);
        // Any switch change from here until the next restore completes is ignored by the
        // listeners.
        listenersReady = false;
    }

    /**
     * Runs after onCreateView on first display too, so RestoreSwitchStateTask is started right
     * after LoadSwitchStateTask.
     */
    @Override
    public void onResume() {
        super.onResume();
        //start receiver when activity is resumed
        appContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // With AsyncTask's default serial executor this background check follows
        // LoadSwitchStateTask's, so on first display it sees the rootAvailable that task may have
        // just set.
        new RestoreSwitchStateTask().execute();
    }

    //battery receiver
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // Updates the shared battery fields that every listener and task reads; it runs only while
        // the fragment is resumed.
        public void onReceive(Context context, Intent intent) {
            // Are we charging / charged?
            plugState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // Defaults of 0 are used when the broadcast lacks an extra.
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // Example: level 45 and scale 100 give 45.0; level 21 and scale 200 give 10.5. A scale
            // of 0 gives NaN for level 0 or infinity otherwise, and NaN matches neither threshold
            // test.
            batteryPercent = ((float)batteryLevel / (float)batteryScale) * 100;
            // Other plug types, such as wireless, leave charging false.
            charging = plugState == BatteryManager.BATTERY_PLUGGED_AC
                    || plugState == BatteryManager.BATTERY_PLUGGED_USB;
        }
    };

    /**
     * Root-only task that sets airplane mode from the battery level in one step, covering both
     * airplane options; a progress dialog stays up while it runs.
     */
    private class AirplaneToggleTask extends AsyncTask<Void, Void, Void> {
        /**
         * Passed as the null parent to inflate for the dialog layout.
         */
        final ViewGroup unusedGroup = null;
        private AlertDialog.Builder progressBuilder = null;
        private AlertDialog progressDialog = null;
        private ProgressDialog progressSpinner = null;

        @Override
        protected Void doInBackground(Void... voids) {
            // Root is checked again here in the background thread. The caller read rootAvailable, the
            // result of the last check, and the two may give different answers.
            if (!Shell.SU.available()) return null;
            // Writes the global airplane_mode_on setting through su, then broadcasts the
            // airplane-mode action so the system notices the change. Example: 7.0 writes 1, 60.0
            // writes 0.
            if(batteryPercent <= 10) {
                Shell.SU.run(new String[]{"settings put global airplane_mode_on 1", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
            } else if(batteryPercent >= 11) {
                Shell.SU.run(new String[]{"settings put global airplane_mode_on 0", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
            } else {
                return null;
            }
            return null;
        }

        /**
         * The dialog is dismissed only while the fragment is visible; otherwise it stays as it is.
         */
        @Override
        protected void onPostExecute(Void result) {
            if(isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    progressDialog.dismiss();
                } else {
                    progressSpinner.dismiss();
                }
            }
        }

        protected void onPreExecute() {
            // From O an AlertDialog with a custom progress layout is used. Older releases use
            // ProgressDialog. onPostExecute relies on exactly one of the two fields being
            // non-null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressBuilder = new AlertDialog.Builder(getActivity());
                progressDialog = progressBuilder.create();
                View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, unusedGroup);
                progressDialog.setView(dialogLayout);
                progressDialog.setCancelable(false);
                progressDialog.show();
                TextView textView = (TextView) dialogLayout.findViewById(R.id.textView);
                textView.setText(R.string.working);
            } else {
                progressSpinner = new ProgressDialog(getActivity());
                progressSpinner.setMessage(getString(R.string.working));
                progressSpinner.setIndeterminate(true);
                progressSpinner.setCancelable(false);
                progressSpinner.show();
            }
        }
    }

    /**
     * Turns airplane mode on through su, after checking the current state; used when the
     * airplane-on option applies at 10 percent or less.
     */
    private class AirplaneOnTask extends AsyncTask<Void, Void, Void> {
        final ViewGroup unusedGroup = null;
        private AlertDialog.Builder progressBuilder = null;
        private AlertDialog progressDialog = null;
        private ProgressDialog progressSpinner = null;

        @Override
        protected Void doInBackground(Void... voids) {
            // The task does nothing if airplane mode is already on or if Shell.SU.available() returns false. A
            // repeated request therefore leaves the setting unchanged.
            if (isAirplaneModeOn(appContext) || !Shell.SU.available()) return null;
            // From Jelly Bean MR1 the setting is read and written in the global table, before that
            // in the system table, matching isAirplaneModeOn.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Shell.SU.run(new String[]{"settings put global airplane_mode_on 1", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
            } else {
                Shell.SU.run(new String[]{"settings put system airplane_mode_on 1", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
            }
            return null;
        }

        /**
         * Same visibility-gated dismissal as the other tasks; the non-null dialog field depends on
         * the release, as set in onPreExecute.
         */
        @Override
        protected void onPostExecute(Void result) {
            if(isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    progressDialog.dismiss();
                } else {
                    progressSpinner.dismiss();
                }
            }
        }

        /**
         * Shows a non-cancellable "working" dialog before the background step; AlertDialog with a
         * custom layout from O, ProgressDialog before.
         */
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressBuilder = new AlertDialog.Builder(getActivity());
                progressDialog = progressBuilder.create();
                View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, unusedGroup);
                progressDialog.setView(dialogLayout);
                progressDialog.setCancelable(false);
                progressDialog.show();
                TextView textView = (TextView) dialogLayout.findViewById(R.id.textView);
                textView.setText(R.string.working);
            } else {
                progressSpinner = new ProgressDialog(getActivity());
                progressSpinner.setMessage(getString(R.string.working));
                progressSpinner.setIndeterminate(true);
                progressSpinner.setCancelable(false);
                progressSpinner.show();
            }
        }
    }

    /**
     * Turns airplane mode off through su; used when the airplane-off option applies at 11 percent
     * or more.
     */
    private class AirplaneOffTask extends AsyncTask<Void, Void, Void> {
        final ViewGroup unusedGroup = null;
        private AlertDialog.Builder progressBuilder = null;
        private AlertDialog progressDialog = null;
        private ProgressDialog progressSpinner = null;

        @Override
        protected Void doInBackground(Void... voids) {
            // This is the mirror of AirplaneOnTask. It returns early when airplane mode is already
            // off or when Shell.SU.available() returns false.
            if (!isAirplaneModeOn(appContext) || !Shell.SU.available()) return null;
            // Same settings table choice by release as AirplaneOnTask.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Shell.SU.run(new String[]{"settings put global airplane_mode_on 0", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
            } else {
                Shell.SU.run(new String[]{"settings put system airplane_mode_on 0", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    progressDialog.dismiss();
                } else {
                    progressSpinner.dismiss();
                }
            }
        }

        /**
         * Same progress dialog setup as the other action tasks.
         */
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressBuilder = new AlertDialog.Builder(getActivity());
                progressDialog = progressBuilder.create();
                View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, unusedGroup);
                progressDialog.setView(dialogLayout);
                progressDialog.setCancelable(false);
                progressDialog.show();
                TextView textView = (TextView) dialogLayout.findViewById(R.id.textView);
                textView.setText(R.string.working);
            } else {
                progressSpinner = new ProgressDialog(getActivity());
                progressSpinner.setMessage(getString(R.string.working));
                progressSpinner.setIndeterminate(true);
                progressSpinner.setCancelable(false);
                progressSpinner.show();
            }
        }
    }

    /**
     * Turns NFC on through su with a service call whose transaction number differs by release; it
     * does nothing if NFC is already on or su is unavailable.
     */
    private class NfcEnableTask extends AsyncTask<Void, Void, Void> {
        final ViewGroup unusedGroup = null;
        private AlertDialog.Builder progressBuilder = null;
        private AlertDialog progressDialog = null;
        private ProgressDialog progressSpinner = null;

        @Override
        protected Void doInBackground(Void... voids) {
            // nfcAdapter is read without a null check; the NFC switches that start this task are
            // disabled when it is null.
            if (nfcAdapter.isEnabled() || !Shell.SU.available()) return null;
            // KitKat and later use a different service call number than older releases.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Shell.SU.run("service call nfc 6");
            } else {
                Shell.SU.run("service call nfc 5");
            }
            return null;
        }

        /**
         * Dismisses the progress dialog only while the fragment is visible.
         */
        @Override
        protected void onPostExecute(Void result) {
            if(isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    progressDialog.dismiss();
                } else {
                    progressSpinner.dismiss();
                }
            }
        }

        /**
         * Same progress dialog setup as the other action tasks.
         */
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressBuilder = new AlertDialog.Builder(getActivity());
                progressDialog = progressBuilder.create();
                View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, unusedGroup);
                progressDialog.setView(dialogLayout);
                progressDialog.setCancelable(false);
                progressDialog.show();
                TextView textView = (TextView) dialogLayout.findViewById(R.id.textView);
                textView.setText(R.string.working);
            } else {
                progressSpinner = new ProgressDialog(getActivity());
                progressSpinner.setMessage(getString(R.string.working));
                progressSpinner.setIndeterminate(true);
                progressSpinner.setCancelable(false);
                progressSpinner.show();
            }
        }
    }

    /**
     * Turns NFC off through su with a release-dependent service call; it returns early when NFC is
     * already off or su is unavailable.
     */
    private class NfcDisableTask extends AsyncTask<Void, Void, Void> {
        final ViewGroup unusedGroup = null;
        private AlertDialog.Builder progressBuilder = null;
        private AlertDialog progressDialog = null;
        private ProgressDialog progressSpinner = null;

        @Override
        protected Void doInBackground(Void... voids) {
            // Like NfcEnableTask, it reads nfcAdapter without a null check.
            if (!nfcAdapter.isEnabled() || !Shell.SU.available()) return null;
            // KitKat and later use a different service call number than older releases.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Shell.SU.run("service call nfc 5");
            } else {
                Shell.SU.run("service call nfc 4");
            }
            return null;
        }

        /**
         * Dismisses the progress dialog only while the fragment is visible.
         */
        @Override
        protected void onPostExecute(Void result) {
            if(isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    progressDialog.dismiss();
                } else {
                    progressSpinner.dismiss();
                }
            }
        }

        /**
         * Same progress dialog setup as the other action tasks.
         */
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressBuilder = new AlertDialog.Builder(getActivity());
                progressDialog = progressBuilder.create();
                View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, unusedGroup);
                progressDialog.setView(dialogLayout);
                progressDialog.setCancelable(false);
                progressDialog.show();
                TextView textView = (TextView) dialogLayout.findViewById(R.id.textView);
                textView.setText(R.string.working);
            } else {
                progressSpinner = new ProgressDialog(getActivity());
                progressSpinner.setMessage(getString(R.string.working));
                progressSpinner.setIndeterminate(true);
                progressSpinner.setCancelable(false);
                progressSpinner.show();
            }
        }
    }

    /**
     * This task finds out whether Shell.SU.available() holds, then shows the matching page with the saved
     * states and enables the listeners.
     */
    private class LoadSwitchStateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Same dialog fields as the action tasks; this task shows a "loading" message instead.
         */
        final ViewGroup unusedGroup = null;
        private AlertDialog.Builder progressBuilder = null;
        private AlertDialog progressDialog = null;
        private ProgressDialog progressSpinner = null;

        /**
         * Only ever sets rootAvailable to true; a failed check leaves any earlier value in place.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if(Shell.SU.available()) {
                rootAvailable = true;
            }
            return null;
        }

        /**
         * The switches are set before listenersReady becomes true, so restoring states does not
         * run any actions or rewrite any keys. If the fragment is not visible, neither the states
         * nor listenersReady are set.
         */
        @Override
        protected void onPostExecute(Void result) {
            if(isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    progressDialog.dismiss();
                } else {
                    progressSpinner.dismiss();
                }
                // rootAvailable is static. A true value left from an earlier fragment instance
                // also selects the root page, even if doInBackground did not set it this time.
                if(rootAvailable) {

                    // Moves from the Alt page to the root page; only the switches on the shown
                    // page receive stored states.
                    viewFlipper.showNext();
                    airplaneOnSwitch.setChecked(airplaneOnPref);
                    airplaneOffSwitch.setChecked(airplaneOffPref);
                    nfcOffSwitch.setChecked(nfcOffPref);
                    nfcOnSwitch.setChecked(nfcOnPref);
                    extraOptimizationSwitch.setChecked(extraOptimizationPref);
                    silentSwitch.setChecked(silentModePref);
                    normalSwitch.setChecked(normalModePref);
                    bluetoothOffSwitch.setChecked(bluetoothOffPref);
                    bluetoothOnSwitch.setChecked(bluetoothOnPref);
                    autoRotateSwitch.setChecked(autoRotateOffPref);

                } else {

                    extraOptimizationSwitchAlt.setChecked(extraOptimizationPref);
                    silentSwitchAlt.setChecked(silentModePref);
                    normalSwitchAlt.setChecked(normalModePref);
                    bluetoothOffSwitchAlt.setChecked(bluetoothOffPref);
                    bluetoothOnSwitchAlt.setChecked(bluetoothOnPref);
                    autoRotateSwitchAlt.setChecked(autoRotateOffPref);
                }
                // From here each user change to a switch runs its listener.
                listenersReady = true;
            }
        }

        /**
         * Shows a non-cancellable "loading" dialog while the root check runs.
         */
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressBuilder = new AlertDialog.Builder(getActivity());
                progressDialog = progressBuilder.create();
                View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, unusedGroup);
                progressDialog.setView(dialogLayout);
                progressDialog.setCancelable(false);
                progressDialog.show();
                TextView textView = (TextView) dialogLayout.findViewById(R.id.textView);
                textView.setText(R.string.loading);
            } else {
                progressSpinner = new ProgressDialog(getActivity());
                progressSpinner.setMessage(getString(R.string.loading));
                progressSpinner.setIndeterminate(true);
                progressSpinner.setCancelable(false);
                progressSpinner.show();
            }
        }
    }
    /**
     * On resume, this task switches pages when the Shell.SU.available() result has changed since the last
     * check. It re-enables the listeners in either case.
     */
    private class RestoreSwitchStateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // This only records which layout change is needed, because views may not be touched
            // off the UI thread. restoreRequested means the Shell.SU.available() check now fails after root was
            // seen before. enableRequested means it now passes when it did not before.
            if(!Shell.SU.available()) {
                // Root was seen before but the check now fails: ask the UI thread to go back to
                // the Alt page.
                if(rootAvailable) {
                    restoreRequested = true;
                }
            } else {
                // Root was not seen before but the check now passes: ask the UI thread to move to
                // the root page.
                if(!rootAvailable) {
                    enableRequested = true;
                }
            }
            return null;
        }

        /**
         * No progress dialog is shown for this check.
         */
        protected void onPreExecute() {
        }

        /**
         * Applies at most one page change, clears the flag it used, and always re-enables the
         * listeners when visible. Example: su lost between visits sets restoreRequested, so this
         * flips back to the Alt page and restores its switches.
         */
        @Override
        protected void onPostExecute(Void result) {
            if(isVisible()) {
                // The setChecked calls below run while listenersReady is still false from onPause,
                // so they only update the display.
                if (restoreRequested) {
                    rootAvailable = false;
                    restoreRequested = false;
                    // Only reached when rootAvailable was true, so the flipper is on the root page
                    // and showPrevious moves to the Alt page.
                    viewFlipper.showPrevious();
                    extraOptimizationSwitchAlt.setChecked(extraOptimizationPref);
                    silentSwitchAlt.setChecked(silentModePref);
                    normalSwitchAlt.setChecked(normalModePref);
                    bluetoothOffSwitchAlt.setChecked(bluetoothOffPref);
                    bluetoothOnSwitchAlt.setChecked(bluetoothOnPref);
                    autoRotateSwitchAlt.setChecked(autoRotateOffPref);
                } else if (enableRequested) {
                    rootAvailable = true;
                    enableRequested = false;
                    viewFlipper.showNext();
                    airplaneOnSwitch.setChecked(airplaneOnPref);
                    airplaneOffSwitch.setChecked(airplaneOffPref);
                    nfcOffSwitch.setChecked(nfcOffPref);
                    nfcOnSwitch.setChecked(nfcOnPref);
                    extraOptimizationSwitch.setChecked(extraOptimizationPref);
                    silentSwitch.setChecked(silentModePref);
                    normalSwitch.setChecked(normalModePref);
                    bluetoothOffSwitch.setChecked(bluetoothOffPref);
                    bluetoothOnSwitch.setChecked(bluetoothOnPref);
                    autoRotateSwitch.setChecked(autoRotateOffPref);
                }
                // Set even when no page change was needed, ending the pause set by onPause.
                listenersReady = true;
            }
        }
    }

    /**
     * Writes 1 to turn screen auto-rotate on or 0 to turn it off; from Android M the callers first
     * check Settings.System.canWrite before writing.
     */
    protected static void setAutoRotate(Context appContext, boolean autoRotate) {
        Settings.System.putInt(appContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autoRotate ? 1 : 0);
    }

    /**
     * Gets the state of Airplane Mode.
     *
     * @param context context
     * @return true if enabled.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn(Context context) {

        // Reads the system table before Jelly Bean MR1 and the global table from then on; a
        // missing setting reads as 0, meaning off.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0 :
                Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Asks before turning off the airplane-on option while auto-pilot is on. Yes stores false and
     * turns auto-pilot off; No checks the switch again.
     */
    public void showAutoPilotDialogAirplaneOn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Inflated with a null parent, since the dialog supplies the container.
        View dialogView = inflater.inflate(R.layout.auto_pilot_notify, null);

        builder.setView(dialogView);
        // Not cancellable, so the only ways out are the two buttons.
        builder.setCancelable(false);

        // The switch already shows unchecked, so only the stored keys change; later unchecks in
        // this instance skip the dialog.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                autoPilotPending = false;
                preferencesEditor.putBoolean("TurnOnAirplaneMode", false);
                preferencesEditor.putBoolean("AUTO_PILOT", false);
                preferencesEditor.apply();
                dialog.dismiss();
            }
        });
        // setChecked(true) fires the airplane-on listener, which stores true and may start
        // AirplaneOnTask.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                airplaneOnSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same dialog for the airplane-off option; No checks the switch again, which may start
     * AirplaneOffTask.
     */
    public void showAutoPilotDialogAirplaneOff() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.auto_pilot_notify, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                autoPilotPending = false;
                preferencesEditor.putBoolean("TurnOffAirplaneMode", false);
                preferencesEditor.putBoolean("AUTO_PILOT", false);
                preferencesEditor.apply();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                airplaneOffSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same dialog for the NFC-off option; No checks the switch again, which starts NfcDisableTask
     * if extra optimization is on.
     */
    public void showAutoPilotDialogNfcOff() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.auto_pilot_notify, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                autoPilotPending = false;
                preferencesEditor.putBoolean("TurnOffNFC", false);
                preferencesEditor.putBoolean("AUTO_PILOT", false);
                preferencesEditor.apply();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                nfcOffSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Asks before turning NFC on under auto-pilot. Yes does what the listener would have done:
     * starts NfcEnableTask and stores true.
     */
    public void showAutoPilotDialogNfcOn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.auto_pilot_notify, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                autoPilotPending = false;
                new NfcEnableTask().execute();
                preferencesEditor.putBoolean("TurnOnNFC", true);
                preferencesEditor.putBoolean("AUTO_PILOT", false);
                preferencesEditor.apply();
                dialog.dismiss();
            }
        });
        // Unchecking fires the NFC-on listener's off branch, which starts NfcDisableTask and
        // stores false.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                nfcOnSwitch.setChecked(false);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Asks before turning extra optimization off under auto-pilot; Yes stores false without
     * undoing any changes.
     */
    public void showAutoPilotDialogExtraOptimization() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.auto_pilot_notify, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                autoPilotPending = false;
                preferencesEditor.putBoolean("ExtraOptimization", false);
                preferencesEditor.putBoolean("AUTO_PILOT", false);
                preferencesEditor.apply();
                dialog.dismiss();
            }
        });
        // Re-checking the switch on whichever page is shown reruns the whole enabling routine in
        // that page's listener.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(rootAvailable) {
                    extraOptimizationSwitch.setChecked(true);
                } else {
                    extraOptimizationSwitchAlt.setChecked(true);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same dialog for the silent-mode option; No re-checks the switch on the shown page.
     */
    public void showAutoPilotDialogSilentMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.auto_pilot_notify, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                autoPilotPending = false;
                preferencesEditor.putBoolean("SilentMode", false);
                preferencesEditor.putBoolean("AUTO_PILOT", false);
                preferencesEditor.apply();
                dialog.dismiss();
            }
        });
        // The re-check fires the silent listener, which may silence the ringer at 10 percent or
        // less and stores true.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(rootAvailable) {
                    silentSwitch.setChecked(true);
                } else {
                    silentSwitchAlt.setChecked(true);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same dialog for the normal-mode option.
     */
    public void showAutoPilotDialogNormalMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.auto_pilot_notify, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                autoPilotPending = false;
                preferencesEditor.putBoolean("NormalMode", false);
                preferencesEditor.putBoolean("AUTO_PILOT", false);
                preferencesEditor.apply();
                dialog.dismiss();
            }
        });
        // The re-check fires the normal listener, which may set the ringer to normal at 11 percent
        // or more.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(rootAvailable) {
                    normalSwitch.setChecked(true);
                } else {
                    normalSwitchAlt.setChecked(true);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same dialog for the Bluetooth-off option; both answers only affect the stored key and the
     * switch.
     */
    public void showAutoPilotDialogBluetoothOff() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.auto_pilot_notify, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                autoPilotPending = false;
                preferencesEditor.putBoolean("TurnOffBluetooth", false);
                preferencesEditor.putBoolean("AUTO_PILOT", false);
                preferencesEditor.apply();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(rootAvailable) {
                    bluetoothOffSwitch.setChecked(true);
                } else {
                    bluetoothOffSwitchAlt.setChecked(true);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Asks before turning Bluetooth on under auto-pilot; Yes enables the adapter and stores true.
     */
    public void showAutoPilotDialogBluetoothOn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.auto_pilot_notify, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                autoPilotPending = false;
                bluetoothAdapter.enable();
                preferencesEditor.putBoolean("TurnOnBluetooth", true);
                preferencesEditor.putBoolean("AUTO_PILOT", false);
                preferencesEditor.apply();
                dialog.dismiss();
            }
        });
        // Unchecking on the root page fires its listener's off branch, which disables the adapter;
        // on the Alt page it only stores false.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(rootAvailable) {
                    bluetoothOnSwitch.setChecked(false);
                } else {
                    bluetoothOnSwitchAlt.setChecked(false);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Asks before turning the auto-rotate option off under auto-pilot; Yes repeats the listener's
     * restore logic, including the charging rule.
     */
    public void showAutoPilotDialogAutoRotate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.auto_pilot_notify, null);

        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                autoPilotPending = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(appContext)) {
                        // Auto-rotate stays off only if "PowerCharging" and
                        // "PCTurnOffScreenAutoRotate" are both on while charging on AC or USB.
                        if (!powerCharging || !charging || !powerAutoRotateOff) {
                            setAutoRotate(appContext, true);
                        }
                    }
                } else {
                    if (!powerCharging || !charging || !powerAutoRotateOff) {
                        setAutoRotate(appContext, true);
                    }
                }
                preferencesEditor.putBoolean("TurnOffScreenAutoRotate", false);
                preferencesEditor.putBoolean("AUTO_PILOT", false);
                preferencesEditor.apply();
                dialog.dismiss();
            }
        });
        // The re-check fires the auto-rotate listener, which turns rotation off again at 11
        // percent or more when extra optimization is on.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(rootAvailable) {
                    autoRotateSwitch.setChecked(true);
                } else {
                    autoRotateSwitchAlt.setChecked(true);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
