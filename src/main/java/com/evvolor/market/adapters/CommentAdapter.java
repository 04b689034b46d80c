/*
 * Fills ListView rows from comments with a view holder. A new row is inflated from the given
 * layout, and its four child views are cached in the row's tag. A recycled row reuses that tag. On
 * every call the avatar, name, date and content are set again from the item at that position.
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
import com.evvolor.market.models.Comment;

import java.util.List;

public class CommentAdapter<T extends Comment> extends ArrayAdapter<T> {
    /**
     * The row layout, kept so that new rows can be inflated.
     */
    private int resourceId;

    class ViewHolder {
        ImageView avatar;
        TextView username;
        TextView date;
        TextView content;
    }

    public CommentAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = getItem(position);
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            // With a null parent, the layout_ attributes of the row's root are not applied.
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();

            viewHolder.avatar = view.findViewById(R.id.avatar);
            viewHolder.username = view.findViewById(R.id.username);
            viewHolder.date = view.findViewById(R.id.date);
            viewHolder.content = view.findViewById(R.id.comment_content);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // A recycled view comes from an earlier call of this method, so its tag holds a
            // ViewHolder.
            viewHolder = (ViewHolder) view.getTag();
        }
        // The avatar is requested on every call, recycled rows included. Picasso replaces an
        // earlier request into the same ImageView, so a recycled row ends up with the image of its
        // current comment.
        new DownloadImageTask(viewHolder.avatar).execute(comment.getAvatar());
        viewHolder.username.setText(comment.getUname());
        viewHolder.date.setText(comment.getDtime());
        viewHolder.content.setText(comment.getContent());
        return view;
    }
}
