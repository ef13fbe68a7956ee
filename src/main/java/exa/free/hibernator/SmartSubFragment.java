/*
 * Adapter showing each AppEntry's label, package name and icon with a stop button that hands the
 * package name to the listener's select. Whether pressing it also drops the row depends on
 * "ServiceStopperNonRoot", read once when the adapter is built.
 */
package exa.free.hibernator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.free.brightness.R;

import exa.free.selection.AppSelectionListener;

import java.util.List;

// Base adapter class used by ListView objects

class SmartSubFragment extends BaseAdapter {

    private AppSelectionListener listener;
    private List<AppEntry> apps;
    /**
     * Captured once, so a change in root status takes effect only with a new adapter.
     */
    private boolean nonRootMode;

    SmartSubFragment(Context context, AppSelectionListener listener, List<AppEntry> list) {

        this.listener = listener;
        this.apps = list;

        nonRootMode = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE)
                .getBoolean("ServiceStopperNonRoot", false);
    }

    @Override
    public int getCount() {

        return apps.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the position itself rather than the AppEntry.
        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SmartViewHolder holder = null;

        // Inflates a row only when no recycled view is offered; recycled rows already carry their
        // holder as tag.
        if (convertView == null) {

            holder = new SmartViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list2,
                    parent, false);
        } else {

            holder = (SmartViewHolder) convertView.getTag();
        }

        holder.labelView = (TextView) convertView.findViewById(R.id.textView);
        holder.packageView = (TextView) convertView.findViewById(R.id.textView2);
        holder.iconView = (ImageView) convertView.findViewById(R.id.imageView);
        holder.button = (Button) convertView.findViewById(R.id.button);

        convertView.setTag(holder);

        // Reassigned on every bind, so the captured position matches the row currently shown.
        holder.button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                listener.select(apps.get(position).getPackageName());

                // Only remove item if in root mode
                if (!nonRootMode) {
                    // Removes the entry from the list the fragment passed in; notifyDataSetChanged
                    // then rebinds rows to their shifted positions.
                    apps.remove(apps.get(position));
                }
                notifyDataSetChanged();
            }
        });

        holder.labelView.setText(apps.get(position).getLabel());
        holder.packageView.setText(apps.get(position).getPackageName());
        holder.iconView.setImageDrawable(apps.get(position).getIcon());

        return convertView;
    }

    // View holder for list rows
    private static class SmartViewHolder {

        private TextView labelView;
        private TextView packageView;
        private ImageView iconView;
        private Button button;
    }
}
