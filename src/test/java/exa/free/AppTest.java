package exa.free;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.free.brightness.MainUI;
import app.free.brightness.R;
import exa.free.core.EBSFOptimizer;

/**
 * Base of the app's tests: the app as installed (network permissions granted), AsyncTasks run in
 * line, the su stand-in's log emptied and cpu0 back on its default cpufreq state before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * SU_LOG must be set in the environment; new File(null) throws NullPointerException and no
     * test class can load.
     */
    protected static final File SU_LOG = new File(System.getenv("SU_LOG"));
    /**
     * While this file exists root requests are refused (see denyRoot).
     */
    protected static final File SU_DENY = new File(SU_LOG + ".deny");
    /** cpu0's cpufreq files on the CPU stand-in (stubs/cpu/bin/java). */
    private static final File CPUFREQ = new File("/sys/devices/system/cpu/cpu0/cpufreq");
    private static final File GOVERNOR = new File(CPUFREQ, "scaling_governor");

    protected Application app;
    private ActivityController<MainUI> mainUI;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Granted as at install; the runtime grants come only from grantAll.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        // AsyncTasks run on the calling thread, so their results are in place when the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Removed so one test's commands or denial never reach the next.
        SU_LOG.delete();
        SU_DENY.delete();
        // Defaults every test relies on unless it overrides them; asserts on "interactive" depend
        // on this line.
        governor("interactive");
        cpufreq("scaling_available_governors", "interactive ondemand userspace powersave performance");
        cpufreq("scaling_max_freq", "1800000");
        cpufreq("scaling_min_freq", "300000");
        // Each test starts as a fresh process would, with the service not yet running.
        EBSFOptimizer.isRunning = false;
    }

    /** The commands that reached the su stand-in. */
    protected static List<String> suCommands() {
        try {
            // No log file means no su command has run yet: an empty list, not an error.
            return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath()) : new ArrayList<String>();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The classes of the app's services started since the last call. */
    protected List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes what it returns, so each call sees only services started
        // since the previous call; intents without a component are skipped.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null) started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    /**
     * Delivers a broadcast to the receivers registered for its action, the manifest's among them
     * (Robolectric drops a manifest filter's data scheme, so sendBroadcast misses intents with
     * data).
     */
    protected void deliver(Intent intent) {
        for (ShadowApplication.Wrapper receiver : Shadows.shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(intent.getAction())) {
                receiver.getBroadcastReceiver().onReceive(app, intent);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The alarm set for the given receiver, or null. */
    protected ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            // An alarm whose PendingIntent was canceled counts as absent.
            if (!Shadows.shadowOf(alarm.operation).isCanceled()
                    && intent.getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    /** The alarm goes off: Android creates the receiver it names and hands it the intent. */
    protected void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // The receiver is built by reflection, so it needs a public no-argument constructor; fire
        // itself leaves the alarm in the scheduled list.
        Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(app, intent);
    }

    /** Android runs a started worker: created (a sticky battery state reaches it), then handed the intent. */
    protected static void handle(Class<? extends IntentService> worker) {
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(worker).create();
        // The sticky battery broadcast reaches receivers registered in onCreate before the intent
        // is handled.
        ShadowLooper.idleMainLooper();
        controller.handleIntent();
    }

    /** The optimizer service as Android runs it; its receivers are then registered. */
    protected void startOptimizer() {
        Robolectric.buildService(EBSFOptimizer.class).create();
        // Drains the services onCreate started, so later checks see only later starts.
        startedServices();
    }

    /** The optimizer running with every grant, on a battery at 50% and unplugged. */
    protected void startOptimizerWithGrants() {
        grantAll();
        // Unplugged, so a later power(true) is a change.
        battery(50, 0);
        startOptimizer();
    }

    /** The screen turns on (and is unlocked) or off, with the broadcast Android sends. */
    protected void screen(boolean on) {
        // The interactive state is set before the broadcast, so a receiver checking PowerManager
        // sees the new state.
        Shadows.shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_USER_PRESENT : Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
    }

    /** The governor that cpu0 runs now. */
    protected static String governor() {
        try {
            return Files.readAllLines(GOVERNOR.toPath()).get(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets cpu0's governor, as the kernel or another app would. */
    protected static void governor(String name) {
        cpufreq(GOVERNOR.getName(), name);
    }

    /** Sets one of cpu0's cpufreq files as the kernel shows it; an empty value reads as nothing. */
    protected static void cpufreq(String file, String value) {
        try {
            // Ends with a newline as the kernel writes it; an empty value leaves the file with no
            // line at all.
            Files.write(new File(CPUFREQ, file).toPath(), (value.isEmpty() ? "" : value + "\n").getBytes());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static void denyRoot() throws IOException {
        SU_DENY.createNewFile();
    }

    /** Every grant PermissionChecker asks for. */
    protected void grantAll() {
        // Runtime permissions plus notification policy access.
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
        // Sticky, so receivers registered later still get the last state; level is out of a scale
        // of 100, so 50 is 50%, and status follows plugged: 0 discharging, anything else charging.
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

    protected MainUI startMainUI() {
        // Kept for leaveApp and pauseAndResume; pauseAndResume without startMainUI first throws
        // NullPointerException.
        mainUI = Robolectric.buildActivity(MainUI.class).setup();
        ShadowLooper.idleMainLooper();
        return mainUI.get();
    }

    /** The user leaves the app, so its screens pause as they do on a device. */
    @After
    public void leaveApp() {
        // Goes through pause, stop and destroy so each test's activity ends and nothing carries
        // into the next.
        if (mainUI != null && !mainUI.get().isFinishing()) mainUI.pause().stop().destroy();
        mainUI = null;
    }

    /** Starts the app and opens a screen through the cards and entries that lead to it. */
    protected MainUI open(int... path) {
        MainUI activity = startMainUI();
        click(activity, path);
        return activity;
    }

    /** Installs an app; flags are its ApplicationInfo flags. */
    protected void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The pro app, signed with this app's key. */
    protected void installProSignedAlike() {
        // The same signature on this app and the pro package, so a signature comparison finds them
        // alike.
        Signature signature = new Signature("0a0b0c");
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{signature};
        PackageInfo pro = new PackageInfo();
        pro.packageName = "exa.pro.ubs.r";
        pro.signatures = new Signature[]{signature};
        Shadows.shadowOf(app.getPackageManager()).installPackage(pro);
    }

    /** The user leaves the app for a moment and comes back to the same screen. */
    protected void pauseAndResume() {
        mainUI.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The screen in fragmentHolder. */
    protected static Fragment shown(Activity activity) {
        // A transaction just committed is not found until it has run.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    protected static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            // Each click's posted work and fragment change finish before the next id is looked up,
            // since that view may exist only on the new screen.
            ShadowLooper.idleMainLooper();
            activity.getFragmentManager().executePendingTransactions();
        }
    }

    /** What Activity.onBackPressed does with a back stack (Robolectric's shadow only finishes). */
    protected static void back(Activity activity) {
        activity.getFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
    }
}
