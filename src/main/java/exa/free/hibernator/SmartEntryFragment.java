/*
 * Lists installed apps that have a running service and lets the user stop one, either through a
 * root shell or, without root, by opening that app's system settings page. Each onResume starts
 * RootCheckTask, which writes the root result to the "ServiceStopperNonRoot" preference and then
 * starts LoadUserAppsTask or LoadSystemAppsTask depending on swapped. That order matters because
 * the SmartSubFragment adapter built in those tasks reads that preference in its constructor. The
 * load tasks filter and sort packages off the UI thread, keep the adapter in a shared field and
 * attach it in onPostExecute. Row buttons call select, whose ForceStopTask performs the stop and
 * drives the one-time explanation dialogs, whose acknowledged state persists in
 * "GlobalPreferences".
 */
package exa.free.hibernator;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import eu.chainfire.libsuperuser.Shell;

import app.free.brightness.R;

import exa.free.selection.AppSelectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the AppSelectionListener for its own adapter, so each row button ends up in select;
 * deselect and isSelected carry no behaviour here.
 */
public class SmartEntryFragment extends Fragment implements AppSelectionListener {

    /**
     * Static, so every instance shares it; RootCheckTask only ever sets it to true and onPause
     * sets it back to false, so each resume's check starts from false.
     */
    private static boolean rootGranted;
    /**
     * False means the user-app list is shown and true the system-app list; the fab, RootCheckTask
     * and the swap menu item all reload whichever list this selects.
     */
    protected boolean swapped = false;
    Context context;
    InterstitialAd interstitialAd;
    /**
     * Overwritten by each getUserApps or getSystemApps call and handed to the adapter as the same
     * list object, so rows the adapter removes disappear from this list too.
     */
    List<AppEntry> appList;
    boolean systemDialogShown;
    boolean serviceNotifyShown;
    boolean serviceNotify2Shown;
    boolean pendingFlag;
    SharedPreferences globalPrefs;
    SharedPreferences.Editor prefsEditor;
    FloatingActionButton fab;
    ListView listView;
    TextView statusText;
    /**
     * Assigned in a load task's doInBackground and attached to the ListView in that task's
     * onPostExecute.
     */
    SmartSubFragment adapter;
    /**
     * Shared counter for resumes and root-mode stops. Starting from 0 in onCreateView, it reaches
     * 5 after five such events; at 5 a loaded interstitial is shown and the counter jumps to 999,
     * so later increments never hit 5 again, while an unloaded ad leaves it at 5 so the next event
     * tries again.
     */
    int retries;
    /**
     * Cleared by each ForceStopTask constructor, set in its doInBackground when su is unavailable,
     * and read in its onPostExecute to choose between the settings page and the ad counter.
     */
    boolean noRoot;
    LoadSystemAppsTask systemAppsTask;
    LoadUserAppsTask userAppsTask;
    /**
     * Each pending flag is set true in onCreateView when its preference has not been recorded yet,
     * and cleared when the matching dialog is acknowledged.
     */
    private boolean systemWarningPending = false;
    private boolean notifyPending = false;
    private boolean restartPending = false;

    /**
     * Returns true as soon as any running service's component belongs to appName; a null list
     * counts as no running service. Integer.MAX_VALUE asks for every entry rather than a capped
     * number.
     */
    public static boolean isServiceRunning(Context context, String appName) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        if (list != null) {
            for (ActivityManager.RunningServiceInfo service : list) {
                if (service.service.getPackageName().equals(appName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests the FLAG_SYSTEM bit, which marks applications installed in the device's system image.
     */
    private boolean isSystemApp(PackageInfo packageInfo) {

        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Collects every activity that resolves a MAIN intent in the HOME category, that is the
     * installed home screens, and matches the package name against them; a null or empty result
     * gives false.
     */
    private boolean isLauncherApp(Context context, String packageName) {

        PackageManager manager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        if (list != null && list.isEmpty() == false) {
            for (ResolveInfo info : list) {
                if (packageName.equals(info.activityInfo.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps a package only if it lacks FLAG_SYSTEM, is not a home screen or an active device
     * admin, is not one of the two named packages, and has a running service. Each kept package
     * costs a label and icon load on top of three system queries; this method is called only from
     * LoadUserAppsTask.doInBackground.
     */
    private List<AppEntry> getUserApps() {

        appList = new ArrayList<AppEntry>();
        List<PackageInfo> packages;
        PackageManager packageManager = context.getPackageManager();
        packages = packageManager.getInstalledPackages(0);
        final PackageItemInfo.DisplayNameComparator comparator =
                new PackageItemInfo.DisplayNameComparator(context.getPackageManager());

        // Sorting the full package list first means the filtered result needs no second sort and
        // comes out in display-label order.
        Collections.sort(packages, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
                return comparator.compare(lhs.applicationInfo, rhs.applicationInfo);
            }
        });

        for (int i = 0; i < packages.size(); i++) {

            PackageInfo packageInfo = packages.get(i);

            // The && chain short-circuits left to right, so the running-service scan, placed last,
            // runs only for packages that passed every other test.
            if (!isSystemApp(packageInfo) && !isLauncherApp(context, packageInfo.applicationInfo.packageName) &&
                    !isDeviceAdmin(context, packageInfo.applicationInfo.packageName) &&
                    !packageInfo.applicationInfo.packageName.equals("exa.pro.ubs.r") &&
                    !packageInfo.applicationInfo.packageName.equals("exa.free.ubs") &&
                    isServiceRunning(context, packageInfo.applicationInfo.packageName)) {
                String label;
                String name;
                Drawable icon;
                label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).
                        toString();
                name = packageInfo.applicationInfo.packageName;
                icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                appList.add(new AppEntry(label, name, icon));
            }
        }
        return appList;
    }

    /**
     * Mirror of getUserApps for system packages: it requires FLAG_SYSTEM and also drops a fixed
     * set of core platform packages so they never appear as stop targets, while the other rules
     * and the label ordering are the same.
     */
    private List<AppEntry> getSystemApps() {

        appList = new ArrayList<AppEntry>();
        List<PackageInfo> packages;
        PackageManager packageManager = context.getPackageManager();
        packages = packageManager.getInstalledPackages(0);
        final PackageItemInfo.DisplayNameComparator comparator =
                new PackageItemInfo.DisplayNameComparator(context.getPackageManager());

        Collections.sort(packages, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
                return comparator.compare(lhs.applicationInfo, rhs.applicationInfo);
            }
        });

        for (int i = 0; i < packages.size(); i++) {

            PackageInfo packageInfo = packages.get(i);

            if (isSystemApp(packageInfo) && !isLauncherApp(context, packageInfo.applicationInfo.packageName) &&
                    !isDeviceAdmin(context, packageInfo.applicationInfo.packageName) &&
                    !packageInfo.applicationInfo.packageName.equals("exa.pro.ubs.r") &&
                    !packageInfo.applicationInfo.packageName.equals("exa.free.ubs") &&
                    !packageInfo.applicationInfo.packageName.equals("android") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.systemui") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.shell") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.externalstorage") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.proxyhandler") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.pacprocessor") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.certinstaller") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.keychain") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.dreams.basic") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.documentsui") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.inputdevices") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.vpndialogs") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.providers.downloads") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.location.fused") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.statementservice") &&
                    !packageInfo.applicationInfo.packageName.equals("com.android.defcontainer") &&
                    !packageInfo.applicationInfo.packageName.equals("com.google.android.packageinstaller") &&
                    isServiceRunning(context, packageInfo.applicationInfo.packageName)) {
                String label;
                String name;
                Drawable icon;
                label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).
                        toString();
                name = packageInfo.applicationInfo.packageName;
                icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                appList.add(new AppEntry(label, name, icon));
            }
        }
        return appList;
    }

    /**
     * Despite being the about menu action, it shows the service_stopper_notify layout and cannot
     * be cancelled; OK clears notifyPending and records "ServiceStopperNotify", so later
     * onCreateView calls leave notifyPending false and LoadUserAppsTask stops opening this dialog
     * by itself.
     */
    public void showAboutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.service_stopper_notify, null);
        alertDialogBuilder.setView(alertDialogView);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                notifyPending = false;
                prefsEditor.putBoolean("ServiceStopperNotify", true);
                prefsEditor.apply();

                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Invoked by an adapter row button with that row's package name; all work happens in the local
     * ForceStopTask so the su call stays off the UI thread.
     */
    @Override
    public void select(final String packageName) {

        // Start new background task with progress dialog
        class ForceStopTask extends AsyncTask<Void, Void, Void> {

            final ViewGroup container = null; // View passed into setView needs no container on O

            private AlertDialog dialog = null;
            private ProgressDialog progressDialog = null;

            /**
             * Resets the fragment-wide noRoot so the result of an earlier stop cannot steer this
             * one.
             */
            ForceStopTask() {

                noRoot = false;
            }

            @Override
            protected void onPreExecute() {

                // Only one of dialog and progressDialog is created, chosen by the same SDK test
                // that onPostExecute repeats when dismissing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog = new AlertDialog.Builder(getActivity()).create();
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar,
                            container);
                    dialog.setView(dialogView);
                    dialog.setCancelable(false);
                    dialog.show();
                    TextView statusText = (TextView) dialogView.findViewById(R.id.textView);
                    statusText.setText(R.string.stopping);
                } else {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.stopping));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Probing su and running the command both block, so they run here in the
                // background; with root the package is stopped with "am force-stop", without it
                // only noRoot is set.
                if (!Shell.SU.available()) {
                    noRoot = true;
                } else {
                    Shell.SU.run("am force-stop " + packageName);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // The progress dialog is dismissed only while the fragment is visible; the result
                // handling below runs either way.
                if (isVisible()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        dialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                    }
                }
                if (noRoot) {
                    // On the first non-root stop, the explanation dialog opens first, then the
                    // settings page of the package it reads from "TEMP".
                    if (restartPending) {
                        prefsEditor.putString("TEMP", packageName);
                        prefsEditor.apply();
                        showRestartDialog();
                    } else {
                        // Later non-root stops skip the explanation and open the settings page
                        // directly; "TEMP" is still written here, but only showRestartDialog
                        // removes it.
                        try {
                            prefsEditor.putString("TEMP", packageName);
                            prefsEditor.apply();
                            // A "package:" URI with ACTION_APPLICATION_DETAILS_SETTINGS opens that
                            // app's info screen, where the user can stop it by hand.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + packageName));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException activityNotFoundException) {
                            Toast.makeText(context, "Encountered an error", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Root-mode stops feed the same counter as onResume; for example three resumes
                    // and two stops bring it from 0 to 5 and trigger the ad.
                    if (retries == 5) {

                        // Show ad and set counter to 999
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            retries = 999;
                        } else {
                            return;
                        }

                    } else {

                        retries += 1;
                    }

                }
            }
        }
        new ForceStopTask().execute();
    }

    /**
     * One-time dialog shown by ForceStopTask on the first stop without root; OK clears
     * restartPending, records "ServiceStopperNotify2" and opens the settings page of the package
     * ForceStopTask stored under "TEMP".
     */
    public void showRestartDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.service_stopper_notify2, null);
        alertDialogBuilder.setView(alertDialogView);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                restartPending = false;
                prefsEditor.putBoolean("ServiceStopperNotify2", true);
                prefsEditor.apply();
                String packageName = globalPrefs.getString("TEMP", null);
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + packageName));
                    // "TEMP" is removed and applied before startActivity, so it is cleared even
                    // when no settings activity is found.
                    prefsEditor.remove("TEMP");
                    prefsEditor.apply();
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    Toast.makeText(context, "Encountered an error", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void deselect(String packageName) {

        // Unused in this fragment
    }

    @Override
    public boolean isSelected(String packageName) {

        // Unused in this fragment
        return false;
    }

    /**
     * Matches packageName against the package of every active device admin component; a null or
     * empty admin list gives false, and a match keeps the package off both lists.
     */
    public boolean isDeviceAdmin(Context context, String packageName) {

        DevicePolicyManager deviceAdmin = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> list = deviceAdmin.getActiveAdmins();
        if (list != null && list.isEmpty() == false) {
            for (ComponentName component : list) {
                if (component.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Agree stays disabled until the checkbox is ticked; agreeing clears systemWarningPending,
     * records "SystemAppDialog2", loads the system list and sets swapped, while declining only
     * closes the dialog and leaves the user list in place.
     */
    public void showSystemWarning() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.system_app_warning2, null);
        final CheckBox checkBox = (CheckBox) alertDialogView.findViewById(R.id.checkBox);
        alertDialogBuilder.setView(alertDialogView);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                systemWarningPending = false;
                prefsEditor.putBoolean("SystemAppDialog2", true);
                prefsEditor.apply();
                dialog.dismiss();
                new LoadSystemAppsTask().execute();
                swapped = true;
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        // Created and shown before getButton is called, because an AlertDialog's buttons exist
        // only once it has been shown.
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Ticking swaps which button is enabled, so exactly one of agree and decline can
                // be pressed at any moment.
                if (isChecked) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate menu defined in XML
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.service_stopper_menu, menu);
    }

    /**
     * Sets up the ad, preferences, views and pending-dialog flags; loading a list is left to
     * RootCheckTask, which onResume starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Show options menu and set fragment title
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.service_stopper);

        // Inflate view
        View rootView = inflater.inflate(R.layout.service_stopper, container, false);

        // Initialize new tasks
        systemAppsTask = new LoadSystemAppsTask();
        userAppsTask = new LoadUserAppsTask();

        // Set retry count to 0
        retries = 0;

        // Get context, load interstitial ad, and initialize SharedPreferences
        context = getActivity().getApplicationContext();
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // SmartSubFragment reads "ServiceStopperNonRoot" from this same "GlobalPreferences" file,
        // so both must use this name.
        globalPrefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        prefsEditor = globalPrefs.edit();

        // Initialize views
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        listView = (ListView) rootView.findViewById(R.id.listView);
        statusText = (TextView) rootView.findViewById(R.id.textView);

        // Load boolean flags
        systemDialogShown = globalPrefs.getBoolean("SystemAppDialog2", false);
        serviceNotifyShown = globalPrefs.getBoolean("ServiceStopperNotify", false);
        serviceNotify2Shown = globalPrefs.getBoolean("ServiceStopperNotify2", false);
        pendingFlag = false;

        // Reload the current system/user list with fab
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reloads whichever list swapped selects, so services that started or stopped
                // since the last load show up.
                if (swapped) {
                    new LoadSystemAppsTask().execute();
                } else {
                    new LoadUserAppsTask().execute();
                }
            }
        });

        // Handle initialization of app dialogs
        if (!serviceNotifyShown) {
            notifyPending = true;
        }
        if (!serviceNotify2Shown) {
            restartPending = true;
        }
        if (!systemDialogShown) {
            systemWarningPending = true;
        }

        // Handle reloading of ads
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {

                // An interstitial can be shown only once per load, so closing one starts loading
                // the next and keeps an ad ready for the counter.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        return rootView;
    }

    /**
     * The swap item toggles between lists; moving to system apps goes through showSystemWarning
     * until it has been agreed, and swapped becomes true only once agreement exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.about:
                showAboutDialog();
                break;
            case R.id.swap:
                if (!swapped) {
                    if (systemWarningPending) {
                        showSystemWarning();
                    } else {
                        new LoadSystemAppsTask().execute();
                        swapped = true;
                    }
                } else {
                    new LoadUserAppsTask().execute();
                    swapped = false;
                }
                break;
        }
        return false;
    }

    /**
     * Clearing rootGranted makes the next onResume's RootCheckTask decide root status afresh
     * rather than keep an earlier true.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Reset global variables
        rootGranted = false;

        // Cancel async tasks if already running
        if (userAppsTask.getStatus() == AsyncTask.Status.RUNNING) {
            userAppsTask.cancel(true);
        }
        if (systemAppsTask.getStatus() == AsyncTask.Status.RUNNING) {
            systemAppsTask.cancel(true);
        }
    }

    /**
     * Every resume re-runs the root check, which in turn reloads the current list, and counts one
     * step toward the ad threshold.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Check for root again
        new RootCheckTask().execute();

        // Count visits and show ad when due
        if (retries == 5) {

            // Show ad and set counter to 999
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                retries = 999;
            } else {
                return;
            }

        } else {

            retries += 1;
        }
    }

    // Load user apps
    private class LoadUserAppsTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup container = null; // View passed into setView needs no container on O

        private AlertDialog.Builder builder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new AlertDialog.Builder(getActivity());
                dialog = builder.create();
                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar,
                        container);
                dialog.setView(dialogView);
                dialog.setCancelable(false);
                dialog.show();
                TextView statusText = (TextView) dialogView.findViewById(R.id.textView);
                statusText.setText(R.string.working);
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

            List<AppEntry> list = getUserApps();

            // The adapter constructor reads "ServiceStopperNonRoot", which RootCheckTask writes
            // before starting this task.
            adapter = new SmartSubFragment(context, SmartEntryFragment.this, list);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // When the fragment is no longer visible, neither the dialog dismissal nor the new
            // adapter is applied.
            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
                listView.setAdapter(adapter);
                if (notifyPending) {
                    showAboutDialog();
                }
            }
        }
    }

    // Load system apps
    private class LoadSystemAppsTask extends AsyncTask<Void, Void, Void> {

        final ViewGroup container = null; // View passed into setView needs no container on O

        private AlertDialog.Builder builder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new AlertDialog.Builder(getActivity());
                dialog = builder.create();
                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar,
                        container);
                dialog.setView(dialogView);
                dialog.setCancelable(false);
                dialog.show();
                TextView statusText = (TextView) dialogView.findViewById(R.id.textView);
                statusText.setText(R.string.working);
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

            List<AppEntry> list = getSystemApps();

            adapter = new SmartSubFragment(context, SmartEntryFragment.this, list);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (isVisible()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
                listView.setAdapter(adapter);
            }
        }
    }

    // Check for root and handle views based on result
    private class RootCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            if (Shell.SU.available()) {

                rootGranted = true;

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Nothing is left to do once the user has left this screen.
            if (!isAdded()) return;
            // For example, with su available "ServiceStopperNonRoot" becomes false, so the adapter
            // built by the next load removes rows after each stop.
            if (rootGranted) {

                prefsEditor.putBoolean("ServiceStopperNonRoot", false);
                prefsEditor.apply();

                statusText.setText(R.string.service_stopper_proceed);

                if (swapped) {
                    new LoadSystemAppsTask().execute();
                } else {
                    new LoadUserAppsTask().execute();
                }

            } else {

                prefsEditor.putBoolean("ServiceStopperNonRoot", true);
                prefsEditor.apply();

                statusText.setText(R.string.service_stopper_proceed2);

                if (swapped) {
                    new LoadSystemAppsTask().execute();
                } else {
                    new LoadUserAppsTask().execute();
                }
            }

        }
    }
}
