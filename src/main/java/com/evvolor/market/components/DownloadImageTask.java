package com.evvolor.market.components;

import android.widget.ImageView;

import com.evvolor.market.R;
import com.squareup.picasso.Picasso;

/**
 * Loads an image from its address into a view, off the main thread.
 */
public class DownloadImageTask {
    private final ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    public void execute(String url) {
        Picasso.get().load(url).error(R.mipmap.ic_app_default).into(imageView);
    }
}
