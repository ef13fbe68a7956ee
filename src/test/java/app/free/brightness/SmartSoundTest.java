package app.free.brightness;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Switch;

import org.junit.Test;

import exa.free.AppTest;

public class SmartSoundTest extends AppTest {

    /**
     * Click path to the Smart Sound screen: cardView4, then cardView2.
     */
    private static final int[] SMART_SOUND = {R.id.cardView4, R.id.cardView2};

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void turningSmartSoundOnMutesEachSelectedStream() {
        // Both streams selected before Smart Sound turns on; each must be muted.
        global().edit().putBoolean("MuteSystemSound", true).putBoolean("MuteNotificationSound", true).apply();
        ((Switch) open(SMART_SOUND).findViewById(R.id.switch1)).setChecked(true);

        assertTrue(audio().isStreamMute(AudioManager.STREAM_SYSTEM));
        assertTrue(audio().isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertTrue(global().getBoolean("SmartSound", false));
    }

    @Test
    public void withNoStreamSelectedBothAreSelectedAndMuted() {
        ((Switch) open(SMART_SOUND).findViewById(R.id.switch1)).setChecked(true);

        assertTrue(audio().isStreamMute(AudioManager.STREAM_SYSTEM));
        assertTrue(audio().isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertTrue(global().getBoolean("MuteSystemSound", false));
        assertTrue(global().getBoolean("MuteNotificationSound", false));
    }

    @Test
    public void whileSmartSoundIsOffUnselectingTheLastStreamMutesNothing() {
        // Only the system stream selected, Smart Sound off: unselecting it selects notification
        // instead, so one stream always stays selected, but nothing is muted.
        global().edit().putBoolean("MuteSystemSound", true).apply();
        MainUI activity = open(SMART_SOUND);

        ((Switch) activity.findViewById(R.id.switch2)).setChecked(false);
        assertTrue(((Switch) activity.findViewById(R.id.switch3)).isChecked());
        assertTrue(global().getBoolean("MuteNotificationSound", false));
        assertFalse(audio().isStreamMute(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void unselectingTheLastStreamSelectsTheOtherAndTurningOffUnmutes() {
        // Smart Sound on with only the system stream selected: moving the selection to
        // notification mutes notification and unmutes system.
        global().edit().putBoolean("SmartSound", true).putBoolean("MuteSystemSound", true).apply();
        MainUI activity = open(SMART_SOUND);

        ((Switch) activity.findViewById(R.id.switch2)).setChecked(false);
        assertTrue(((Switch) activity.findViewById(R.id.switch3)).isChecked());
        assertTrue(audio().isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertFalse(audio().isStreamMute(AudioManager.STREAM_SYSTEM));

        ((Switch) activity.findViewById(R.id.switch1)).setChecked(false);
        assertFalse(audio().isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertFalse(global().getBoolean("SmartSound", true));
    }
}
