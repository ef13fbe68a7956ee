/*
 * Screen listing apps the user has chosen for hibernation, backed by three SharedPreferences
 * files: GlobalPreferences, the chosen-apps file and the chooser file, whose boolean keys are
 * package names. Each resume runs a root check on a background thread; with root it shows a notice
 * dialog or loads the app list off the main thread, and without root it replaces itself with the
 * dashboard. The add button and menu item open HibernatorFragment2. The fragment is the adapter's
 * selection listener, so removing a row clears that package from the chosen-apps file.
 */
package exa.free.hibernator;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import eu.chainfire.libsuperuser.Application;
import eu.chainfire.libsuperuser.Shell;

import exa.free.selection.AppSelectionListener;
import app.free.brightness.DashboardFragment;
import app.free.brightness.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HibernatorFragment extends Fragment implements AppSelectionListener {

    SharedPreferences chosenPrefs, globalPrefs;
    SharedPreferences.Editor globalEditor, chosenEditor;
    FloatingActionButton addButton;
    ListView listView;
    Fragment currentFragment;
    FragmentTransaction transaction;
    Context context;
    /**
     * Set in onCreateView while the notice has not been acknowledged, and cleared by the dialog's
     * OK button.
     */
    private boolean needsNotify = false;
    boolean notifyShown;
    /**
     * Static, so it is shared by all instances; RootCheckTask only ever sets it true and onPause
     * resets it, so each resume starts from false.
     */
    private static boolean rootAvailable;
    SharedPreferences chooserPrefs;
    ChosenAppsAdapter adapter;
    List<AppEntry> apps;

    /**
     * Runs on the AsyncTask background thread. Sorts all installed packages by display name, then
     * lists a package only if it is not marked hibernated, is marked chosen, is not an active
     * device admin and is not one of two fixed package names. Packages marked hibernated are
     * instead removed from the global and chosen-apps files. Example: a chosen non-admin app with
     * no chooser entry is listed; once the chooser file holds true for it, it is skipped and its
     * chosen entry deleted.
     */
    private  List<AppEntry> loadInstalledApps(){

        apps = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        final PackageItemInfo.DisplayNameComparator nameComparator =
            new PackageItemInfo.DisplayNameComparator(context.getPackageManager());
        // Each package is compared through its applicationInfo using the platform's display-name
        // comparator, which orders by loaded label.
        Collections.sort(packages, new Comparator<PackageInfo>() {

            @Override
            public int compare(PackageInfo o1, PackageInfo o2) {
                return nameComparator.compare(o1.applicationInfo, o2.applicationInfo);
            }
        });

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            if (!isHibernated(packageInfo.applicationInfo.packageName)) {
                if (isSelected(packageInfo.applicationInfo.packageName) && !isDeviceAdmin(context, packageInfo.applicationInfo.packageName)
                        && !packageInfo.applicationInfo.packageName.equals("exa.pro.ubs.r")
                        && !packageInfo.applicationInfo.packageName.equals("exa.free.ubs")) {
                    String label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                    String pckgName = packageInfo.applicationInfo.packageName;
                    Drawable icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                    apps.add(new AppEntry(label, pckgName, icon));
                }
            }else if(isHibernated(packageInfo.applicationInfo.packageName)){
                // Both files use the package name as key, so one remove per file clears the app
                // from both.
                globalEditor.remove(packageInfo.applicationInfo.packageName);
                globalEditor.apply();
                chosenEditor.remove(packageInfo.applicationInfo.packageName);
                chosenEditor.apply();
            }
        }

        return apps;
    }

    /**
     * Shows a non-cancellable progress dialog, builds the adapter on a background thread and
     * installs it on the list once done.
     */
    private class AppLoadTask extends AsyncTask<Void, Void, Void>{

        final ViewGroup parentView = null;
        private AlertDialog.Builder builder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        @Override
        protected Void doInBackground(Void... params) {
            List<AppEntry> entries = loadInstalledApps();
            adapter = new ChosenAppsAdapter(HibernatorFragment.this, entries);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // UI work happens only while the fragment is visible; the dialog dismissed must match
            // the one created in onPreExecute, which uses the same Android O check.
            if(isVisible()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    dialog.dismiss();
                else
                    progressDialog.dismiss();

                listView.setAdapter(adapter);
                if (needsNotify)
                    showNotifyDialog();
            }

        }

        @Override
        protected void onPreExecute() {
            // From Android O, where ProgressDialog is deprecated, a plain AlertDialog with the
            // progress_bar layout is used instead; inflating with a null root leaves the view
            // unattached until setView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new AlertDialog.Builder(getActivity());
                dialog = builder.create();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.progress_bar, parentView);
                dialog.setView(view);
                dialog.setCancelable(false);
                dialog.show();
                TextView textView = view.findViewById(R.id.textView);
                textView.setText(R.string.working);

            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

        }
    }

    private  class RootCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... param) {

            // Shell.SU.available() requests and tests superuser access and blocks while doing so,
            // so it runs here rather than on the main thread.
            if(Shell.SU.available()) rootAvailable = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if(isVisible()){
                // With root, a pending notice takes priority, and the app list is loaded only when
                // no notice is due.
                if(rootAvailable){
                   if(needsNotify) showNotifyDialog();
                   else new AppLoadTask().execute();
                } else {
                    // Without root this screen leaves the back stack, so going back never lands on
                    // it again, and the dashboard is shown in its place, added to the back stack.
                    Application.toast(context, getString(R.string.root_access_denied));
                    getFragmentManager().popBackStack();
                    transaction = getFragmentManager().beginTransaction();
                    currentFragment = new DashboardFragment();
                    transaction.replace(R.id.fragmentHolder, currentFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }

        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * The OK button stores ApplicationHibernatorNotify as true, so a later onCreateView reads
     * notifyShown as true and leaves needsNotify false; with setCancelable(false) the dialog
     * cannot be dismissed by back or an outside touch.
     */
    public void showNotifyDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.application_hibernator_notify, null);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                needsNotify = false;
                globalEditor.putBoolean("ApplicationHibernatorNotify", true);
                globalEditor.apply();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void select(String packageName) {

    }

    /**
     * Matches by package name against the device's active admin components; getActiveAdmins
     * returns null when there are none, which yields false.
     */
    public static boolean isDeviceAdmin(Context context, String packageName) {
        List<ComponentName> admins = ((DevicePolicyManager) context.getSystemService
            (Context.DEVICE_POLICY_SERVICE)).getActiveAdmins();

        if (admins != null && !admins.isEmpty()) {
            for (ComponentName componentName : admins) {
                if (componentName.getPackageName().equals(packageName)) return true;
            }
        }
        return false;
    }

    /**
     * Removing the key makes isSelected false, since it requires the key to exist and hold true.
     */
    @Override
    public void deselect(String packageName) {
        chosenEditor.remove(packageName);
        chosenEditor.apply();
    }

    @Override
    public boolean isSelected(String packageName) {
        return chosenPrefs.contains(packageName) && chosenPrefs.getBoolean(packageName, false);
    }

    /**
     * Reads the chooser file, while isSelected reads the chosen-apps file; a missing key counts as
     * false.
     */
    public boolean isHibernated(String packageName){
        return chooserPrefs.contains(packageName) && chooserPrefs.getBoolean(packageName, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.application_hibernator_menu, menu);
    }

    /**
     * Takes the application context for preferences and package queries so they do not hang on the
     * activity. The notice flag is read again each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle(R.string.application_hibernator);
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.application_hibernator, container, false);
        context = getActivity().getApplicationContext();
        addButton = view.findViewById(R.id.fab);
        listView = view.findViewById(R.id.listView);
        globalPrefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        chosenPrefs = context.getSharedPreferences("ApplicationHibernatorChosenApps", Context.MODE_PRIVATE);
        chooserPrefs = context.getSharedPreferences("ApplicationHibernatorChooser", Context.MODE_PRIVATE);
        globalEditor = globalPrefs.edit();
        chosenEditor = chosenPrefs.edit();
        notifyShown = globalPrefs.getBoolean("ApplicationHibernatorNotify", false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                transaction = getFragmentManager().beginTransaction();
                currentFragment = new HibernatorFragment2();
                transaction.replace(R.id.fragmentHolder, currentFragment);
                transaction.addToBackStack(null);
                transaction.commit();

            }
        });

        if(!notifyShown) needsNotify = true;

        return view;
    }

    /**
     * The about item reopens the notice dialog, and the add item opens the same screen as the
     * floating button; false is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.about: showNotifyDialog(); break;
            case R.id.add: {

                transaction = getFragmentManager().beginTransaction();
                currentFragment = new HibernatorFragment2();
                transaction.replace(R.id.fragmentHolder, currentFragment);
                transaction.addToBackStack(null);
                transaction.commit();

                break;
            }
        }
        return false;
    }

    /**
     * Resetting here makes the next onResume run a fresh root check instead of reusing an old
     * result.
     */
    @Override
    public void onPause() {
        super.onPause();
        rootAvailable = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        new RootCheckTask().execute();
    }
}
