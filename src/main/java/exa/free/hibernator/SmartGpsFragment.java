/*
 * Shows a screen with a smart GPS switch and two sub-options, turn GPS on and turn GPS off. They
 * are stored under "SmartGPS", "TurnOnGPS" and "TurnOffGPS" in the "GlobalPreferences" shared
 * preferences, and background tasks edit location_providers_allowed through su. If the stored
 * "AUTO_PILOT" flag is true when the view is built, autoPilotNotified is set. Then turning smart
 * off, checking turn-on or unchecking turn-off opens a confirmation dialog instead of storing the
 * change. Choosing yes stores the change, clears AUTO_PILOT and clears autoPilotNotified; choosing
 * no puts the switch back. onResume starts a su probe that sets rootAvailable and falls back to
 * SmartSettingsFragment when root is missing; onPause clears the flag.
 */
package exa.free.hibernator;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import eu.chainfire.libsuperuser.Application;
import eu.chainfire.libsuperuser.Shell;

import app.free.brightness.R;
import app.free.brightness.SmartSettingsFragment;

public class SmartGpsFragment extends Fragment {
    private static boolean rootAvailable;
    /**
     * True only while the AUTO_PILOT flag read in onCreateView was set and no dialog has been
     * answered yes; every yes button clears it, so later switch changes take the normal path.
     */
    private boolean autoPilotNotified = false;
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Used by the GPS tasks to read the current state of the GPS and network providers before
     * running any command.
     */
    LocationManager locationManager;
    boolean autoPilot, smartGps, turnOnGps, turnOffGps;
    Switch smartGpsSwitch, turnOnGpsSwitch, turnOffGpsSwitch;
    Fragment contentFragment;
    FragmentTransaction transaction;

    /**
     * Confirms turning smart GPS off while auto-pilot is active, because the smart listener
     * returns without storing anything in that case.
     */
    public void showAutoPilotDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // SmartGPS false is written here because the listener returned before its own put;
                // the switch is already shown unchecked.
                autoPilotNotified = false;
                prefsEditor.putBoolean("SmartGPS", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Re-checking runs the smart listener's checked path, which stores SmartGPS true
                // and may start GpsEnableTask; autoPilotNotified stays true.
                smartGpsSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Confirms enabling turn-on while auto-pilot is active. Choosing "no" unchecks the switch,
     * which then runs the unchecked path of the turn-on listener, including forcing turn-off on,
     * and leaves GPS as it is.
     */
    public void showTurnOnGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The turn-on listener returned without storing, so this yes path does the storing
                // and the root-gated enable that the listener would have done.
                autoPilotNotified = false;
                if (smartGpsSwitch.isChecked()) {
                    if (rootAvailable) {
                        new GpsEnableTask().execute();
                    }
                }
                prefsEditor.putBoolean("TurnOnGPS", true);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                turnOnGpsSwitch.setChecked(false);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Confirms unchecking turn-off while auto-pilot is active; the turn-off listener returned
     * without storing anything.
     */
    public void showTurnOffGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cleared before the setChecked below so the turn-on listener takes its normal
                // path instead of opening another dialog.
                autoPilotNotified = false;
                if (!turnOnGpsSwitch.isChecked()) {
                    if (smartGpsSwitch.isChecked()) {
                        // Not gated on rootAvailable; GpsEnableTask checks Shell.SU.available
                        // itself in doInBackground.
                        new GpsEnableTask().execute();
                    }
                    turnOnGpsSwitch.setChecked(true);
                    prefsEditor.putBoolean("TurnOnGPS", true);
                    prefsEditor.apply();
                }
                prefsEditor.putBoolean("TurnOffGPS", false);
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining re-checks turn-off, whose listener then stores TurnOffGPS true again.
                turnOffGpsSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.smart_gps);
        View view = inflater.inflate(R.layout.smart_gps, container, false);

        context = getActivity().getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // AUTO_PILOT is read only here. Within this view, its effect is carried by
        // autoPilotNotified alone.
        autoPilot = prefs.getBoolean("AUTO_PILOT", false);
        smartGps = prefs.getBoolean("SmartGPS", false);
        turnOnGps = prefs.getBoolean("TurnOnGPS", false);
        turnOffGps = prefs.getBoolean("TurnOffGPS", false);
        smartGpsSwitch = (Switch) view.findViewById(R.id.switch1);
        turnOnGpsSwitch = (Switch) view.findViewById(R.id.switch2);
        turnOffGpsSwitch = (Switch) view.findViewById(R.id.switch3);
        // Checked before the listeners are attached, so restoring saved state opens no dialog and
        // starts no task.
        smartGpsSwitch.setChecked(smartGps);
        turnOnGpsSwitch.setChecked(turnOnGps);
        turnOffGpsSwitch.setChecked(turnOffGps);
        if (autoPilot) {
            autoPilotNotified = true;
        }

        smartGpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // With both sub-options off, only turn-off is forced on and no GPS task runs,
                    // since turning GPS off happens only from the turn-on listener.
                    if (!turnOnGpsSwitch.isChecked() && !turnOffGpsSwitch.isChecked()) {
                        turnOffGpsSwitch.setChecked(true);
                        prefsEditor.putBoolean("TurnOffGPS", true);
                        prefsEditor.apply();
                    } else if (turnOnGpsSwitch.isChecked()) {
                        if (rootAvailable) {
                            new GpsEnableTask().execute();
                        }
                    }
                    prefsEditor.putBoolean("SmartGPS", true);
                } else {
                    // While autoPilotNotified is set, the switch stays unchecked on screen and
                    // nothing is stored until a dialog button is chosen.
                    if (autoPilotNotified) {
                        showAutoPilotDialog();
                        return;
                    } else {
                        prefsEditor.putBoolean("SmartGPS", false);
                    }
                }
                prefsEditor.apply();
            }
        });
        turnOnGpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Returning here skips the apply; showTurnOnGpsDialog stores the values on yes
                    // or unchecks the switch on no.
                    if (autoPilotNotified) {
                        showTurnOnGpsDialog();
                        return;
                    } else {
                        if (smartGpsSwitch.isChecked()) {
                            if (rootAvailable) {
                                new GpsEnableTask().execute();
                            }
                        }
                        prefsEditor.putBoolean("TurnOnGPS", true);
                    }
                } else {
                    // Unchecking turn-on while turn-off is off forces turn-off on, so at least one
                    // sub-option stays set.
                    if (!turnOffGpsSwitch.isChecked()) {
                        turnOffGpsSwitch.setChecked(true);
                        prefsEditor.putBoolean("TurnOffGPS", true);
                        prefsEditor.apply();
                    }
                    // While auto-pilot is on, GPS itself is not switched off without a confirmation.
                    if (smartGpsSwitch.isChecked() && !autoPilotNotified) {
                        new GpsDisableTask().execute();
                    }
                    prefsEditor.putBoolean("TurnOnGPS", false);
                }
                prefsEditor.apply();
            }
        });
        turnOffGpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefsEditor.putBoolean("TurnOffGPS", true);
                } else {
                    // Returning here leaves TurnOffGPS unchanged until showTurnOffGpsDialog is
                    // answered.
                    if (autoPilotNotified) {
                        showTurnOffGpsDialog();
                        return;
                    } else {
                        // Unchecking turn-off while turn-on is off forces turn-on back on and,
                        // with smart on, starts enabling GPS.
                        if (!turnOnGpsSwitch.isChecked()) {
                            if (smartGpsSwitch.isChecked()) {
                                new GpsEnableTask().execute();
                            }
                            turnOnGpsSwitch.setChecked(true);
                            prefsEditor.putBoolean("TurnOnGPS", true);
                            prefsEditor.apply();
                        }
                        prefsEditor.putBoolean("TurnOffGPS", false);
                    }
                }
                prefsEditor.apply();
            }
        });

        return view;
    }

    /**
     * Probes for su off the main thread and sets the shared rootAvailable flag that gates the
     * enable tasks.
     */
    private class GpsRootCheckTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only sets the flag to true; onPause is what resets it.
            if (Shell.SU.available()) {
                rootAvailable = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing is left to do once the user has left this screen.
            if (!isAdded()) return;
            if (!rootAvailable) {
                Application.toast(context, getString(R.string.root_access_denied));

                // This screen leaves the back stack first, so going back never lands on it again.
                SmartGpsFragment.this.getFragmentManager().popBackStack();
                // Added to the back stack after the pop, so going back skips this screen.
                transaction = SmartGpsFragment.this.getFragmentManager().beginTransaction();
                contentFragment = new SmartSettingsFragment();
                transaction.replace(R.id.fragmentHolder, contentFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog, switches location to GPS only through su when
     * needed, then closes the dialog.
     */
    private class GpsEnableTask extends AsyncTask<Void, Void, Void> {
        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog alertDialog = null;
        private ProgressDialog progressDialog = null;

        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                alertDialog.setView(view);
                alertDialog.setCancelable(false);
                alertDialog.show();
                TextView loadingText = (TextView) view.findViewById(R.id.textView);
                loadingText.setText(R.string.working);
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
            // Runs when GPS is off or when the network provider is on. For example, with GPS on
            // and network on, the commands still run to drop network.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (Shell.SU.available()) {
                    // On API 23 (M) and above, three commands run in one su call, removing wifi
                    // and network and adding gps; below that, one command sets the list to gps.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Shell.SU.run(new String[]{"settings put secure location_providers_allowed -wifi", "settings put secure location_providers_allowed -network", "settings put secure location_providers_allowed +gps"});
                    } else {
                        Shell.SU.run("settings put secure location_providers_allowed gps");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissal happens only while the fragment is visible, and the API branch matches the
            // one that created the dialog in onPreExecute.
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    alertDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Mirror of GpsEnableTask with the same dialog handling; it removes location providers instead
     * of adding gps.
     */
    private class GpsDisableTask extends AsyncTask<Void, Void, Void> {
        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog alertDialog = null;
        private ProgressDialog progressDialog = null;

        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialog = dialogBuilder.create();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parentView);
                alertDialog.setView(view);
                alertDialog.setCancelable(false);
                alertDialog.show();
                TextView loadingText = (TextView) view.findViewById(R.id.textView);
                loadingText.setText(R.string.working);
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
            // Runs when either the GPS or the network provider is on; with both off, only the
            // dialog is shown and closed.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (Shell.SU.available()) {
                    // On API 23 (M) and above, wifi, network and gps are each removed by a
                    // separate command in one su call; below that, a single command replaces the
                    // list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Shell.SU.run(new String[]{"settings put secure location_providers_allowed -wifi", "settings put secure location_providers_allowed -network", "settings put secure location_providers_allowed -gps"});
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
                    alertDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the shared flag so a later return to the screen waits for a fresh probe.
        rootAvailable = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until this probe finishes, rootAvailable is false, so the root-gated enable paths do
        // nothing.
        new GpsRootCheckTask().execute();
    }
}
