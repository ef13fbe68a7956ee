package app.free.brightness;

import android.app.Fragment;

import exa.free.hibernator.SmartCellularFragment;
import exa.free.hibernator.SmartGpsFragment;

/**
 * Smart Sync, Smart Sound, Smart GPS and Smart Cellular.
 */
public class SmartSettingsFragment extends EntriesFragment {

    public SmartSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getTitle() {
        return R.string.smart_settings;
    }

    @Override
    protected int getLayout() {
        return R.layout.smart_settings;
    }

    @Override
    protected Fragment createEntry(int index) {
        // The indices map to cardView1 through cardView4, which uses every id in
        // EntriesFragment.CARDS. A fifth entry needs a new id there.
        switch (index) {
            case 0: return new SmartSyncFragment();
            case 1: return new SmartSoundFragment();
            case 2: return new SmartGpsFragment();
            case 3: return new SmartCellularFragment();
            default: return null;
        }
    }
}
