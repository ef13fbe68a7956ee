/*
 * Runs a settings screen for a timed cycle of the device-wide automatic sync setting, with its
 * state and two duration indices kept in the GlobalPreferences file. Turning the switch on checks
 * whether automatic sync is on now: if so, a one-shot broadcast to the Disable receiver is
 * scheduled after the close duration and sync is switched off at once; if not, a broadcast to the
 * Enable receiver is scheduled after the open duration and sync is switched on at once. Turning
 * the switch off cancels both pending broadcasts, unless the auto-pilot flag is set, in which case
 * a yes/no dialog settles the outcome. onCreateView must run first, because it sets the context,
 * preferences and shared editor that every other method reads. The duration buttons are disabled
 * whenever the switch is turned on, so indices saved from the setter dialogs take effect the next
 * time the switch goes on.
 */
package app.free.brightness;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import exa.free.processor.SmartSyncProcessor_Disable;
import exa.free.processor.SmartSyncProcessor_Enable;

/**
 * Keeps views and preference handles in fields so that listeners created in separate methods can
 * reach them. onCreateView fills most of them, and each setter dialog reassigns its own seek bar
 * and label.
 */
public class SmartSyncFragment extends Fragment {

    /**
     * One editor, created in onCreateView and shared by every listener and dialog; each apply call
     * saves whatever was put through it since the previous apply.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    /**
     * Application context, not the activity, so the alarms and pending intents built from it are
     * not tied to the activity's lifetime.
     */
    Context context;

    /**
     * Both buttons are disabled while smart sync is on and enabled again when it is turned off, so
     * the durations can only be edited while no cycle is running.
     */
    Button openTimeButton;
    Button closeTimeButton;

    /**
     * Reassigned each time a setter dialog is built; the Apply handlers read these fields, so they
     * take the position from the most recent dialog.
     */
    SeekBar openTimeBar;
    SeekBar closeTimeBar;

    /**
     * Its change listener, attached in onCreateView, does all the scheduling and cancelling;
     * calling setChecked elsewhere in the class fires that listener whenever the state actually
     * changes.
     */
    Switch smartSyncSwitch;

    /**
     * Labels of the setter dialogs, reassigned with each dialog so the seek bar listeners update
     * the label that is on screen.
     */
    TextView openTimeText;
    TextView closeTimeText;

    /**
     * Read from preferences in onCreateView and kept in step with the switch. Both scheduling
     * methods return early when it is false.
     */
    boolean smartSyncEnabled;
    /**
     * Copy of the AUTO_PILOT preference taken when the view is created; it is used only to seed
     * autoPilotActive.
     */
    boolean autoPilot;
    /**
     * When true, turning the switch off or pressing a duration button first shows a confirmation
     * dialog. It starts false for each new fragment instance and is cleared only in memory by the
     * two setter confirmations.
     */
    private boolean autoPilotActive = false;

    /**
     * Shows a modal dialog whose seek bar selects the close duration index, stored under
     * SmartSyncTimer1. Index n shows string sync_close_duration_(n+1) and is turned into a delay
     * of (n + 1) hours by scheduleDisableAlarm, so for example index 2 means a three-hour delay.
     */
    @SuppressLint("InflateParams")
    private void showCloseTimeDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // A null root is passed because the inflated view goes to the dialog through setView
        // rather than into a parent here.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.sync_close_time_setter, null);

        // Assigned to the field, not a local, because the anonymous seek bar listener below writes
        // to closeTimeText.
        closeTimeText = (TextView) view.findViewById(R.id.textView);

        closeTimeBar = (SeekBar) view.findViewById(R.id.seekBar);

        // Defaults to 0, the first entry, when nothing has been saved yet.
        int first_option = prefs.getInt("SmartSyncTimer1", 0);

        closeTimeBar.setProgress(first_option);

        // The label must be set by hand here because the change listener is attached only further
        // down, so the setProgress call above does not reach it. A stored value outside 0 to 23
        // matches no branch and leaves the label as the layout defines it.
        if (first_option == 0)
            closeTimeText.setText(R.string.sync_close_duration_1);
        if (first_option == 1)
            closeTimeText.setText(R.string.sync_close_duration_2);
        if (first_option == 2)
            closeTimeText.setText(R.string.sync_close_duration_3);
        if (first_option == 3)
            closeTimeText.setText(R.string.sync_close_duration_4);
        if (first_option == 4)
            closeTimeText.setText(R.string.sync_close_duration_5);
        if (first_option == 5)
            closeTimeText.setText(R.string.sync_close_duration_6);
        if (first_option == 6)
            closeTimeText.setText(R.string.sync_close_duration_7);
        if (first_option == 7)
            closeTimeText.setText(R.string.sync_close_duration_8);
        if (first_option == 8)
            closeTimeText.setText(R.string.sync_close_duration_9);
        if (first_option == 9)
            closeTimeText.setText(R.string.sync_close_duration_10);
        if (first_option == 10)
            closeTimeText.setText(R.string.sync_close_duration_11);
        if (first_option == 11)
            closeTimeText.setText(R.string.sync_close_duration_12);
        if (first_option == 12)
            closeTimeText.setText(R.string.sync_close_duration_13);
        if (first_option == 13)
            closeTimeText.setText(R.string.sync_close_duration_14);
        if (first_option == 14)
            closeTimeText.setText(R.string.sync_close_duration_15);
        if (first_option == 15)
            closeTimeText.setText(R.string.sync_close_duration_16);
        if (first_option == 16)
            closeTimeText.setText(R.string.sync_close_duration_17);
        if (first_option == 17)
            closeTimeText.setText(R.string.sync_close_duration_18);
        if (first_option == 18)
            closeTimeText.setText(R.string.sync_close_duration_19);
        if (first_option == 19)
            closeTimeText.setText(R.string.sync_close_duration_20);
        if (first_option == 20)
            closeTimeText.setText(R.string.sync_close_duration_21);
        if (first_option == 21)
            closeTimeText.setText(R.string.sync_close_duration_22);
        if (first_option == 22)
            closeTimeText.setText(R.string.sync_close_duration_23);
        if (first_option == 23)
            closeTimeText.setText(R.string.sync_close_duration_24);

        // Not cancelable, so the back key or a touch outside does not close it; the user has to
        // press Apply or Cancel.
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        // Apply only stores the index; nothing is rescheduled, and the new value is read the next
        // time scheduleDisableAlarm runs.
        dialogBuilder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Reads the bar as it stands when Apply is pressed, which is the position the
                // label was last showing.
                int progressChanged = closeTimeBar.getProgress();
                // SharedPreferences.apply updates the in-memory values at once and writes to disk
                // in the background, so a later prefs.getInt already sees the new index.
                prefsEditor.putInt("SmartSyncTimer1", progressChanged);
                prefsEditor.apply();
            }
        });

        // Cancel writes nothing, so the stored index and any scheduled alarm stay as they were.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Fires for user drags and for programmatic changes alike, so the label follows every
        // position the bar takes after this point. The mapping must stay in step with the one used
        // for the initial label above.
        closeTimeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (progress == 0)
                    closeTimeText.setText(R.string.sync_close_duration_1);
                if (progress == 1)
                    closeTimeText.setText(R.string.sync_close_duration_2);
                if (progress == 2)
                    closeTimeText.setText(R.string.sync_close_duration_3);
                if (progress == 3)
                    closeTimeText.setText(R.string.sync_close_duration_4);
                if (progress == 4)
                    closeTimeText.setText(R.string.sync_close_duration_5);
                if (progress == 5)
                    closeTimeText.setText(R.string.sync_close_duration_6);
                if (progress == 6)
                    closeTimeText.setText(R.string.sync_close_duration_7);
                if (progress == 7)
                    closeTimeText.setText(R.string.sync_close_duration_8);
                if (progress == 8)
                    closeTimeText.setText(R.string.sync_close_duration_9);
                if (progress == 9)
                    closeTimeText.setText(R.string.sync_close_duration_10);
                if (progress == 10)
                    closeTimeText.setText(R.string.sync_close_duration_11);
                if (progress == 11)
                    closeTimeText.setText(R.string.sync_close_duration_12);
                if (progress == 12)
                    closeTimeText.setText(R.string.sync_close_duration_13);
                if (progress == 13)
                    closeTimeText.setText(R.string.sync_close_duration_14);
                if (progress == 14)
                    closeTimeText.setText(R.string.sync_close_duration_15);
                if (progress == 15)
                    closeTimeText.setText(R.string.sync_close_duration_16);
                if (progress == 16)
                    closeTimeText.setText(R.string.sync_close_duration_17);
                if (progress == 17)
                    closeTimeText.setText(R.string.sync_close_duration_18);
                if (progress == 18)
                    closeTimeText.setText(R.string.sync_close_duration_19);
                if (progress == 19)
                    closeTimeText.setText(R.string.sync_close_duration_20);
                if (progress == 20)
                    closeTimeText.setText(R.string.sync_close_duration_21);
                if (progress == 21)
                    closeTimeText.setText(R.string.sync_close_duration_22);
                if (progress == 22)
                    closeTimeText.setText(R.string.sync_close_duration_23);
                if (progress == 23)
                    closeTimeText.setText(R.string.sync_close_duration_24);
            }

            // Touch start and stop need no handling; the label is already updated on every change.
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Returns straight away; the result arrives later through the Apply and Cancel callbacks.
        dialogBuilder.show();
    }

    /**
     * Shows a modal dialog whose seek bar selects the open duration index, stored under
     * SmartSyncTimer2. Index n shows sync_open_duration_(n+1); scheduleEnableAlarm turns it into
     * the matching delay, for example index 6 into 45 minutes.
     */
    @SuppressLint("InflateParams")
    private void showOpenTimeDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.sync_open_time_setter, null);

        // Opens the same GlobalPreferences file again through the stored context; writes still go
        // through the editor created in onCreateView.
        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);

        openTimeText = (TextView) view.findViewById(R.id.textView);

        openTimeBar = (SeekBar) view.findViewById(R.id.seekBar);

        // Defaults to 0, which scheduleEnableAlarm turns into a five-minute delay.
        int second_option = prefs.getInt("SmartSyncTimer2", 0);

        openTimeBar.setProgress(second_option);

        // Set by hand for the same reason as in the close dialog: the listener is attached below,
        // after setProgress. A stored value outside 0 to 12 leaves the layout's label text.
        if (second_option == 0)
            openTimeText.setText(R.string.sync_open_duration_1);
        if (second_option == 1)
            openTimeText.setText(R.string.sync_open_duration_2);
        if (second_option == 2)
            openTimeText.setText(R.string.sync_open_duration_3);
        if (second_option == 3)
            openTimeText.setText(R.string.sync_open_duration_4);
        if (second_option == 4)
            openTimeText.setText(R.string.sync_open_duration_5);
        if (second_option == 5)
            openTimeText.setText(R.string.sync_open_duration_6);
        if (second_option == 6)
            openTimeText.setText(R.string.sync_open_duration_7);
        if (second_option == 7)
            openTimeText.setText(R.string.sync_open_duration_8);
        if (second_option == 8)
            openTimeText.setText(R.string.sync_open_duration_9);
        if (second_option == 9)
            openTimeText.setText(R.string.sync_open_duration_10);
        if (second_option == 10)
            openTimeText.setText(R.string.sync_open_duration_11);
        if (second_option == 11)
            openTimeText.setText(R.string.sync_open_duration_12);
        if (second_option == 12)
            openTimeText.setText(R.string.sync_open_duration_13);

        // Not cancelable, so the dialog closes only through Apply or Cancel.
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        // Stores the chosen index only; no alarm is touched here.
        dialogBuilder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                int progressChanged = openTimeBar.getProgress();
                // Written under SmartSyncTimer2, the key scheduleEnableAlarm reads.
                prefsEditor.putInt("SmartSyncTimer2", progressChanged);
                prefsEditor.apply();
            }
        });

        // Cancel keeps the stored open index unchanged.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Keeps the label in step with the bar while it moves, using the same mapping as the
        // initial label above.
        openTimeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (progress == 0)
                    openTimeText.setText(R.string.sync_open_duration_1);
                if (progress == 1)
                    openTimeText.setText(R.string.sync_open_duration_2);
                if (progress == 2)
                    openTimeText.setText(R.string.sync_open_duration_3);
                if (progress == 3)
                    openTimeText.setText(R.string.sync_open_duration_4);
                if (progress == 4)
                    openTimeText.setText(R.string.sync_open_duration_5);
                if (progress == 5)
                    openTimeText.setText(R.string.sync_open_duration_6);
                if (progress == 6)
                    openTimeText.setText(R.string.sync_open_duration_7);
                if (progress == 7)
                    openTimeText.setText(R.string.sync_open_duration_8);
                if (progress == 8)
                    openTimeText.setText(R.string.sync_open_duration_9);
                if (progress == 9)
                    openTimeText.setText(R.string.sync_open_duration_10);
                if (progress == 10)
                    openTimeText.setText(R.string.sync_open_duration_11);
                if (progress == 11)
                    openTimeText.setText(R.string.sync_open_duration_12);
                if (progress == 12)
                    openTimeText.setText(R.string.sync_open_duration_13);
            }

            // No action is needed when a drag starts or stops.
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The dialog is shown and the method returns; the saved value comes from the Apply
        // callback.
        dialogBuilder.show();
    }

    /**
     * Called by the switch listener when the switch is turned off while autoPilotActive is true.
     * By then the switch already shows off, smartSyncEnabled is false and nothing has been
     * cancelled or saved; this dialog decides whether to complete the off state or restore the on
     * state.
     */
    public void confirmDisableSmartSync() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);

        dialogBuilder.setView(view);
        // Not cancelable, so the switch cannot be left showing off while the alarms are still
        // pending and SmartSync is still stored as true.
        dialogBuilder.setCancelable(false);

        // Yes finishes turning smart sync off and also drops auto-pilot, both for this screen and
        // in the stored preferences.
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Cleared first, so later toggles and button presses on this screen go straight
                // through without a prompt.
                autoPilotActive = false;
                // Both alarms are cancelled, because the switch listener may have scheduled either
                // one depending on the sync state at the time.
                cancelEnableAlarm(context);
                cancelDisableAlarm(context);
                closeTimeButton.setEnabled(true);
                openTimeButton.setEnabled(true);
                prefsEditor.putBoolean("SmartSync", false);
                // Storing AUTO_PILOT as false keeps the prompt from coming back when the view is
                // next created, since onCreateView seeds autoPilotActive from this key.
                prefsEditor.putBoolean("AUTO_PILOT", false);
                prefsEditor.apply();

                dialog.dismiss();
            }
        });

        // No puts the switch back on and leaves the stored preferences as the listener wrote them.
        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // The switch moves from off to on, so its listener fires. It sets
                // smartSyncEnabled, schedules a new alarm based on the current sync state and
                // saves SmartSync as true; the two setEnabled calls below repeat what the listener
                // already did.
                smartSyncSwitch.setChecked(true);
                closeTimeButton.setEnabled(false);
                openTimeButton.setEnabled(false);

                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Rebuilds a PendingIntent equal to the one scheduleEnableAlarm registers (same Enable
     * receiver, same request code 1110999), so getBroadcast hands back the pending one if it
     * exists and cancel stops it from being sent. If none exists, a new one is created and
     * cancelled at once, with no other effect.
     */
    public void cancelEnableAlarm(Context context) {

        Intent intent = new Intent(context, SmartSyncProcessor_Enable.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 1110999, intent, PendingIntent.FLAG_ONE_SHOT);
        sender.cancel();
    }

    /**
     * Shown by the close duration button while autoPilotActive is true. Yes clears the flag for
     * this screen only, leaving the stored AUTO_PILOT value as it is, and opens the close duration
     * dialog.
     */
    public void confirmCloseTimeSetter() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);

        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Cleared before the setter opens, so later presses of either duration button skip
                // this prompt until the view is created again.
                autoPilotActive = false;
                showCloseTimeDialog();

                dialog.dismiss();
            }
        });

        // The buttons are disabled whenever the switch turns on, so the switch is off when this
        // dialog can appear; setChecked(true) then fires the switch listener, which schedules an
        // alarm and saves SmartSync as true.
        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                smartSyncSwitch.setChecked(true);

                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Same matching as cancelEnableAlarm, but for the Disable receiver. Both pending intents share
     * request code 1110999; they remain distinct because Intent equality compares the target
     * component.
     */
    public void cancelDisableAlarm(Context context) {

        Intent intent = new Intent(context, SmartSyncProcessor_Disable.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 1110999, intent, PendingIntent.FLAG_ONE_SHOT);
        sender.cancel();
    }

    /**
     * Counterpart of confirmCloseTimeSetter for the open duration button: Yes clears
     * autoPilotActive in memory and opens the open duration dialog, No turns the switch on through
     * its listener.
     */
    public void confirmOpenTimeSetter() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.auto_pilot_notify, null);

        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                autoPilotActive = false;
                showOpenTimeDialog();

                dialog.dismiss();
            }
        });

        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // As in the close confirmation, this turns smart sync on through the switch
                // listener, scheduling an alarm.
                smartSyncSwitch.setChecked(true);
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Schedules a one-shot broadcast to the Enable receiver after the open delay, then turns
     * automatic sync on now if it is off. The switch listener calls it only when automatic sync is
     * off at that moment. Index n gives (n + 1) * 5 minutes for n from 0 to 5, 45 minutes for n =
     * 6 and (n - 6) hours for n from 7 to 12; an index outside 0 to 12 sets no alarm, but sync is
     * still turned on.
     */
    public void scheduleEnableAlarm() {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SmartSyncProcessor_Enable.class);
        // Must stay equal to the intent built in cancelEnableAlarm (same component and request
        // code 1110999), otherwise the cancel would not find this alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 1110999, intent, PendingIntent.FLAG_ONE_SHOT);

        // Read at the moment of scheduling, so a value saved later does not change an alarm that
        // is already set.
        int second_option = prefs.getInt("SmartSyncTimer2", 0);

        // Nothing is scheduled while smart sync is off. The master sync toggle at the end is
        // skipped as well.
        if (!smartSyncEnabled || sender == null) return;

        // API 23 and above use setExactAndAllowWhileIdle so the alarm still fires on time in Doze
        // idle. API 19 to 22 use setExact, because set may be deferred there. Older releases use
        // set, which is exact on them. All three branches use the same table of delays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // 300000  = 5 * 60 * 1000
            // 3600000 = 60 * 60 * 1000

            if (second_option == 0)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, sender);
            // Worked example: index 3 is 300000 * 4 = 1200000 ms, which is 20 minutes; index 9 is
            // 3600000 * 3 = 10800000 ms, which is 3 hours. The largest product, 21600000, fits
            // easily in an int before it is added to the long time.
            if (second_option == 1)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 2, sender);
            if (second_option == 2)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 3, sender);
            if (second_option == 3)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 4, sender);
            if (second_option == 4)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 5, sender);
            if (second_option == 5)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 6, sender);
            if (second_option == 6)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 9, sender);
            if (second_option == 7)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, sender);
            if (second_option == 8)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 2, sender);
            if (second_option == 9)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 3, sender);
            if (second_option == 10)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 4, sender);
            if (second_option == 11)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 5, sender);
            if (second_option == 12)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 6, sender);
        }
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)) {

            // 300000  = 5 * 60 * 1000
            // 3600000 = 60 * 60 * 1000

            if (second_option == 0)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, sender);
            if (second_option == 1)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 2, sender);
            if (second_option == 2)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 3, sender);
            if (second_option == 3)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 4, sender);
            if (second_option == 4)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 5, sender);
            if (second_option == 5)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 6, sender);
            if (second_option == 6)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 9, sender);
            if (second_option == 7)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, sender);
            if (second_option == 8)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 2, sender);
            if (second_option == 9)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 3, sender);
            if (second_option == 10)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 4, sender);
            if (second_option == 11)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 5, sender);
            if (second_option == 12)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 6, sender);
        }
        else {

            // 300000  = 5 * 60 * 1000
            // 3600000 = 60 * 60 * 1000

            if (second_option == 0)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, sender);
            if (second_option == 1)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 2, sender);
            if (second_option == 2)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 3, sender);
            if (second_option == 3)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 4, sender);
            if (second_option == 4)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 5, sender);
            if (second_option == 5)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 6, sender);
            if (second_option == 6)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000 * 9, sender);
            if (second_option == 7)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, sender);
            if (second_option == 8)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 2, sender);
            if (second_option == 9)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 3, sender);
            if (second_option == 10)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 4, sender);
            if (second_option == 11)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 5, sender);
            if (second_option == 12)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 6, sender);
        }

        // Only reached after the guard above, so it does not run while smart sync is off; it does
        // run when the index matched no branch.
        if (!ContentResolver.getMasterSyncAutomatically()) ContentResolver.setMasterSyncAutomatically(true);
    }

    /**
     * Schedules a one-shot broadcast to the Disable receiver after the chosen close duration, then
     * turns automatic sync off now. For index n from 0 to 23 the delay is (n + 1) hours in every
     * branch. For example, index 5 is 3600000 * 6 = 21600000 ms, which is 6 hours.
     */
    public void scheduleDisableAlarm() {

        Intent intent = new Intent(context, SmartSyncProcessor_Disable.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 1110999, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Defaults to 0, which gives the shortest delay, one hour.
        int first_option = prefs.getInt("SmartSyncTimer1", 0);

        // Nothing is scheduled and sync is left unchanged while smart sync is off.
        if (!smartSyncEnabled || sender == null) return;

        // Same three-way API split as in scheduleEnableAlarm: exact and allowed while idle from
        // API 23, exact from API 19 to 22, plain set before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // 3600000 = 60 * 60 * 1000

            if (first_option == 0)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, sender);
            // The largest product, 3600000 * 24 = 86400000 ms, stays far below the int limit, so
            // the int arithmetic cannot overflow before the value is widened to long.
            if (first_option == 1)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 2, sender);
            if (first_option == 2)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 3, sender);
            if (first_option == 3)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 4, sender);
            if (first_option == 4)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 5, sender);
            if (first_option == 5)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 6, sender);
            if (first_option == 6)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 7, sender);
            if (first_option == 7)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 8, sender);
            if (first_option == 8)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 9, sender);
            if (first_option == 9)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 10, sender);
            if (first_option == 10)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 11, sender);
            if (first_option == 11)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 12, sender);
            if (first_option == 12)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 13, sender);
            if (first_option == 13)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 14, sender);
            if (first_option == 14)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 15, sender);
            if (first_option == 15)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 16, sender);
            if (first_option == 16)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 17, sender);
            if (first_option == 17)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 18, sender);
            if (first_option == 18)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 19, sender);
            if (first_option == 19)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 20, sender);
            if (first_option == 20)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 21, sender);
            if (first_option == 21)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 22, sender);
            if (first_option == 22)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 23, sender);
            if (first_option == 23)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 24, sender);
        }
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)) {

            // 3600000 = 60 * 60 * 1000

            if (first_option == 0)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, sender);
            if (first_option == 1)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 2, sender);
            if (first_option == 2)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 3, sender);
            if (first_option == 3)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 4, sender);
            if (first_option == 4)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 5, sender);
            if (first_option == 5)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 6, sender);
            if (first_option == 6)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 7, sender);
            if (first_option == 7)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 8, sender);
            if (first_option == 8)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 9, sender);
            if (first_option == 9)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 10, sender);
            if (first_option == 10)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 11, sender);
            if (first_option == 11)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 12, sender);
            if (first_option == 12)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 13, sender);
            if (first_option == 13)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 14, sender);
            if (first_option == 14)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 15, sender);
            if (first_option == 15)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 16, sender);
            if (first_option == 16)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 17, sender);
            if (first_option == 17)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 18, sender);
            if (first_option == 18)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 19, sender);
            if (first_option == 19)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 20, sender);
            if (first_option == 20)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 21, sender);
            if (first_option == 21)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 22, sender);
            if (first_option == 22)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 23, sender);
            if (first_option == 23)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 24, sender);
        }
        else {

            // 3600000 = 60 * 60 * 1000

            if (first_option == 0)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, sender);
            if (first_option == 1)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 2, sender);
            if (first_option == 2)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 3, sender);
            if (first_option == 3)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 4, sender);
            if (first_option == 4)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 5, sender);
            if (first_option == 5)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 6, sender);
            if (first_option == 6)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 7, sender);
            if (first_option == 7)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 8, sender);
            if (first_option == 8)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 9, sender);
            if (first_option == 9)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 10, sender);
            if (first_option == 10)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 11, sender);
            if (first_option == 11)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 12, sender);
            if (first_option == 12)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 13, sender);
            if (first_option == 13)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 14, sender);
            if (first_option == 14)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 15, sender);
            if (first_option == 15)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 16, sender);
            if (first_option == 16)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 17, sender);
            if (first_option == 17)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 18, sender);
            if (first_option == 18)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 19, sender);
            if (first_option == 19)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 20, sender);
            if (first_option == 20)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 21, sender);
            if (first_option == 21)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 22, sender);
            if (first_option == 22)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 23, sender);
            if (first_option == 23)
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000 * 24, sender);
        }

        // Runs after the alarm has been set, and also when the index matched no branch; the switch
        // listener calls this method only while automatic sync is on, so this switches it off.
        if (ContentResolver.getMasterSyncAutomatically()) ContentResolver.setMasterSyncAutomatically(false);
    }

    /**
     * Reads the stored state into the fields and switch, then attaches the listeners. The order
     * matters, since setChecked here runs before the switch listener exists and so restores the
     * state without scheduling or cancelling anything.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        getActivity().setTitle(R.string.smart_sync);
        View view = inflater.inflate(R.layout.smart_sync, container, false);
        context = getActivity().getApplicationContext();

        prefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        // Created once here; every dialog and listener in the class writes through this editor, so
        // they all depend on this method having run.
        prefsEditor = prefs.edit();

        smartSyncSwitch = (Switch) view.findViewById(R.id.switch1);

        closeTimeButton = (Button) view.findViewById(R.id.button);
        openTimeButton  = (Button) view.findViewById(R.id.button2);

        // Both flags default to false when the keys have never been written.
        autoPilot = prefs.getBoolean("AUTO_PILOT", false);

        smartSyncEnabled = prefs.getBoolean("SmartSync", false);
        // Restored before the listener is attached, so this call does not trigger any scheduling.
        smartSyncSwitch.setChecked(smartSyncEnabled);
        // While a cycle is stored as running, the duration buttons start disabled, which keeps the
        // stored indices unchanged until the switch is turned off.
        if (smartSyncEnabled) {
            closeTimeButton.setEnabled(false);
            openTimeButton.setEnabled(false);
        }

        // Only ever sets the flag to true; it stays false for a fresh fragment when AUTO_PILOT is
        // false.
        if (autoPilot) autoPilotActive = true;

        smartSyncSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Set before the scheduling calls, because both return early when smartSyncEnabled
                // is false; on the way off it also makes any later scheduling call do nothing.
                smartSyncEnabled = isChecked;
                if (isChecked) {

                    // The current sync state picks the half of the cycle: with sync on, the
                    // Disable alarm is set after SmartSyncTimer1 hours and sync goes off now; with
                    // sync off, the Enable alarm is set after the open delay and sync goes on now.
                    if (ContentResolver.getMasterSyncAutomatically())
                        scheduleDisableAlarm();
                    else
                        scheduleEnableAlarm();

                    closeTimeButton.setEnabled(false);
                    openTimeButton.setEnabled(false);
                    // Saved by the shared apply after the if/else.
                    prefsEditor.putBoolean("SmartSync", true);
                }
                else {

                    // Ask for confirmation when Auto Pilot is active
                    if (autoPilotActive) {
                        // Returns before apply, so nothing is saved and no alarm is cancelled yet;
                        // the confirmation dialog does both, or turns the switch back on.
                        confirmDisableSmartSync();
                        return;
                    }

                    // Both alarms are cancelled, since either one may be pending depending on
                    // which half of the cycle was last scheduled.
                    cancelEnableAlarm(context);
                    cancelDisableAlarm(context);
                    closeTimeButton.setEnabled(true);
                    openTimeButton.setEnabled(true);
                    prefsEditor.putBoolean("SmartSync", false);
                }

                // Runs for both the on path and the plain off path; the auto-pilot path above has
                // already returned.
                prefsEditor.apply();
            }
        });

        closeTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With auto-pilot active, a confirmation comes first and the setter dialog opens
                // only after Yes.
                if (autoPilotActive)
                    confirmCloseTimeSetter();
                else
                    showCloseTimeDialog();
            }
        });

        openTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same gating as the close button, for the open duration dialog.
                if (autoPilotActive)
                    confirmOpenTimeSetter();
                else
                    showOpenTimeDialog();
            }
        });

        // The fields filled above stay referenced by the listeners for as long as this view
        // exists.
        return view;
    }
}
