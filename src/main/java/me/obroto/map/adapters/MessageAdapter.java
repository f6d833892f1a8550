/*
 * Feeds a ListView of chat messages from a caller-supplied list, using one row layout per message
 * that holds an incoming and an outgoing block, of which only one is shown. getView reuses rows
 * through a ViewHolder stored in the row tag. It normalises each message's sent time and writes it
 * back into the message, sets the thumbnail, then fills the block chosen by isMine. updateList
 * appends to the same list the caller passed in and refreshes the view.
 */
package me.obroto.map.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.examples.toolbox.MyVolley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.obroto.map.R;
import me.obroto.map.maputils.CustomNetworkImageView;
import me.obroto.map.models.ChatMessage;

public class MessageAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held by reference, not copied, so appends made through updateList or directly by the caller
     * both reach getCount and getView.
     */
    private final ArrayList<ChatMessage> mChatMessages;

    /**
     * notifyDataSetChanged makes the list view query getCount and getView again, so this belongs
     * on the thread that owns the list view.
     */
    public void updateList(ChatMessage item) {
        mChatMessages.add(item);
        notifyDataSetChanged();
    }

    public MessageAdapter(Context context, ArrayList<ChatMessage> ChatMessages) {
        this.mContext = context;
        this.mChatMessages = ChatMessages;
    }

    @Override
    public int getCount() {
        return mChatMessages.size();
    }

    @Override
    public Object getItem(int i) {
        return mChatMessages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        final ChatMessage chatMessage = (ChatMessage) getItem(position);
        // A null view means there is no row to recycle, so one is inflated and its child lookups
        // are cached in a ViewHolder tag; a recycled row already carries its holder.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.row_chat_layout, parent, false);
            holder.txtIncoming = (TextView) view.findViewById(R.id.txtIncoming);
            holder.txtOutgoing = (TextView) view.findViewById(R.id.txtOutgoing);
            holder.txtIncomingTime = (TextView) view.findViewById(R.id.txtIncomingTime);
            holder.txtOutgoingTime = (TextView) view.findViewById(R.id.txtOutgoingTime);
            holder.llIncoming = (LinearLayout) view.findViewById(R.id.llIncoming);
            holder.llOutgoing = (LinearLayout) view.findViewById(R.id.llOutgoing);
            holder.image = (CustomNetworkImageView) view.findViewById(R.id.image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Parsing and reformatting with the same pattern gives the time one canonical form. A null
        // time becomes the current time at first display and, once written back below, stays fixed
        // on later redraws. If parsing throws, date_time keeps the unparsed string and is shown as
        // it is.
        String date_time = chatMessage.getSentTime();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = null;
            if (date_time == null) {
                date = new Date();
                date_time = formatter.format(date);
            } else {
                date = formatter.parse(date_time);
                date_time = formatter.format(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (date_time != null) {
                if (date_time.length() > 0) {

                }
            }
        }
        chatMessage.setSentTime(date_time);
        // Both branches set a URL, null included, so a recycled row is always given this message's
        // URL rather than the previous one's.
        if (chatMessage.getImage_thumb() != null) {
            holder.image.setImageUrl(chatMessage.getImage_thumb(),
                    MyVolley.getImageLoader());
        } else {
            holder.image.setImageUrl(null, MyVolley.getImageLoader());
        }

        // Outgoing rows show only the text; incoming rows show the sender name in bold, a line
        // break, then the message, both HTML-escaped so any markup in them shows literally.
        if (chatMessage.isMine()) {
            // Handle for outgoing msgs here
            if (holder.llOutgoing != null && holder.txtIncoming != null) {
                holder.llIncoming.setVisibility(View.GONE);
                holder.llOutgoing.setVisibility(View.VISIBLE);
                holder.txtOutgoing.setText(chatMessage.getMessage());
                // An empty or null time hides the time label instead of leaving a blank line.
                if (date_time != null && date_time.length() > 0) {
                    holder.txtOutgoingTime.setText(date_time);
                    holder.txtOutgoingTime.setVisibility(View.VISIBLE);
                } else {
                    holder.txtOutgoingTime.setVisibility(View.GONE);
                }
            }
        } else {
            if (holder.txtIncoming != null && holder.llOutgoing != null) {
                holder.txtIncoming.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(chatMessage.getName().toString()) + "</b> <br />"
                        + TextUtils.htmlEncode(String.valueOf(chatMessage.getMessage()))));
                holder.llIncoming.setVisibility(View.VISIBLE);
                holder.llOutgoing.setVisibility(View.GONE);
                if (date_time != null && date_time.length() > 0) {
                    holder.txtIncomingTime.setText(date_time);
                    holder.txtIncomingTime.setVisibility(View.VISIBLE);
                } else {
                    holder.txtIncomingTime.setVisibility(View.GONE);
                }
            }

        }

        return view;
    }

    /**
     * Child views found once per inflated row, so scrolling avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        TextView txtIncoming;
        TextView txtOutgoing;
        TextView txtIncomingTime;
        TextView txtOutgoingTime;
        LinearLayout llIncoming;
        LinearLayout llOutgoing;
        CustomNetworkImageView image;
    }
}
