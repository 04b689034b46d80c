/*
 * Shows one app from an API list result as a row and opens that app's page when the row is tapped.
 * The constructor finds the views once, and bind fills them each time the row is reused for
 * another ApiModels.AppInList.
 */
package com.evvolor.market.holders;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolor.market.R;
import com.evvolor.market.api.ApiModels;
import com.evvolor.market.utils.FileSizeFormatter;
import com.evvolor.market.utils.JumpUtil;
import com.evvolor.market.utils.ViewHolder;
import com.squareup.picasso.Picasso;

import my.android.util.DateUtils;

public class AppInListHolder extends ViewHolder {

    private final String tag = "AppInListHolder";

    private Context context;

    private AppCompatImageView iconView;
    private TextView nameView;
    private TextView sizeView;
    private TextView dateView;
    private LinearLayout layout;

    public AppInListHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;

        layout = itemView.findViewById(R.id.layout);
        iconView = itemView.findViewById(R.id.icon);
        nameView = itemView.findViewById(R.id.name);
        sizeView = itemView.findViewById(R.id.filesize);
        dateView = itemView.findViewById(R.id.date);
    }

    @Override
    public void bind(Object object) {
        ApiModels.AppInList app = (ApiModels.AppInList) object;
        // Picasso loads the icon URL asynchronously into the view and shows the default launcher
        // mipmap if the load fails.
        Picasso.get().load(app.getIcon()).error(R.mipmap.ic_app_default).into(iconView);
        nameView.setText(app.getName());
        // The raw file size from the API goes through FileSizeFormatter, and the update time
        // through DateUtils, before either is shown.
        sizeView.setText(FileSizeFormatter.formatSize(app.getFileSize()));
        dateView.setText(DateUtils.formatDate(app.getUpdatedAt()));

        // Unlike the download row, the icon URL is passed along, so the app page can show it.
        layout.setOnClickListener(view -> JumpUtil.openAppPage(context, app.getApkcode(), app.getName(), app.getIcon()));
    }
}
