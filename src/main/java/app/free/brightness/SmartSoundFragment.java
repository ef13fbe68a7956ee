/*
 * Lets the user choose which sound streams, system and notification, are muted while a smart sound
 * mode is on, and applies each choice to the device through AudioManager right away. onCreateView
 * loads four flags from one preference store and sets the three switches from them. Only after
 * that does it attach listeners, so restoring saved state runs no mute logic. Each listener mutes
 * or unmutes its stream, writes its flag back through a shared editor, and keeps at least one mute
 * switch checked. When the stored auto pilot flag was set, turning any switch off first goes
 * through a confirmation dialog. The dialog either completes the change and clears auto pilot, or
 * re-checks the switch.
 */
package app.free.brightness;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Every field except autoPilotPending is filled in onCreateView. The dialog methods read the
 * switches, the audio manager and the editor, so they depend on that having run first.
 */
public class SmartSoundFragment extends Fragment {

    /**
     * Application context rather than the activity, taken in onCreateView. It is used to reach the
     * audio service and the preference store.
     */
    Context context;
    /**
     * Bound in onCreateView to layout ids switch1, switch2 and switch3. In that order they are
     * smart sound on/off, mute the system stream, and mute the notification stream.
     */
    Switch smartSoundSwitch, systemSoundSwitch, notificationSoundSwitch;
    AudioManager audioManager;
    /**
     * Snapshot of the stored flags, read once in onCreateView. After that the switches, not these
     * fields, hold the live state; no listener updates them.
     */
    boolean autoPilot, smartSound, muteSystemSound, muteNotificationSound;
    SharedPreferences preferences;
    /**
     * One editor shared by every listener and dialog. Each handler stages its puts on it and then
     * calls apply to write them.
     */
    SharedPreferences.Editor editor;
    /**
     * True only when onCreateView found AUTO_PILOT set and no dialog has since been confirmed.
     * While it is true, switching anything off shows a confirmation instead of acting. Any Yes
     * clears it, and only onCreateView can set it again.
     */
    private boolean autoPilotPending = false;

    public SmartSoundFragment() {
        // Required empty public constructor
    }

    /**
     * Confirmation shown when smart sound is switched off while auto pilot is pending. The
     * listener has already returned without touching audio or preferences, so Yes performs the
     * whole off action here. It unmutes each stream whose mute switch is checked, stores
     * SmartSound false and clears AUTO_PILOT. No re-checks the switch instead.
     */
    public void showSmartSoundOffDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        dialog.setView(dialogLayout);
        // Not cancelable, so back or an outside tap cannot dismiss it. Otherwise the switch would
        // stay shown off with no audio change and no stored flag.
        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared so that later off toggles in this fragment act directly without asking
                // again.
                autoPilotPending = false;
                // AudioManager.ADJUST_UNMUTE needs API 23 (M). Older releases use setStreamMute
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Smart sound only muted the checked streams, so only those are unmuted. A
                    // stream whose switch is unchecked keeps whatever state it has.
                    if (systemSoundSwitch.isChecked()){
                        try {
                            // Flags 0 changes the stream without showing the volume UI or playing
                            // a sound.
                            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                        }
                        catch (SecurityException e) {
                            // A SecurityException from the framework is logged and ignored. The
                            // preferences below are still written, so the stored flags follow the
                            // user's choice even if the stream did not change.
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (notificationSoundSwitch.isChecked()){
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                }
                else{
                    if (systemSoundSwitch.isChecked()){
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (notificationSoundSwitch.isChecked()){
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                }
                editor.putBoolean("SmartSound", false);
                // Storing AUTO_PILOT false means the next onCreateView leaves autoPilotPending
                // false, so the confirmation does not come back.
                editor.putBoolean("AUTO_PILOT", false);
                editor.apply();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Undoes the toggle. setChecked fires the smart sound listener with isChecked
                // true, which mutes the selected streams again and stores SmartSound true.
                // autoPilotPending stays true, so the next off toggle asks again.
                smartSoundSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirmation for turning system mute off while auto pilot is pending. Yes repeats the
     * listener's off path (keep notification mute on, then unmute the system stream) and clears
     * AUTO_PILOT. No re-checks the switch.
     */
    public void showSystemSoundOffDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        dialog.setView(dialogLayout);
        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotPending = false;
                // At least one of the two mute switches must stay checked. Turning system mute off
                // forces notification mute on, and mutes that stream while smart sound is on.
                if (!notificationSoundSwitch.isChecked()){
                    // With smart sound off, only the switch and the flag change here and the
                    // notification stream is left alone. The stream is muted later, when smart
                    // sound is turned on with this switch checked.
                    if (smartSoundSwitch.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    else if (smartSoundSwitch.isChecked()){
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    // Checking the switch also runs the notification listener's on branch. That
                    // branch mutes again when smart sound is on and puts the same flag.
                    notificationSoundSwitch.setChecked(true);
                    editor.putBoolean("MuteNotificationSound", true);
                    editor.apply();
                }
                // On this path the system stream is unmuted whether smart sound is on or off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                    }
                    catch (SecurityException e) {
                        Log.e("error", "Device not allow us to change volume settings");
                    }
                }
                else{
                    try {
                        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                    }
                    catch (SecurityException e) {
                        Log.e("error", "Device not allow us to change volume settings");
                    }
                }
                editor.putBoolean("MuteSystemSound", false);
                editor.putBoolean("AUTO_PILOT", false);
                editor.apply();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-checking runs the system listener's on branch. It re-mutes the system stream
                // if smart sound is on and stores MuteSystemSound true.
                systemSoundSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Mirror of showSystemSoundOffDialog with the two streams swapped. Yes keeps system mute on
     * while notification mute goes off, unmutes the notification stream and clears AUTO_PILOT. No
     * re-checks the notification switch.
     */
    public void showNotificationSoundOffDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.auto_pilot_notify, null);
        dialog.setView(dialogLayout);
        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPilotPending = false;
                // Keeps at least one mute switch checked. Example: smart sound is on and only
                // notification is checked. Yes mutes the system stream, checks its switch, then
                // unmutes notifications, leaving system muted and notifications audible.
                if (!systemSoundSwitch.isChecked()){
                    if (smartSoundSwitch.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    else if (smartSoundSwitch.isChecked()){
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    // This also fires the system listener's on branch, which repeats the mute when
                    // smart sound is on and puts the same flag.
                    systemSoundSwitch.setChecked(true);
                    editor.putBoolean("MuteSystemSound", true);
                    editor.apply();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                    }
                    catch (SecurityException e) {
                        Log.e("error", "Device not allow us to change volume settings");
                    }
                }
                else{
                    try {
                        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                    }
                    catch (SecurityException e) {
                        Log.e("error", "Device not allow us to change volume settings");
                    }
                }
                editor.putBoolean("MuteNotificationSound", false);
                editor.putBoolean("AUTO_PILOT", false);
                editor.apply();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-checking runs the notification listener's on branch, which restores the mute
                // when smart sound is on.
                notificationSoundSwitch.setChecked(true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the view, loads saved state and wires the listeners. Order matters here. The switches
     * are set from preferences before any listener exists, so restoring state mutes nothing and
     * shows no dialog. Attaching the listeners first would replay every saved flag as if the user
     * had toggled it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.smart_sound);
        View view = inflater.inflate(R.layout.smart_sound, container, false);

        context = getActivity().getApplicationContext();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // All keys read here live in this one store.
        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // Each missing key defaults to false. A first run therefore shows all three switches off
        // and never asks for confirmation.
        autoPilot = preferences.getBoolean("AUTO_PILOT", false);
        smartSound = preferences.getBoolean("SmartSound", false);
        muteSystemSound = preferences.getBoolean("MuteSystemSound", false);
        muteNotificationSound = preferences.getBoolean("MuteNotificationSound", false);

        smartSoundSwitch = (Switch) view.findViewById(R.id.switch1);
        systemSoundSwitch = (Switch) view.findViewById(R.id.switch2);
        notificationSoundSwitch = (Switch) view.findViewById(R.id.switch3);

        smartSoundSwitch.setChecked(smartSound);
        systemSoundSwitch.setChecked(muteSystemSound);
        notificationSoundSwitch.setChecked(muteNotificationSound);

        // Only a stored true changes the field here. The Yes buttons in the three dialogs are the
        // only places that set it back to false.
        if (autoPilot)
            autoPilotPending = true;

        // Turning smart sound on mutes the checked streams, and if none is checked it checks both.
        // Turning it off unmutes the checked streams, unless auto pilot is pending, in which case
        // the dialog takes over.
        smartSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling smart sound mutes whichever streams are selected.
                if (isChecked){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Smart sound needs at least one target stream. With neither mute switch
                        // checked, both are checked and stored. Those setChecked calls also run
                        // the mute listeners, which see smart sound already checked and mute their
                        // streams too.
                        if (!systemSoundSwitch.isChecked() && !notificationSoundSwitch.isChecked()){
                            systemSoundSwitch.setChecked(true);
                            notificationSoundSwitch.setChecked(true);
                            editor.putBoolean("MuteSystemSound", true);
                            editor.putBoolean("MuteNotificationSound", true);
                            editor.apply();
                            try {
                                // Both mutes share one try, so if the system mute throws, the
                                // notification mute is skipped here. The unchained notification
                                // check below still attempts it.
                                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        else if (systemSoundSwitch.isChecked()){
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (notificationSoundSwitch.isChecked()){
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                    else{
                        // Same three cases as above, using setStreamMute on releases before M.
                        if (!systemSoundSwitch.isChecked() && !notificationSoundSwitch.isChecked()){
                            systemSoundSwitch.setChecked(true);
                            notificationSoundSwitch.setChecked(true);
                            editor.putBoolean("MuteSystemSound", true);
                            editor.putBoolean("MuteNotificationSound", true);
                            editor.apply();
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        else if (systemSoundSwitch.isChecked()){
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (notificationSoundSwitch.isChecked()){
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                    // Staged here and written by the apply after the if/else.
                    editor.putBoolean("SmartSound", true);
                }
                else{
                    // The switch already shows off, but nothing is unmuted or stored until the
                    // dialog is answered. Returning here also skips the apply below.
                    if (autoPilotPending){
                        showSmartSoundOffDialog();
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Unmuting follows the mute switches, so a stream whose switch is off is
                        // left as it is.
                        if (systemSoundSwitch.isChecked()){
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (notificationSoundSwitch.isChecked()){
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                    else{
                        if (systemSoundSwitch.isChecked()){
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (notificationSoundSwitch.isChecked()){
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                    editor.putBoolean("SmartSound", false);
                }
                // One apply writes the SmartSound put from either branch.
                editor.apply();
            }
        });
        // Turning system mute on mutes the system stream only while smart sound is on; otherwise
        // it just records the choice. Turning it off keeps at least one mute switch checked, then
        // unmutes the system stream.
        systemSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // With smart sound off, the flag is still stored so that turning smart sound
                    // on later mutes this stream.
                    if (smartSoundSwitch.isChecked()){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        else{
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                    editor.putBoolean("MuteSystemSound", true);
                }
                else{
                    // Defers the whole off action to the dialog. The switch shows off until Yes or
                    // No is pressed.
                    if (autoPilotPending){
                        showSystemSoundOffDialog();
                        return;
                    }
                    // Example: smart sound is on, system is checked and notification is unchecked.
                    // Turning system off mutes notifications and checks that switch, whose
                    // listener stores MuteNotificationSound true. It then unmutes system, so
                    // exactly one stream stays muted.
                    if (!notificationSoundSwitch.isChecked()){
                        if (smartSoundSwitch.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        else if (smartSoundSwitch.isChecked()){
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        notificationSoundSwitch.setChecked(true);
                        editor.putBoolean("MuteNotificationSound", true);
                        editor.apply();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    else{
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    // Staged here and written by the apply at the end of the listener, together
                    // with nothing else from this branch.
                    editor.putBoolean("MuteSystemSound", false);
                }
                editor.apply();
            }
        });
        // Same rules as the system listener with the streams swapped. Notification mute on mutes
        // only while smart sound is on. Off forces system mute on if needed, then unmutes
        // notifications.
        notificationSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // With smart sound off, only the flag is stored and the notification stream is
                    // not touched.
                    if (smartSoundSwitch.isChecked()){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        else{
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                    editor.putBoolean("MuteNotificationSound", true);
                }
                else{
                    // Hands the off action to the confirmation dialog and skips the apply below.
                    if (autoPilotPending){
                        showNotificationSoundOffDialog();
                        return;
                    }
                    // If system mute is also off, it is turned on so that one stream stays
                    // selected. With smart sound on, the system stream is muted before its switch
                    // is checked.
                    if (!systemSoundSwitch.isChecked()){
                        if (smartSoundSwitch.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        else if (smartSoundSwitch.isChecked()){
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                            }
                            catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        systemSoundSwitch.setChecked(true);
                        editor.putBoolean("MuteSystemSound", true);
                        editor.apply();
                    }
                    // Runs whether smart sound is on or off, so this path always asks to unmute
                    // the notification stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    else{
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                        }
                        catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    editor.putBoolean("MuteNotificationSound", false);
                }
                // Writes the MuteNotificationSound put from whichever branch ran.
                editor.apply();
            }
        });
        return view;
    }

}
