package exa.free.hibernator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;
import android.widget.Switch;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.free.brightness.DashboardFragment;
import app.free.brightness.MainUI;
import app.free.brightness.R;
import exa.free.AppTest;
import exa.free.worker.CoreEnableBalanceMode;
import exa.free.worker.CoreEnablePerformanceMode;
import exa.free.worker.CoreEnablePowersaveMode;
import exa.free.worker.CoreRevertToDefault;

/** Core Tuning and the core profile services, on the CPU stand-in (its default is interactive). */
public class CoreTuningTest extends AppTest {

    /**
     * Cards clicked in order from the dashboard to reach Core Tuning. SmartRadioTest opens one
     * card and clicks the next by hand, which does the same.
     */
    private static final int[] CORE_TUNING = {R.id.cardView3, R.id.cardView1};

    /**
     * Index 0, 1 and 2 are the performance, balance and powersave switches. The governors array
     * and the index checks below depend on this order.
     */
    private static Switch[] switches(MainUI activity) {
        return new Switch[]{activity.findViewById(R.id.switch1), activity.findViewById(R.id.switch2),
                activity.findViewById(R.id.switch3)};
    }

    /**
     * Page 1 of the flipper is the one that holds the switches.
     */
    private static int page(MainUI activity) {
        return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild();
    }

    /** The next test starts as a fresh process would: no mode yet found unavailable. */
    @After
    public void forgetUnavailableModes() throws Exception {
        // These names must match the fields of CoreTuningFragment exactly. setBoolean with a null
        // target works only on static fields, and static values would otherwise carry into the
        // next test.
        for (String flag : new String[]{"performanceUnavailable", "balanceUnavailable", "powerSaveUnavailable"}) {
            Field field = CoreTuningFragment.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    @Test
    public void eachSwitchSetsItsGovernorLocksTheOthersAndOffRevertsToTheDefault() {
        MainUI activity = open(CORE_TUNING);
        assertTrue(shown(activity) instanceof CoreTuningFragment);
        assertEquals(1, page(activity));

        Switch[] switches = switches(activity);
        String[] governors = {"performance", "interactive", "powersave"};
        for (int i = 0; i < switches.length; i++) {
            // Start from a governor that no mode writes, so the check below proves this switch
            // wrote it.
            governor("ondemand");
            switches[i].setChecked(true);
            ShadowLooper.idleMainLooper();
            assertEquals(governors[i], governor());
            // Only the checked switch stays enabled; the other two are locked.
            for (int j = 0; j < switches.length; j++) assertEquals(i == j, switches[j].isEnabled());

            // Reset again, so the check below proves that switching off wrote the default.
            governor("ondemand");
            switches[i].setChecked(false);
            ShadowLooper.idleMainLooper();
            assertEquals("interactive", governor());
            for (Switch other : switches) assertTrue(other.isEnabled());
        }
        // The default of true makes a missing key fail too.
        assertFalse(global().getBoolean("NonSystemDefault", true));
    }

    @Test
    public void withoutABalanceGovernorTurningAModeOffKeepsItsGovernor() {
        // No interactive in the list, so there is no balance governor and switch 1 starts
        // disabled.
        cpufreq("scaling_available_governors", "userspace powersave performance");
        MainUI activity = open(CORE_TUNING);
        Switch[] switches = switches(activity);
        assertFalse(switches[1].isEnabled());

        switches[0].setChecked(true);
        ShadowLooper.idleMainLooper();
        switches[0].setChecked(false);
        ShadowLooper.idleMainLooper();
        // With no default to fall back to, switching off leaves performance in place.
        assertEquals("performance", governor());
        assertTrue(switches[2].isEnabled());
    }

    @Test
    public void theSavedModeReplacesAGovernorOfAnotherKind() {
        global().edit().putBoolean("PerformanceMode", true).apply();
        // schedutil is available but belongs to no mode, so the saved mode overwrites it on open.
        cpufreq("scaling_available_governors", "schedutil interactive powersave performance");
        governor("schedutil");
        open(CORE_TUNING);

        assertEquals("performance", governor());
    }

    @Test
    public void lightningChargeOnPlugInLocksTheSwitchesAndKeepsPowersave() {
        global().edit().putBoolean("LightningCharge", true).putBoolean("PowerSaveMode", true)
                .putBoolean("NonSystemDefault", true).apply();
        governor("powersave");
        // A second argument of 0 means unplugged, so the later AC plug-in is a change.
        battery(50, 0);
        MainUI activity = open(CORE_TUNING);
        Switch[] switches = switches(activity);
        assertTrue(switches[2].isChecked());

        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        for (Switch locked : switches) assertFalse(locked.isEnabled());
        assertTrue(switches[2].isChecked());
        assertEquals("powersave", governor());
    }

    @Test
    public void theSwitchesPageStaysAfterLeavingAndComingBack() {
        MainUI activity = open(CORE_TUNING);
        pauseAndResume();
        assertEquals(1, page(activity));
    }

    @Test
    public void withoutRootAToastAndBackToTheDashboard() throws Exception {
        denyRoot();
        MainUI activity = open(CORE_TUNING);
        // Lets the queued root-check outcome run before the toast is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.root_access_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof DashboardFragment);
        // Back leads to Device Tuning, which the card path passed through.
        back(activity);
        assertTrue(shown(activity) instanceof DeviceTuningFragment);
    }

    @Test
    public void profileServicesWriteTheirGovernorOnlyWithRoot() throws Exception {
        handle(CoreEnablePerformanceMode.class);
        assertEquals("performance", governor());
        assertTrue(global().getBoolean("NonSystemDefault", false));
        handle(CoreRevertToDefault.class);
        assertEquals("interactive", governor());
        assertFalse(global().getBoolean("NonSystemDefault", true));
        handle(CoreEnablePowersaveMode.class);
        assertEquals("powersave", governor());
        handle(CoreEnableBalanceMode.class);
        assertEquals("interactive", governor());

        // Clearing first lets the last check prove the key was never written.
        global().edit().clear().apply();
        denyRoot();
        handle(CoreEnablePerformanceMode.class);
        // The governor is still the interactive written by the balance service above.
        assertEquals("interactive", governor());
        assertFalse(global().contains("NonSystemDefault"));
    }

    @Test
    public void userspaceProfilesWriteNothingWhenTheFrequenciesCannotBeRead() {
        // Besides interactive only userspace is offered, and both frequency files are empty.
        // Neither profile may write a governor then.
        cpufreq("scaling_available_governors", "interactive userspace");
        cpufreq("scaling_max_freq", "");
        cpufreq("scaling_min_freq", "");
        handle(CoreEnablePerformanceMode.class);
        handle(CoreEnablePowersaveMode.class);

        assertEquals("interactive", governor());
    }
}
