package app.free.brightness;

import android.app.Fragment;

/**
 * Power Charging, and the switch for Lightning Charge, which the power receivers act on.
 */
public class ChargingOptimizeFragment extends EntriesFragment {

    public ChargingOptimizeFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getTitle() {
        return R.string.charging_optimize;
    }

    @Override
    protected int getLayout() {
        return R.layout.charging_optimize;
    }

    @Override
    protected Fragment createEntry(int index) {
        // Index follows the card order from cardView1. Any other index gives null, which would
        // reach replace() if this layout had that card.
        switch (index) {
            case 0: return new PowerChargingFragment();
            default: return null;
        }
    }

    @Override
    protected String getSwitchKey() {
        // switch1 stores this key in GlobalPreferences. The power receivers act on the same key,
        // so both sides must use one spelling.
        return "LightningCharge";
    }
}
