package exa.free.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.free.brightness.MainUI;
import app.free.brightness.R;
import exa.free.AppTest;
import exa.free.conflict.ConflictSolver;
import exa.free.processor.SmartSyncProcessor_Disable;
import exa.free.worker.ApplicationHibernatorIntentService;
import exa.free.worker.ROMOptimize;

/** The optimizer service, and what starts it: boot, an app update, the screens' switches. */
public class OptimizerServiceTest extends AppTest {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The resource's bytes, to compare with the copy the service installs.
     */
    private byte[] raw(int id) throws Exception {
        try (InputStream in = app.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void startAppliesTheSavedChoicesOnceAndKeepsItsReceiversUntilDestroyed() throws Exception {
        grantAll();
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        global().edit().putBoolean("PowerCharging", true).putBoolean("PCTurnOffMobileData", true)
                .putBoolean("SmartSync", true).apply();
        ContentResolver.setMasterSyncAutomatically(true);

        // create() runs onCreate only; the startup pass is checked there.
        ServiceController<EBSFOptimizer> service = Robolectric.buildService(EBSFOptimizer.class).create();
        assertTrue(EBSFOptimizer.isRunning);
        // Plugged in with PCTurnOffMobileData on, so the startup pass applies the rule at once.
        assertTrue(suCommands().contains("svc data disable"));
        assertNotNull(alarmFor(SmartSyncProcessor_Disable.class));
        Notification notification = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.always_optimizing),
                Shadows.shadowOf(notification).getContentText().toString());
        // Both files must be installed executable, and optimize.sh byte for byte equal to
        // R.raw.optimize.
        for (String name : new String[]{"optimize.sh", "fstrim"}) {
            File installed = new File(app.getFilesDir(), name);
            assertTrue(name, installed.canExecute());
        }
        assertTrue(Arrays.equals(raw(R.raw.optimize), Files.readAllBytes(new File(app.getFilesDir(), "optimize.sh").toPath())));

        // Screen off starts the hibernator while the service runs; after destroy the same
        // broadcast starts nothing.
        screen(false);
        assertTrue(startedServices().contains(ApplicationHibernatorIntentService.class.getName()));
        service.destroy();
        assertFalse(EBSFOptimizer.isRunning);
        screen(false);
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void startWithAUserspaceModeWhoseFrequencyCannotBeReadKeepsRunning() {
        grantAll();
        battery(50, 0);
        global().edit().putBoolean("PerformanceMode", true).apply();
        // The user-space mode's frequency cannot be read because scaling_max_freq is empty; the
        // service must still run and leave "interactive" alone.
        cpufreq("scaling_available_governors", "interactive userspace");
        cpufreq("scaling_max_freq", "");
        startOptimizer();

        assertTrue(EBSFOptimizer.isRunning);
        assertEquals("interactive", governor());
    }

    @Test
    public void silentServiceSwitchRunsTheServiceWithoutItsNotification() {
        MainUI activity = startMainUI();
        click(activity, R.id.cardView6);
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        assertTrue(global().getBoolean("SilentService", false));

        // SilentService is stored before create, so no foreground notification is posted.
        EBSFOptimizer service = Robolectric.buildService(EBSFOptimizer.class).create().get();
        assertNull(Shadows.shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void bootStartsTheServicesAndRomOptimizeRunsItsScriptsAsRoot() {
        grantAll();
        MainUI activity = startMainUI();
        click(activity, R.id.cardView3);
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        assertTrue(global().getBoolean("ROMOptimize", false));
        // Drains the services the switch started, so the next check sees only what boot starts.
        startedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The optimizer is started first, then ROMOptimize.
        assertEquals(Arrays.asList(EBSFOptimizer.class.getName(), ROMOptimize.class.getName()), startedServices());

        Robolectric.buildIntentService(ROMOptimize.class).create().handleIntent();
        String files = app.getFilesDir().getPath();
        // The script first, then fstrim on /system, /cache and /data in that order, each as its
        // own su command.
        assertEquals(Arrays.asList(files + "/optimize.sh", files + "/fstrim -v /system",
                files + "/fstrim -v /cache", files + "/fstrim -v /data"), suCommands());
    }

    @Test
    public void romOptimizeDoesNothingWhenItsSwitchIsOff() {
        Robolectric.buildIntentService(ROMOptimize.class).create().handleIntent();
        assertTrue(suCommands().isEmpty());
    }

    @Test
    public void bootOrUpdateWithoutGrantsPostsTheNoticeThatOpensMainUI() {
        // Without grantAll nothing starts and the notice is posted; cancelAll makes the second
        // action post its own.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            assertTrue(startedServices().isEmpty());
            Notification notice = Shadows.shadowOf(notifications()).getNotification(1282129);
            assertEquals("Lacks Permissions", Shadows.shadowOf(notice).getContentTitle().toString());
            Intent opens = Shadows.shadowOf(notice.contentIntent).getSavedIntent();
            assertEquals(MainUI.class.getName(), opens.getComponent().getClassName());
            notifications().cancelAll();
        }
    }

    @Test
    public void updateRestartsTheServiceAndSkipsItsStartupPass() {
        grantAll();
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        global().edit().putBoolean("PowerCharging", true).putBoolean("PCTurnOffMobileData", true).apply();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowLooper.idleMainLooper();
        // An update starts only the optimizer and sets the skip flag.
        assertEquals(List.of(EBSFOptimizer.class.getName()), startedServices());
        assertTrue(global().getBoolean("ShouldDisableStartupInitialize", false));

        // The next start sees the flag: no svc command despite the plug and the rule, and the flag
        // is cleared, so only one start is skipped.
        Robolectric.buildService(EBSFOptimizer.class).create();
        assertFalse(suCommands().contains("svc data disable"));
        assertFalse(global().getBoolean("ShouldDisableStartupInitialize", true));
    }

    @Test
    public void conflictSolverOffersToUninstallTheFreeAppAndClosesOnceResolved() {
        // ConflictSolver stays open while a pro package signed alike is installed.
        installProSignedAlike();

        org.robolectric.android.controller.ActivityController<ConflictSolver> controller =
                Robolectric.buildActivity(ConflictSolver.class).setup();
        ConflictSolver solver = controller.get();
        assertFalse(solver.isFinishing());
        solver.findViewById(R.id.button).performClick();
        Intent uninstall = Shadows.shadowOf(solver).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:exa.free.ubs"), uninstall.getData());

        // Once the pro package is gone, the next resume closes the solver.
        Shadows.shadowOf(app.getPackageManager()).removePackage("exa.pro.ubs.r");
        controller.pause().resume();
        assertTrue(solver.isFinishing());
    }
}
