/*
 * Feeds a list of app entries into a ListView as rows with label, package name, icon and a
 * checkbox, and forwards checkbox changes to a selection listener keyed by package name. The
 * listener also supplies each row's checked state, so the selection lives outside the adapter.
 */
package exa.free.hibernator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import exa.free.selection.AppSelectionListener;
import app.free.brightness.R;

import java.util.List;

class ChooserAdapter extends BaseAdapter {

    private List<AppEntry> apps;
    private AppSelectionListener listener;

    ChooserAdapter(AppSelectionListener listener, List<AppEntry> apps) {
        this.listener = listener;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    /**
     * Returns the position itself, not the AppEntry at that position.
     */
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
        ChooserViewHolder viewHolder;

        // Rows are recycled: a new row gets a fresh holder, a reused row keeps the holder stored
        // in its tag, and the child views are looked up again in both cases.
        if (convertView == null) {
            viewHolder = new ChooserViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_c, parent, false);
        } else viewHolder = (ChooserViewHolder) convertView.getTag();

        viewHolder.labelView = convertView.findViewById(R.id.textView);
        viewHolder.packageView = convertView.findViewById(R.id.textView2);
        viewHolder.iconView = convertView.findViewById(R.id.imageView);
        viewHolder.checkBox = convertView.findViewById(R.id.checkBox);
        convertView.setTag(viewHolder);

        // The new listener replaces the recycled row's old one before setChecked below, so setting
        // the state reports the value isSelected just returned for this row's package and never
        // fires for the row's previous position.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) listener.select(apps.get(position).getPackageName());
                else listener.deselect(apps.get(position).getPackageName());
            }
        });

        viewHolder.labelView.setText(apps.get(position).getLabel());
        viewHolder.packageView.setText(apps.get(position).getPackageName());
        viewHolder.iconView.setImageDrawable(apps.get(position).getIcon());
        viewHolder.checkBox.setChecked(listener.isSelected(apps.get(position).getPackageName()));
        return convertView;
    }

    private static class ChooserViewHolder {
        private TextView labelView, packageView;
        private ImageView iconView;
        private CheckBox checkBox;
    }
}
