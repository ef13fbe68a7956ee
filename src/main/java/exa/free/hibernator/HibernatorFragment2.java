package exa.free.hibernator;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import exa.free.selection.AppSelectionListener;
import app.free.brightness.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps with a checkbox each; a ticked app is chosen for hibernation. Back
 * returns to the hibernator list, which then shows the chosen apps.
 */
public class HibernatorFragment2 extends Fragment implements AppSelectionListener {

    SharedPreferences chosenPrefs;
    SharedPreferences.Editor chosenEditor;
    ListView listView;
    Context context;

    public HibernatorFragment2() {
        // Required empty public constructor
    }

    /**
     * Runs on the AsyncTask worker thread, with the exclusions of the hibernator list.
     */
    private List<AppEntry> loadInstalledApps() {
        // Reads the context field, so onCreateView must set it before the task starts.
        List<AppEntry> apps = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            String packageName = packageInfo.applicationInfo.packageName;
            // Device admins, exa.pro.ubs.r and exa.free.ubs are never offered for hibernation.
            if (!HibernatorFragment.isDeviceAdmin(context, packageName)
                    && !packageName.equals("exa.pro.ubs.r")
                    && !packageName.equals("exa.free.ubs")) {
                // Loading a label and an icon for every package is the slow part that keeps this
                // off the main thread.
                apps.add(new AppEntry(packageInfo.applicationInfo.loadLabel(packageManager).toString(),
                        packageName, packageInfo.applicationInfo.loadIcon(packageManager)));
            }
        }
        return apps;
    }

    private class AppLoadTask extends AsyncTask<Void, Void, List<AppEntry>> {

        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            return loadInstalledApps();
        }

        @Override
        protected void onPostExecute(List<AppEntry> apps) {
            // When the fragment has left the screen during the load, the list is dropped and no
            // adapter is set.
            if (isVisible()) listView.setAdapter(new ChooserAdapter(HibernatorFragment2.this, apps));
        }
    }

    @Override
    public void select(String packageName) {
        // A chosen app is stored as a true-valued key. deselect removes the key rather than
        // storing false.
        chosenEditor.putBoolean(packageName, true);
        chosenEditor.apply();
    }

    @Override
    public void deselect(String packageName) {
        chosenEditor.remove(packageName);
        chosenEditor.apply();
    }

    @Override
    public boolean isSelected(String packageName) {
        // A package with no key reads as not selected.
        return chosenPrefs.contains(packageName) && chosenPrefs.getBoolean(packageName, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.application_hibernator);
        View view = inflater.inflate(R.layout.application_hibernator_chooser, container, false);
        // The application context is used because the background task may outlive this fragment's
        // activity.
        context = getActivity().getApplicationContext();
        listView = view.findViewById(R.id.listView);
        chosenPrefs = context.getSharedPreferences("ApplicationHibernatorChosenApps", Context.MODE_PRIVATE);
        // One editor is reused for every select and deselect; each apply() writes that single
        // change.
        chosenEditor = chosenPrefs.edit();
        // Started last, after context, listView and the preferences are set, because the task and
        // the adapter use them.
        new AppLoadTask().execute();
        return view;
    }
}
