/*
 * Binds App models to list rows, reusing recycled rows through a ViewHolder stored in each row's
 * tag. Each bind starts an asynchronous cover load, fills in the name and prefixed getNow_version
 * text, and picks an action label by comparing the two version strings.
 */
package com.evvolor.market.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvolor.market.R;
import com.evvolor.market.components.DownloadImageTask;
import com.evvolor.market.models.App;

import java.util.List;

public class AppAdapter extends ArrayAdapter<App> {
    private int resourceId;

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        ImageView cover;
        TextView appName;
        TextView appVersion;
        TextView appAction;
    }

    public AppAdapter(Context context, int resource, List<App> objects) {
        super(context, resource, objects);
        resourceId = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        App app = getItem(position);
        View view;
        ViewHolder viewHolder;
        // A null convertView means no row is available to reuse, so a new one is inflated and its
        // holder attached.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();

            viewHolder.cover = view.findViewById(R.id.app_cover);
            viewHolder.appName = view.findViewById(R.id.app_name);
            viewHolder.appVersion = view.findViewById(R.id.app_version);
            viewHolder.appAction = view.findViewById(R.id.app_action);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // A new DownloadImageTask starts on every bind, including binds of recycled rows.
        new DownloadImageTask(viewHolder.cover).execute(app.getCover());
        viewHolder.appName.setText(app.getName());
        viewHolder.appVersion.setText(getContext().getString(R.string.app_version_pre) + app.getNow_version());

        // Versions are compared as exact strings: "1.2" and "1.2" give app_installed, while "1.2"
        // and "1.3" give app_update; a null getNow_version throws here.
        int action = app.getNow_version().equals(app.getVersion()) ? R.string.app_installed : R.string.app_update;
        viewHolder.appAction.setText(action);
        return view;
    }
}
