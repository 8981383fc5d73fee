package im.sum.viewer.list_adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.R;

import im.sum.data_types.MessagesItem;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.List;

/**
 * Rows for group dialogs: a last-message summary, member count, unread badge and encrypted marker.
 */
public class DialogGroupAdapter extends ArrayAdapter<MessagesItem> {
    Context context;
    private final int DISPLAY_VIEW = 1;
    private LayoutInflater mInflater;
    private final int NULL_VIEW = 0;
    List<MessagesItem> items;


    public DialogGroupAdapter(Context context, int resourceId, List<MessagesItem> objects) {
        super(context, resourceId, objects);
        this.context = context;
        this.items = objects;
    }

    /**
 * private view holder class
 */
private class ViewHolder {
    ImageView imageView;
    ImageView connection_status;
    ImageView mIvEncrypted;
    TextView num_of_unreaded_messages;
    TextView txtDesc;
    TextView txtInfo;
    TextView date;
    TextView mTvGroupCount;
    TextView txtTitle;
}

    public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    final MessagesItem rowItem = getItem(position);

    // The typefaces are loaded on every call, but they are applied only when a new row is
    // inflated.
    Typeface myTypeface= Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_light.otf");

    Typeface myTypefaceContactName= Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_normal.otf");

    mInflater = ((LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

    if (convertView == null) {
        convertView = mInflater.inflate(R.layout.list_group_item, parent,
                false);
        holder = new ViewHolder();
        holder.txtDesc = (TextView) convertView.findViewById(R.id.desc);
        holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
        holder.txtInfo = (TextView) convertView.findViewById(R.id.info);

        holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
        holder.mTvGroupCount = (TextView) convertView.findViewById(R.id.tv_group_count);
        holder.connection_status = (ImageView) convertView
                .findViewById(R.id.chat_connection_status);
        holder.num_of_unreaded_messages = (TextView) convertView
                .findViewById(R.id.num_of_unreaded_messages);
        holder.date = (TextView) convertView.findViewById(R.id.date);
        holder.mIvEncrypted = (ImageView) convertView.findViewById(R.id.iv_encrypted);
        holder.txtTitle.setTypeface(myTypefaceContactName);
        holder.txtDesc.setTypeface(myTypeface);
        convertView.setTag(holder);
    } else {
        holder = (ViewHolder) convertView.getTag();
    }

    // Must stay ahead of any holder use. A blank row never gets a ViewHolder tag, so a recycled
    // blank view leaves holder null here. The row is always freshly inflated from the white-only
    // layout.
    if(rowItem.isGroupEncrypted() && SUMApplication.app().getAccountManager().getCurrentAccount().isFakeActivated()) {
        convertView = mInflater.inflate(R.layout.list_group_item_white_only, parent,
                false);
        return  convertView;
    }

    Log.d("GROUPMESSAGES_TYPE",rowItem.getTitle() + " " + rowItem.getType() + " " + rowItem.isMEncrypted());

    // The encrypted label wins over every type check below, so this test must stay first.
    if(rowItem.isMEncrypted()){
        holder.txtDesc.setText(context.getResources().getString(R.string.desc_encripted_message));
    }
    else if("file".equals(rowItem.getType())) {
        holder.txtDesc.setText(context.getResources().getString(R.string.attached_file));
    }else if("text".equals(rowItem.getType()) && rowItem.getMessage().length() == 64){
        holder.txtDesc.setText(context.getResources().getString(R.string.attached_file));
    }
    else {
        holder.txtDesc.setText(getFormatedText(rowItem.getMessage()));
    }

    // Both branches set visibility because a recycled row keeps the previous item's state.
    if(rowItem.isGroupEncrypted()){
        holder.mIvEncrypted.setVisibility(View.VISIBLE);
    }else{
        holder.mIvEncrypted.setVisibility(View.GONE);
    }

    if(rowItem.isGroupEnabled()) {
        holder.imageView.setImageResource(R.drawable.ic_groups_avatar);
        holder.mTvGroupCount.setTextColor(context.getResources().getColor(R.color.groupAvatarText));
    }
    else {
        holder.imageView.setImageResource(R.drawable.ic_groups_avatar_disabled);
        holder.mTvGroupCount.setTextColor(context.getResources().getColor(R.color.groupAvatarDisableText));
    }
    holder.mTvGroupCount.setText(rowItem.getGroupMembers() + "");
    Log.d("CustomMEssageAdapter", "message size:" + getCount());
    // Titles over 20 characters are cut to 19 plus "...". A 25-character title shows 22
    // characters, and a title of exactly 20 is shown whole.
    holder.txtTitle.setText(rowItem.getTitle().length() > 20 ? (rowItem.getTitle().substring(0, 19) + "...") : rowItem.getTitle());
    holder.txtInfo.setText(rowItem.getInfo());
    holder.connection_status.setImageResource(rowItem.getConnectionStatus());
    holder.date.setText(rowItem.getInfo());

    // INVISIBLE keeps the badge's space, so rows with and without unread messages line up.
    if (rowItem.getNumOfUnreadedMessages() == 0) {
        holder.num_of_unreaded_messages.setText("");
        holder.num_of_unreaded_messages.setVisibility(View.INVISIBLE);
    } else {
        holder.num_of_unreaded_messages.setText(String.valueOf(rowItem.getNumOfUnreadedMessages()));
        holder.num_of_unreaded_messages
                .setVisibility(View.VISIBLE);
    }

    Log.d("MessageItem", "Date:" + rowItem.getDate() + "Info:" + rowItem.getInfo());
    return convertView;
}

    /**
     * Messages under 16 characters only have newlines replaced with spaces. Longer ones keep the
     * first 16 characters plus "....", so a 30-character message shows 20 characters. A message of
     * exactly 16 characters also gets "....". Null shows the text_blank string.
     */
    String getFormatedText(String message) {
    if (message != null) {
        if(message.length()<16){
            message = message.replace("\n", " ");
        } else{
            message = message.substring(0, 16);
            message = message.replace("\n", " ");
            message = message + "....";
        }
    } else {
        message = context.getString(R.string.text_blank);
    }
    return message;

}

    @Override
    public int getViewTypeCount() {
        // There are two types, NULL_VIEW (0) and DISPLAY_VIEW (1). getItemViewType must return a
        // value in the range 0 to 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // This test must match the early return in getView exactly. If they differ, the list may
        // hand a blank view with no holder to a normal row, or the reverse.
        return (getItem(position).isGroupEncrypted()
                && SUMApplication.app().getAccountManager().getCurrentAccount().isFakeActivated()) ? NULL_VIEW : DISPLAY_VIEW;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MessagesItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
