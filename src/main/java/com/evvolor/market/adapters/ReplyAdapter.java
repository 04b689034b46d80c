/*
 * Renders Stream items as chat-style rows in which the layout holds both a left and a right block.
 * App.isMe on the item's uname decides which block is shown. Rows are recycled through a
 * ViewHolder kept in the view tag. Avatars load asynchronously through DownloadImageTask.
 */
package com.evvolor.market.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvolor.market.R;
import com.evvolor.market.components.DownloadImageTask;
import com.evvolor.market.App;
import com.evvolor.market.models.Stream;

import java.util.List;

public class ReplyAdapter extends ArrayAdapter<Stream> {
    private int resourceId;

    /**
     * Holds both sides' views because a recycled row can move from one side to the other between
     * binds.
     */
    class ViewHolder {
        LinearLayout leftReply;
        ImageView leftAvatar;
        TextView leftUsername;
        TextView leftDate;
        TextView leftContent;
        LinearLayout rightReply;
        ImageView rightAvatar;
        TextView rightUsername;
        TextView rightDate;
        TextView rightContent;
    }

    public ReplyAdapter(Context context, int resource, List<Stream> objects) {
        super(context, resource, objects);
        resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Stream reply = getItem(position);
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with no parent, so the new row carries all ten views that the holder looks
            // up below.
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);

            viewHolder = new ViewHolder();

            viewHolder.leftReply = view.findViewById(R.id.left_reply);
            viewHolder.leftAvatar = view.findViewById(R.id.left_avatar);
            viewHolder.leftUsername = view.findViewById(R.id.left_username);
            viewHolder.leftDate = view.findViewById(R.id.left_date);
            viewHolder.leftContent = view.findViewById(R.id.left_content);

            viewHolder.rightReply = view.findViewById(R.id.right_reply);
            viewHolder.rightAvatar = view.findViewById(R.id.right_avatar);
            viewHolder.rightUsername = view.findViewById(R.id.right_username);
            viewHolder.rightDate = view.findViewById(R.id.right_date);
            viewHolder.rightContent = view.findViewById(R.id.right_content);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // A recycled row must have been made by this adapter, or the cast of its tag fails.
            viewHolder = (ViewHolder)view.getTag();
        }

        // Own replies are shown on the right, others on the left
        if (App.isMe(reply.getUname())) {
            // Both visibilities are set on every bind because a recycled row keeps the previous
            // item's state; setting only one side could leave both blocks visible.
            viewHolder.leftReply.setVisibility(View.GONE);
            viewHolder.rightReply.setVisibility(View.VISIBLE);

            // Each bind starts a new image load into the avatar on the side being shown.
            new DownloadImageTask(viewHolder.rightAvatar).execute(reply.getAvatar());
            viewHolder.rightUsername.setText(reply.getUname());
            viewHolder.rightDate.setText(reply.getDtime());
            viewHolder.rightContent.setText(reply.getContent());
        } else {
            // Mirror of the branch above, with the right block hidden and the left block filled in
            // for other users.
            viewHolder.rightReply.setVisibility(View.GONE);
            viewHolder.leftReply.setVisibility(View.VISIBLE);

            new DownloadImageTask(viewHolder.leftAvatar).execute(reply.getAvatar());
            viewHolder.leftUsername.setText(reply.getUname());
            viewHolder.leftDate.setText(reply.getDtime());
            viewHolder.leftContent.setText(reply.getContent());
        }

        return view;
    }
}
