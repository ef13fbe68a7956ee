package exa.free;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's tests: the app as installed (network permissions granted), AsyncTasks run in
 * line, and the su stand-in's log emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final File SU_LOG = new File(System.getenv("SU_LOG"));
    protected static final File SU_DENY = new File(SU_LOG + ".deny");

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SU_LOG.delete();
        SU_DENY.delete();
    }

    /** The commands that reached the su stand-in. */
    protected static List<String> suCommands() {
        try {
            return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath()) : new ArrayList<String>();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The classes of the app's services started since the last call. */
    protected List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null) started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    protected static void denyRoot() throws IOException {
        SU_DENY.createNewFile();
    }

    /** Every grant PermissionChecker asks for. */
    protected void grantAll() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
    }

    protected SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected SharedPreferences global() {
        return prefs("GlobalPreferences");
    }

    /** The device's battery state, kept as the system keeps it: a sticky broadcast. */
    protected void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0
                        ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        ShadowLooper.idleMainLooper();
    }
}
