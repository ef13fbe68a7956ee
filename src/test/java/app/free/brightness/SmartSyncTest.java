package app.free.brightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import exa.free.AppTest;
import exa.free.processor.SmartSyncProcessor_Disable;
import exa.free.processor.SmartSyncProcessor_Enable;

public class SmartSyncTest extends AppTest {

    /**
     * Click path to the Smart Sync screen: cardView4, then cardView1.
     */
    private static final int[] SMART_SYNC = {R.id.cardView4, R.id.cardView1};

    private static final long HOUR = 3600000L;

    /**
     * The alarm time is taken from a clock read before this one, so the due time falls within the
     * minute up to delay; for 3 hours that is above 10,740,000 ms and at most 10,800,000 ms.
     */
    private static void assertDue(ShadowAlarmManager.ScheduledAlarm alarm, long delay) {
        long due = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("due in " + due, due > delay - 60000 && due <= delay);
    }

    @Test
    public void switchOnSchedulesTheCloseAlarmAndSwitchOffCancelsIt() {
        // SmartSyncTimer1 of 2 gives a 3-hour alarm; unset gives 1 hour and 5 gives 6 hours.
        global().edit().putInt("SmartSyncTimer1", 2).apply();
        ContentResolver.setMasterSyncAutomatically(true);
        MainUI activity = open(SMART_SYNC);
        Switch smartSync = activity.findViewById(R.id.switch1);

        smartSync.setChecked(true);
        assertDue(alarmFor(SmartSyncProcessor_Disable.class), 3 * HOUR);
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertTrue(global().getBoolean("SmartSync", false));
        // The close-time button is disabled while Smart Sync is on, and button2 is enabled again
        // once it is off.
        assertFalse(activity.findViewById(R.id.button).isEnabled());

        smartSync.setChecked(false);
        assertNull(alarmFor(SmartSyncProcessor_Disable.class));
        assertFalse(global().getBoolean("SmartSync", true));
        assertTrue(activity.findViewById(R.id.button2).isEnabled());
    }

    @Test
    public void theFirstCloseTimeClosesSyncAfterOneHour() {
        ContentResolver.setMasterSyncAutomatically(true);
        ((Switch) open(SMART_SYNC).findViewById(R.id.switch1)).setChecked(true);

        assertDue(alarmFor(SmartSyncProcessor_Disable.class), HOUR);
    }

    @Test
    public void switchOnWithSyncOffOpensSyncAndSchedulesTheOpenAlarm() {
        global().edit().putInt("SmartSyncTimer2", 7).apply();
        ContentResolver.setMasterSyncAutomatically(false);
        ((Switch) open(SMART_SYNC).findViewById(R.id.switch1)).setChecked(true);

        assertDue(alarmFor(SmartSyncProcessor_Enable.class), HOUR);
        assertTrue(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void timeDialogsShowAndStoreTheChosenDurations() {
        global().edit().putInt("SmartSyncTimer2", 4).apply();
        MainUI activity = open(SMART_SYNC);

        click(activity, R.id.button2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.seekBar);
        // The dialog's seek bar starts at the stored value.
        assertEquals(4, bar.getProgress());
        bar.setProgress(9);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(9, global().getInt("SmartSyncTimer2", 0));

        click(activity, R.id.button);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(23);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(23, global().getInt("SmartSyncTimer1", 0));
    }

    @Test
    public void cycleTogglesMasterSyncAndSetsTheNextAlarm() throws Exception {
        grantAll();
        global().edit().putBoolean("SmartSync", true).putInt("SmartSyncTimer1", 5)
                .putInt("SmartSyncTimer2", 8).apply();
        ContentResolver.setMasterSyncAutomatically(true);
        // scheduleSync turns master sync off at once and sets the SmartSyncProcessor_Disable
        // alarm.
        new SmartSyncProcessor_Disable().scheduleSync(app);
        assertFalse(ContentResolver.getMasterSyncAutomatically());

        // Each alarm flips master sync and sets the other receiver's alarm, so the two alternate.
        fire(alarmFor(SmartSyncProcessor_Disable.class));
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertDue(alarmFor(SmartSyncProcessor_Enable.class), 2 * HOUR);

        fire(alarmFor(SmartSyncProcessor_Enable.class));
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertDue(alarmFor(SmartSyncProcessor_Disable.class), 6 * HOUR);
    }

    @Test
    public void cycleEndsWhenSmartSyncIsOff() throws Exception {
        grantAll();
        global().edit().putBoolean("SmartSync", true).apply();
        ContentResolver.setMasterSyncAutomatically(true);
        new SmartSyncProcessor_Disable().scheduleSync(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(SmartSyncProcessor_Disable.class);
        // Switched off after the alarm was set: the receiver must read the flag when it fires.
        global().edit().putBoolean("SmartSync", false).apply();

        fire(alarm);
        // Sync stays off, as scheduleSync left it, and no next alarm is set.
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertNull(alarmFor(SmartSyncProcessor_Enable.class));
    }
}
