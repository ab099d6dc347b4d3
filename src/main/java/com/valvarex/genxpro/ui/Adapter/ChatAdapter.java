/*
 * Shows chat messages in a list, where each row layout holds both a left and a right bubble and
 * only one of them is made visible per message. getView reuses recycled rows by keeping a
 * ViewHolder in the view's tag. It then picks the side from the message type and writes the text
 * into the matching TextView.
 */
package com.valvarex.genxpro.ui.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarex.genxpro.R;
import com.valvarex.genxpro.models.ChatMessage;

import java.util.List;

public class ChatAdapter extends ArrayAdapter<ChatMessage> {

    List<ChatMessage> chat_data;
    int resource;
    Context context;
    /**
     * Shared across getView calls and overwritten on each one, so it only ever points at the
     * holder of the row being bound right now.
     */
    ViewHolder holder = null;

    public ChatAdapter(Context context, int textViewResourceId, List<ChatMessage> objects) {
        super(context, textViewResourceId, objects);
        this.chat_data = objects;
        this.context = context;
        this.resource = textViewResourceId;

    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        context = parent.getContext();
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.activity_chat_adapter, null);
            holder = new ViewHolder();
            holder.txt_out_Message = view.findViewById(R.id.lmessage);
            holder.txt_in_Message = view.findViewById(R.id.rmessage);
            holder.left = view.findViewById(R.id.left);
            holder.right = view.findViewById(R.id.right);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ChatMessage chatMessage = chat_data.get(position);
        // Only the exact, case-sensitive type "sent" goes to the right bubble (rmessage), and
        // every other type goes to the left one. Both visibilities are set each time because a
        // recycled row may still show the other side.
        if (chatMessage.getType().equals("sent")) {
            holder.left.setVisibility(View.GONE);
            holder.right.setVisibility(View.VISIBLE);
            holder.txt_in_Message.setText(chatMessage.getMessage());
        } else {
            holder.right.setVisibility(View.GONE);
            holder.left.setVisibility(View.VISIBLE);
            holder.txt_out_Message.setText(chatMessage.getMessage());
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes rows neither clickable nor selectable in the
        // list.
        return false;
    }

    private class ViewHolder {
        TextView txt_out_Message, txt_in_Message;
        LinearLayout left, right;
    }


}
