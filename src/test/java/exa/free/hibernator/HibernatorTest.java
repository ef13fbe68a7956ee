package exa.free.hibernator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.free.brightness.MainUI;
import app.free.brightness.R;
import exa.free.AppTest;
import exa.free.worker.ApplicationHibernatorIntentService;

public class HibernatorTest extends AppTest {

    /**
     * Cards clicked in order from the dashboard to reach the Hibernator.
     */
    private static final int[] HIBERNATOR = {R.id.cardView3, R.id.cardView2};

    private static final String MAIL = "com.example.mail";
    private static final String GAME = "com.example.game";

    @Before
    public void install() {
        // Flags of 0 make both ordinary, non-system apps.
        install(MAIL, 0);
        install(GAME, 0);
    }

    /** The list's rows, built as the list builds them. */
    private static List<View> rows(MainUI activity) {
        ListView list = activity.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // A list with no adapter yet counts as empty. A null convertView makes every call build a
        // fresh row.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        return rows;
    }

    /**
     * Returns null when no row shows that package name.
     */
    private static View row(MainUI activity, String packageName) {
        for (View row : rows(activity)) {
            if (((TextView) row.findViewById(R.id.textView2)).getText().toString().equals(packageName)) return row;
        }
        return null;
    }

    @Test
    public void addAppsThenTheListShowsTheChosenAndItsButtonRemovesIt() {
        MainUI activity = open(HIBERNATOR);
        assertTrue(shown(activity) instanceof HibernatorFragment);
        // The first open shows a notice; accepting it stores ApplicationHibernatorNotify.
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(global().getBoolean("ApplicationHibernatorNotify", false));

        click(activity, R.id.fab);
        assertTrue(shown(activity) instanceof HibernatorFragment2);
        // The app itself is never offered for hibernation.
        assertEquals(null, row(activity, app.getPackageName()));
        ((CheckBox) row(activity, MAIL).findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) row(activity, GAME).findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) row(activity, GAME).findViewById(R.id.checkBox)).setChecked(false);
        // A freshly built row still shows the check, so the choice is held outside the view.
        assertTrue(((CheckBox) row(activity, MAIL).findViewById(R.id.checkBox)).isChecked());

        back(activity);
        assertTrue(shown(activity) instanceof HibernatorFragment);
        // GAME was unchecked again, so only MAIL is listed.
        assertEquals(1, rows(activity).size());
        View mail = row(activity, MAIL);
        assertTrue(mail != null);

        mail.findViewById(R.id.button).performClick();
        // The row's button removes the key from the chosen-apps preferences, not just the row.
        assertFalse(prefs("ApplicationHibernatorChosenApps").contains(MAIL));
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void withoutRootTheHibernatorSendsBackToTheDashboard() throws Exception {
        denyRoot();
        MainUI activity = open(HIBERNATOR);

        assertTrue(shown(activity) instanceof app.free.brightness.DashboardFragment);
        back(activity);
        assertTrue(shown(activity) instanceof DeviceTuningFragment);
    }

    @Test
    public void screenOffForceStopsChosenAppsWithARunningService() {
        // Chosen apps are stored as package-name keys set to true.
        prefs("ApplicationHibernatorChosenApps").edit().putBoolean(MAIL, true).putBoolean(GAME, true).apply();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Only MAIL has a running service, so only MAIL should be force-stopped.
        running.service = new ComponentName(MAIL, MAIL + ".SyncService");
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        battery(80, 0);
        startOptimizer();

        screen(false);
        // Screen off starts the hibernator service exactly once.
        assertEquals(Collections.singletonList(ApplicationHibernatorIntentService.class.getName()), startedServices());

        Robolectric.buildIntentService(ApplicationHibernatorIntentService.class).create().handleIntent();
        assertEquals(Collections.singletonList("am force-stop " + MAIL), suCommands());

        // Clears the su log so the second pass is judged on its own commands.
        SU_LOG.delete();
        IntentServiceController<ApplicationHibernatorIntentService> pass =
                Robolectric.buildIntentService(ApplicationHibernatorIntentService.class).create();
        // Once the screen is interactive again, a pass must stop nothing.
        Shadows.shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        pass.handleIntent();
        assertTrue(suCommands().isEmpty());
    }

    @Test
    public void uninstalledAppLeavesTheChosenList() {
        prefs("ApplicationHibernatorChosenApps").edit().putBoolean(MAIL, true).putBoolean(GAME, true).apply();
        // The uninstall broadcast removes only that package's key.
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MAIL)));

        assertFalse(prefs("ApplicationHibernatorChosenApps").contains(MAIL));
        assertTrue(prefs("ApplicationHibernatorChosenApps").contains(GAME));
    }
}
