package exa.free.hibernator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.free.brightness.MainUI;
import app.free.brightness.R;
import exa.free.AppTest;

public class ServiceStopperTest extends AppTest {

    /**
     * Cards clicked in order from the dashboard to reach the Service Stopper.
     */
    private static final int[] SERVICE_STOPPER = {R.id.cardView3, R.id.cardView3};

    private static final String MAIL = "com.example.mail";
    private static final String RADIO = "com.vendor.radio";

    @Before
    public void installAppsWithRunningServices() {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (String name : new String[]{MAIL, RADIO}) {
            // RADIO is a system app, so the default list hides it and only the swap shows it.
            install(name, name.equals(RADIO) ? ApplicationInfo.FLAG_SYSTEM : 0);
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.service = new ComponentName(name, name + ".Service");
            services.add(service);
        }
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    private static List<String> listed(MainUI activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row for each index.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.textView2)).getText().toString());
        }
        return names;
    }

    private static void stop(MainUI activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Idling runs whatever the click posted before the caller checks.
        list.getAdapter().getView(position, null, list).findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void menu(SmartEntryFragment stopper, int item) {
        // A RoboMenuItem with the id drives the handler without an inflated menu.
        stopper.onOptionsItemSelected(new RoboMenuItem(item));
        ShadowLooper.idleMainLooper();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withRootStopForceStopsTheAppAndSwapListsSystemApps() {
        MainUI activity = open(SERVICE_STOPPER);
        SmartEntryFragment stopper = (SmartEntryFragment) shown(activity);
        assertEquals(activity.getString(R.string.service_stopper_proceed),
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        // Only the non-system app with a running service is listed.
        assertEquals(List.of(MAIL), listed(activity));

        stop(activity, 0);
        assertEquals(List.of("am force-stop " + MAIL), suCommands());

        menu(stopper, R.id.swap);
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) warning.findViewById(R.id.checkBox)).setChecked(true);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(global().getBoolean("SystemAppDialog2", false));
        assertEquals(List.of(RADIO), listed(activity));

        // Swapping back needs no answer to any dialog.
        menu(stopper, R.id.swap);
        assertEquals(List.of(MAIL), listed(activity));

        menu(stopper, R.id.about);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(global().getBoolean("ServiceStopperNotify", false));
    }

    @Test
    public void withoutRootStopOpensTheAppsSettingsPageAfterTheNotice() throws Exception {
        denyRoot();
        MainUI activity = open(SERVICE_STOPPER);
        assertEquals(activity.getString(R.string.service_stopper_proceed2),
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        // Without root, stop first shows a notice; only accepting it opens the app's settings
        // page.
        stop(activity, 0);
        answer(AlertDialog.BUTTON_POSITIVE);

        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + MAIL, settings.getDataString());
        assertTrue(suCommands().isEmpty());
    }
}
