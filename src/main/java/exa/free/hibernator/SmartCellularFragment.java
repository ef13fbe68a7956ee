/*
 * Shows a screen with a smart mobile-data switch and two sub-options, one to turn data on and one
 * to turn it off. Each choice is stored as a boolean in the "GlobalPreferences" shared
 * preferences, and background tasks run su shell commands to bring mobile data in line.
 * onCreateView loads the stored flags into the three switches and attaches listeners that keep at
 * least one sub-option checked and start the enable or disable task. Each onResume starts a root
 * probe that sets the static rootAvailable flag; if su is unavailable, the screen is replaced by
 * SmartSettingsFragment. onPause clears the flag, so every return to the screen probes again.
 */
package exa.free.hibernator;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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

public class SmartCellularFragment extends Fragment {
    /**
     * Static, so every instance shares it; it is cleared in onPause and set again by the root
     * probe started in onResume. The switches read it rather than probing su on the main thread.
     */
    private static boolean rootAvailable;
    /**
     * Application context set in onCreateView, used for the settings reads in isMobileDataEnabled
     * and for the root-denied toast.
     */
    Context context;
    SharedPreferences prefs;
    /**
     * One editor is shared by all three listeners, so a put made during a nested listener call is
     * written by whichever apply runs next.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Read from preferences only to seed the switches; the listeners check the switches
     * themselves, not these fields.
     */
    boolean smartCellular, turnOnMobileData, turnOffMobileData;
    Switch smartSwitch, turnOnSwitch, turnOffSwitch;
    Fragment contentFragment;
    FragmentTransaction transaction;

    /**
     * Reads the "mobile_data" setting from Settings.Global on API 17 (JELLY_BEAN_MR1) and above,
     * and from Settings.Secure below that. A missing setting defaults to 1 and so counts as
     * enabled. The background tasks call it to skip the shell command when data is already in the
     * wanted state.
     */
    protected boolean isMobileDataEnabled() {
        boolean state = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (1 == Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1)) {
                state = true;
            }
        } else {
            if (1 == Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1)) {
                state = true;
            }
        }
        return state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.smart_cellular);
        View view = inflater.inflate(R.layout.smart_cellular, container, false);

        context = getActivity().getApplicationContext();
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        smartCellular = prefs.getBoolean("SmartCellular", false);
        turnOnMobileData = prefs.getBoolean("TurnOnMobileData", false);
        turnOffMobileData = prefs.getBoolean("TurnOffMobileData", false);
        smartSwitch = (Switch) view.findViewById(R.id.switch1);
        turnOnSwitch = (Switch) view.findViewById(R.id.switch2);
        turnOffSwitch = (Switch) view.findViewById(R.id.switch3);
        // The switches are checked before any listener is attached, so restoring saved state
        // starts no task and writes nothing.
        smartSwitch.setChecked(smartCellular);
        turnOnSwitch.setChecked(turnOnMobileData);
        turnOffSwitch.setChecked(turnOffMobileData);

        smartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning smart on with both sub-options off switches both on. Each setChecked
                    // call here also runs that switch's own listener, and smart is already checked
                    // at that point.
                    if (!turnOnSwitch.isChecked() && !turnOffSwitch.isChecked()) {
                        if (rootAvailable) {
                            new MobileDataEnableTask().execute();
                        }
                        turnOnSwitch.setChecked(true);
                        turnOffSwitch.setChecked(true);
                        prefsEditor.putBoolean("TurnOnMobileData", true);
                        prefsEditor.putBoolean("TurnOffMobileData", true);
                        prefsEditor.apply();
                    } else if (turnOnSwitch.isChecked()) {
                        if (rootAvailable) {
                            new MobileDataEnableTask().execute();
                        }
                    }
                    prefsEditor.putBoolean("SmartCellular", true);
                } else {
                    prefsEditor.putBoolean("SmartCellular", false);
                }
                // Writes the SmartCellular value from whichever branch ran.
                prefsEditor.apply();
            }
        });
        turnOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (smartSwitch.isChecked()) {
                        if (rootAvailable) {
                            new MobileDataEnableTask().execute();
                        }
                    }
                    prefsEditor.putBoolean("TurnOnMobileData", true);
                } else {
                    // Unchecking turn-on while turn-off is also off forces turn-off back on, so at
                    // least one option stays set; that setChecked only stores true in turn-off's
                    // listener.
                    if (!turnOffSwitch.isChecked()) {
                        turnOffSwitch.setChecked(true);
                        prefsEditor.putBoolean("TurnOffMobileData", true);
                        prefsEditor.apply();
                    }
                    // Unlike the enable paths, this is not gated on rootAvailable; doInBackground
                    // checks Shell.SU.available itself before running anything.
                    if (smartSwitch.isChecked()) {
                        new MobileDataDisableTask().execute();
                    }
                    prefsEditor.putBoolean("TurnOnMobileData", false);
                }
                prefsEditor.apply();
            }
        });
        turnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefsEditor.putBoolean("TurnOffMobileData", true);
                } else {
                    // Unchecking turn-off while turn-on is off forces turn-on back on and, if
                    // smart is on, enables data so the screen never ends with both options off.
                    if (!turnOnSwitch.isChecked()) {
                        if (smartSwitch.isChecked()) {
                            new MobileDataEnableTask().execute();
                        }
                        turnOnSwitch.setChecked(true);
                        prefsEditor.putBoolean("TurnOnMobileData", true);
                        prefsEditor.apply();
                    }
                    prefsEditor.putBoolean("TurnOffMobileData", false);
                }
                prefsEditor.apply();
            }
        });

        return view;
    }

    /**
     * Probes for su on a background thread, then falls back to the settings screen on the main
     * thread if root is missing.
     */
    private class CellularRootCheckTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only ever sets the flag to true; the reset to false happens in onPause.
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
                SmartCellularFragment.this.getFragmentManager().popBackStack();
                // The replacement is added to the back stack after the pop, so pressing back leads
                // to whatever was below this screen.
                transaction = SmartCellularFragment.this.getFragmentManager().beginTransaction();
                contentFragment = new SmartSettingsFragment();
                transaction.replace(R.id.fragmentHolder, contentFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog, runs "svc data enable" through su when data is
     * reported off and su is present, then closes the dialog.
     */
    private class MobileDataEnableTask extends AsyncTask<Void, Void, Void> {
        /**
         * Kept null so the progress layout is inflated with no parent and attached only through
         * setView.
         */
        final ViewGroup parentView = null;
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog alertDialog = null;
        private ProgressDialog progressDialog = null;

        protected void onPreExecute() {
            // On API 26 and above, a custom progress_bar layout in an AlertDialog is used. Below
            // 26, a ProgressDialog is used. onPostExecute must take the same branch to find the
            // dialog that was created.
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
            // When data is already on, no shell command is run and the task only shows and closes
            // the dialog.
            if (!isMobileDataEnabled()) {
                if (Shell.SU.available()) {
                    Shell.SU.run("svc data enable");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed only while the fragment is visible; the same API branch as
            // onPreExecute picks which dialog field is set.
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
     * Mirror of MobileDataEnableTask with the same dialog handling; it runs "svc data disable"
     * only when data is reported enabled.
     */
    private class MobileDataDisableTask extends AsyncTask<Void, Void, Void> {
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
            // A missing "mobile_data" setting reads as enabled, so the disable command still runs
            // in that case when su is present.
            if (isMobileDataEnabled()) {
                if (Shell.SU.available()) {
                    Shell.SU.run("svc data disable");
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
        // Clears the shared flag so nothing started after leaving relies on an earlier probe.
        rootAvailable = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh probe runs on every resume. Until it finishes, rootAvailable is false, so switch
        // changes in that window skip the root-gated enable tasks.
        new SmartCellularFragment.CellularRootCheckTask().execute();
    }
}
