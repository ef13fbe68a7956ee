/*
 * Shows the chosen apps in a ListView, one row each with label, package name, icon and a remove
 * button. Removing calls the listener's deselect for that package, drops the entry from the list
 * and refreshes the view.
 */
package exa.free.hibernator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import exa.free.selection.AppSelectionListener;
import app.free.brightness.R;

import java.util.List;

class ChosenAppsAdapter extends BaseAdapter {

    private List<AppEntry> apps;
    private AppSelectionListener listener;

    ChosenAppsAdapter(AppSelectionListener listener, List<AppEntry> apps) {
        this.listener = listener;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChosenViewHolder viewHolder;

        // A recycled row reuses the holder kept in its tag, and its views are looked up again
        // either way.
        if (convertView == null) {
            viewHolder = new ChosenViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list, parent, false);
        } else viewHolder = (ChosenViewHolder) convertView.getTag();

        viewHolder.labelView = convertView.findViewById(R.id.textView);
        viewHolder.packageView = convertView.findViewById(R.id.textView2);
        viewHolder.iconView = convertView.findViewById(R.id.imageView);
        viewHolder.removeButton = convertView.findViewById(R.id.button);
        convertView.setTag(viewHolder);
        // The click handler captures the row's position at bind time; after a removal
        // notifyDataSetChanged rebinds the visible rows, so later clicks use the updated
        // positions. The list passed in is changed in place, so its owner sees the removal too.
        viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.deselect(apps.get(position).getPackageName());
                apps.remove(apps.get(position));
                notifyDataSetChanged();
            }
        });
        viewHolder.labelView.setText(apps.get(position).getLabel());
        viewHolder.packageView.setText(apps.get(position).getPackageName());
        viewHolder.iconView.setImageDrawable(apps.get(position).getIcon());
        return convertView;

    }

    private static class ChosenViewHolder {
        private TextView labelView, packageView;
        private ImageView iconView;
        private Button removeButton;
    }
}
