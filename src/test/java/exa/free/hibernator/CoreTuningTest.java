package exa.free.hibernator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.free.brightness.DashboardFragment;
import app.free.brightness.MainUI;
import app.free.brightness.R;
import exa.free.AppTest;
import exa.free.worker.CoreEnableBalanceMode;
import exa.free.worker.CoreEnablePerformanceMode;
import exa.free.worker.CoreEnablePowersaveMode;
import exa.free.worker.CoreRevertToDefault;

/**
 * The governors are read from this machine's /sys: where it has no cpufreq, the screen shows its
 * "not available" page and the profile services write no governor.
 */
public class CoreTuningTest extends AppTest {

    private static final int[] CORE_TUNING = {R.id.cardView3, R.id.cardView1};

    private static final boolean CPUFREQ =
            new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors").exists();

    @Test
    public void withRootTheScreenShowsThePageTheGovernorsAllow() {
        MainUI activity = open(CORE_TUNING);

        assertTrue(shown(activity) instanceof CoreTuningFragment);
        assertEquals(CPUFREQ ? 1 : 0, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }

    @Test
    public void withoutRootAToastAndBackToTheDashboard() throws Exception {
        denyRoot();
        MainUI activity = open(CORE_TUNING);
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.root_access_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof DashboardFragment);
    }

    @Test
    public void profileServicesRecordTheNonDefaultStateOnlyWithRoot() throws Exception {
        Robolectric.buildIntentService(CoreEnablePerformanceMode.class).create().handleIntent();
        assertTrue(global().getBoolean("NonSystemDefault", false));
        Robolectric.buildIntentService(CoreRevertToDefault.class).create().handleIntent();
        assertFalse(global().getBoolean("NonSystemDefault", true));
        Robolectric.buildIntentService(CoreEnableBalanceMode.class).create().handleIntent();
        assertTrue(global().getBoolean("NonSystemDefault", false));
        if (!CPUFREQ) assertTrue(suCommands().isEmpty());

        global().edit().clear().apply();
        denyRoot();
        Robolectric.buildIntentService(CoreEnablePowersaveMode.class).create().handleIntent();
        assertFalse(global().contains("NonSystemDefault"));
    }
}
