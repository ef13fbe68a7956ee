package exa.free.hibernator;

import android.app.Fragment;

import app.free.brightness.EntriesFragment;
import app.free.brightness.R;

/**
 * Core Tuning, the Application Hibernator and the Service Stopper, and the switch for ROM
 * Optimize at boot.
 */
public class DeviceTuningFragment extends EntriesFragment {

    public DeviceTuningFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getTitle() {
        return R.string.device_tuning;
    }

    @Override
    protected int getLayout() {
        return R.layout.device_tuning;
    }

    @Override
    protected Fragment createEntry(int index) {
        // The order must match the cards: cardView1, cardView2 and cardView3 open these three
        // screens in turn.
        switch (index) {
            case 0: return new CoreTuningFragment();
            case 1: return new HibernatorFragment();
            case 2: return new SmartEntryFragment();
            default: return null;
        }
    }

    @Override
    protected String getSwitchKey() {
        // switch1 on this screen stores this key in GlobalPreferences.
        return "ROMOptimize";
    }
}
