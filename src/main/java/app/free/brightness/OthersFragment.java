package app.free.brightness;

import android.app.Fragment;

/**
 * Extra Optimization, and the switch that runs the optimizer service without its notification.
 */
public class OthersFragment extends EntriesFragment {

    public OthersFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getTitle() {
        return R.string.others;
    }

    @Override
    protected int getLayout() {
        return R.layout.others;
    }

    @Override
    protected Fragment createEntry(int index) {
        // Only card 0 opens a screen; every other index gives null.
        switch (index) {
            case 0: return new ExtraOptimizationFragment();
            default: return null;
        }
    }

    @Override
    protected String getSwitchKey() {
        // The GlobalPreferences key for running the optimizer service without its notification.
        return "SilentService";
    }
}
