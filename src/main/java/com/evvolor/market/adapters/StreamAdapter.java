package com.evvolor.market.adapters;

import android.content.Context;

import com.evvolor.market.models.Stream;

import java.util.List;

/**
 * The signed-in user's comments and the replies to them, shown as comments.
 */
public class StreamAdapter extends CommentAdapter<Stream> {
    public StreamAdapter(Context context, int resource, List<Stream> objects) {
        super(context, resource, objects);
    }
}
