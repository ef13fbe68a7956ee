package app.free.brightness;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * A screen of entries, cardView1 upwards, each opening another screen as the dashboard cards do,
 * and at most one switch (switch1) that stores a GlobalPreferences key.
 */
public abstract class EntriesFragment extends Fragment {

    /**
     * Card i opens createEntry(i). The scan stops at the first id missing from the layout, so a
     * layout must number its cards without gaps.
     */
    private static final int[] CARDS = {R.id.cardView1, R.id.cardView2, R.id.cardView3, R.id.cardView4};

    protected abstract int getTitle();

    protected abstract int getLayout();

    /**
     * The screens the entries open, in the order of the cards.
     */
    protected abstract Fragment createEntry(int index);

    /**
     * The key switch1 stores, or null when the screen has no switch.
     */
    protected String getSwitchKey() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getTitle());
        View view = inflater.inflate(getLayout(), container, false);

        for (int i = 0; i < CARDS.length; i++) {
            View card = view.findViewById(CARDS[i]);
            // With a gap, later cards get no listener: cardView3 stays inert when cardView2 is
            // absent.
            if (card == null) break;
            // Copied into a final local so each listener keeps its own index rather than the loop
            // variable.
            final int index = i;
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentHolder, createEntry(index));
                    // Back pops this transaction and returns to this entries screen rather than
                    // leaving the activity.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }

        final String key = getSwitchKey();
        if (key != null) {
            final SharedPreferences preferences = getActivity().getApplicationContext()
                    .getSharedPreferences("GlobalPreferences", 0);
            // A subclass that returns a key needs switch1 in its layout; the result is used
            // without a null check.
            Switch keySwitch = (Switch) view.findViewById(R.id.switch1);
            // The stored state is set before the listener is attached, so showing it writes
            // nothing back.
            keySwitch.setChecked(preferences.getBoolean(key, false));
            keySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.edit().putBoolean(key, isChecked).apply();
                }
            });
        }

        return view;
    }
}
