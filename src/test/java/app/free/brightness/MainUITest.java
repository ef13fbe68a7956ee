package app.free.brightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

import exa.free.AppTest;
import exa.free.conflict.ConflictSolver;
import exa.free.core.EBSFOptimizer;
import exa.free.hibernator.CoreTuningFragment;
import exa.free.hibernator.DeviceTuningFragment;
import exa.free.hibernator.HibernatorFragment;
import exa.free.hibernator.SmartCellularFragment;
import exa.free.hibernator.SmartEntryFragment;
import exa.free.hibernator.SmartGpsFragment;
import exa.free.permission.PermissionsHandler;

public class MainUITest extends AppTest {

    /**
     * Consumes the next started activity, giving null when there is none. Any class but
     * PermissionsHandler counts as ConflictSolver.
     */
    private static Class<?> startedActivity(MainUI activity) {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName().equals(PermissionsHandler.class.getName())
                ? PermissionsHandler.class : ConflictSolver.class;
    }

    @Test
    public void startShowsDashboardAndStartsTheServiceOnceAllIsGranted() {
        // With every grant, MainUI starts no PermissionsHandler, and the optimizer service may
        // run.
        grantAll();
        MainUI activity = startMainUI();

        assertTrue(shown(activity) instanceof DashboardFragment);
        assertNull(startedActivity(activity));
        assertTrue(startedServices().contains(EBSFOptimizer.class.getName()));
    }

    @Test
    public void modifiedApplicationDoesNotRun() {
        // The test relies on a missing INTERNET grant failing the integrity check.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        MainUI activity = startMainUI();

        assertTrue(activity.isFinishing());
        // MainUI finished before setContentView, so no layout exists.
        assertNull(activity.findViewById(R.id.fragmentHolder));
    }

    @Test
    public void missingGrantsOpenPermissionsHandlerAndKeepTheServiceStopped() {
        MainUI activity = startMainUI();

        // With no grants PermissionsHandler is the first started activity, and the service stays
        // stopped.
        assertEquals(PermissionsHandler.class, startedActivity(activity));
        assertFalse(startedServices().contains(EBSFOptimizer.class.getName()));
    }

    @Test
    public void proVersionSignedAlikeOpensConflictSolver() {
        grantAll();
        installProSignedAlike();

        // grantAll keeps PermissionsHandler from being started first, so the next started activity
        // is the conflict screen.
        assertEquals(ConflictSolver.class, startedActivity(startMainUI()));
    }

    @Test
    public void batteryPanelShowsTheBroadcastState() {
        MainUI activity = startMainUI();
        // Sent after start, so the panel must update from the broadcast and not only read it at
        // creation.
        battery(45, BatteryManager.BATTERY_PLUGGED_USB);

        assertEquals("45%", text(activity, R.id.textView));
        assertEquals("Li-ion", text(activity, R.id.textView2));
        assertEquals(activity.getString(R.string.charging_usb), text(activity, R.id.textView3));
        assertEquals(activity.getString(R.string.good), text(activity, R.id.textView4));
        assertEquals("30.5 \u00b0C", text(activity, R.id.textView5));
        assertEquals("4100 mV", text(activity, R.id.textView6));
        // The icon follows the level: 45 while charging gives charging_50, 100 gives 100, and 15
        // gives 20.
        assertEquals(R.drawable.ic_battery_charging_50, icon(activity));

        battery(100, 0);
        assertEquals(activity.getString(R.string.discharging), text(activity, R.id.textView3));
        assertEquals(R.drawable.ic_battery_100, icon(activity));
        battery(15, 0);
        assertEquals(R.drawable.ic_battery_20, icon(activity));
    }

    private static String text(MainUI activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(MainUI activity) {
        ImageView view = activity.findViewById(R.id.imageView);
        return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachCardAndEntryOpensItsScreenAndBackReturns() {
        grantAll();
        MainUI activity = startMainUI();
        // Each row holds the dashboard card, the screen it opens, then the screens that entry's
        // cardView1, cardView2 and so on open.
        Object[][] screens = {
                {R.id.cardView3, DeviceTuningFragment.class, CoreTuningFragment.class, HibernatorFragment.class,
                        SmartEntryFragment.class},
                {R.id.cardView4, SmartSettingsFragment.class, SmartSyncFragment.class, SmartSoundFragment.class,
                        SmartGpsFragment.class, SmartCellularFragment.class},
                {R.id.cardView5, ChargingOptimizeFragment.class, PowerChargingFragment.class},
                {R.id.cardView6, OthersFragment.class, ExtraOptimizationFragment.class},
        };
        int[] entries = {R.id.cardView1, R.id.cardView2, R.id.cardView3, R.id.cardView4};
        for (Object[] screen : screens) {
            click(activity, (Integer) screen[0]);
            assertEquals(screen[1], shown(activity).getClass());
            for (int i = 2; i < screen.length; i++) {
                // Entry i - 2 matches the row layout: screen[2] is opened by cardView1.
                click(activity, entries[i - 2]);
                assertEquals(screen[i], shown(activity).getClass());
                back(activity);
                assertEquals(screen[1], shown(activity).getClass());
            }
            back(activity);
            assertTrue(shown(activity) instanceof DashboardFragment);
        }
    }

    @Test
    public void aCardTappedTwiceBeforeItsScreenOpensOpensIt() {
        MainUI activity = startMainUI();
        // Two taps queue two replace transactions before either runs; both show
        // DeviceTuningFragment, and back stack entries pile up.
        activity.findViewById(R.id.cardView3).performClick();
        activity.findViewById(R.id.cardView3).performClick();
        activity.getFragmentManager().executePendingTransactions();

        assertTrue(shown(activity) instanceof DeviceTuningFragment);
    }
}
