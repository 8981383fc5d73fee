/*
 * Renders conversation rows from MessagesItem entries, each showing a title, a message preview,
 * info and date text, an avatar, a connection-status icon and an unread-count badge. Rows are
 * recycled through a ViewHolder tag, and the preview text depends on the item's type, its
 * encrypted flag and whether the current account's key is verified, as read through
 * SUMApplication.
 */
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

import java.util.List;

public class DialogAdapter extends ArrayAdapter<MessagesItem> {

    private class ViewHolder {
        TextView txtTitle;
        TextView txtDesc;
        TextView txtInfo;
        TextView date;

        ImageView imageView;
        ImageView connection_status;
        TextView num_of_unreaded_messages;
    }


    private Context context;
    private List<MessagesItem> items;

    public DialogAdapter(Context context, int resourceId, List<MessagesItem> items) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessagesItem rowItem = getItem(position);

        // These typefaces are applied only when a new row is inflated below, so recycled rows keep
        // the fonts set when they were created.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_light.otf");
        Typeface myTypefaceContactName = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_normal.otf");
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.linear_contacts_layout, parent, false);
            holder = new ViewHolder();
            holder.txtDesc = (TextView) convertView.findViewById(R.id.contacts_last_message);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
            holder.txtInfo = (TextView) convertView.findViewById(R.id.info);
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            holder.connection_status = (ImageView) convertView.findViewById(R.id.dialog_adapter_connection_status);
            holder.num_of_unreaded_messages = (TextView) convertView.findViewById(R.id.num_of_messages);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.txtTitle.setTypeface(myTypefaceContactName);
            holder.txtDesc.setTypeface(myTypeface);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();
        // The preview is picked from the first matching case. Encrypted with a verified key gives
        // the shortened description. Encrypted with an unverified key gives the encrypted
        // placeholder. A file item gives the file label, and so does a text item whose description
        // is exactly 128 characters. Any other item shows the raw description.
        if ((rowItem.getType().equals("encrypted")) && (SUMApplication.app().getAccountManager().getCurrentAccount().isKeyVerified()))
            holder.txtDesc.setText(getFormatedText(rowItem.getDesc()));
        else if ((rowItem.getType().equals("encrypted")) && (!SUMApplication.app().getAccountManager().getCurrentAccount().isKeyVerified()))
            holder.txtDesc.setText(context.getResources().getString(R.string.encrypted_message_received));
        else if (rowItem.getType().equals("file"))
            holder.txtDesc.setText(context.getResources().getString(R.string.txt_file));
        else if(rowItem != null && rowItem.getType() != null && rowItem.getDesc() != null
                && rowItem.getType().equals("text")
                && rowItem.getDesc().length() ==  128)
            holder.txtDesc.setText(context.getResources().getString(R.string.txt_file));
        else
            holder.txtDesc.setText(rowItem.getDesc());
        // The isEncrypted flag overrides whatever preview was chosen above.
        if (rowItem.isEncrypted()){
            holder.txtDesc.setText(context.getResources().getString(R.string.encrypted_message_received));
        }
        // Titles longer than 20 characters keep their first 19 and gain "...", so a 25-character
        // title shows as 22 characters, while a 20-character title is left unchanged.
        holder.txtTitle.setText(rowItem.getTitle().length() > 20 ? new StringBuilder(rowItem.getTitle().substring(0, 19)).append("...").toString() : rowItem.getTitle());
        holder.txtInfo.setText(rowItem.getInfo());
        holder.imageView.setImageDrawable(rowItem.getImageId());
        holder.connection_status.setImageResource(rowItem.getConnectionStatus());
        // The date field shows the same info string as txtInfo, followed by a trailing space.
        holder.date.setText(rowItem.getInfo() + " ");
        // Both branches set visibility because recycled rows may carry the previous item's badge
        // state. GONE makes the badge take no space.
        if (rowItem.getNumOfUnreadedMessages() == 0) {
            holder.num_of_unreaded_messages.setText("");
            holder.num_of_unreaded_messages.setVisibility(View.GONE);
        } else {
            holder.num_of_unreaded_messages.setText(String.valueOf(rowItem.getNumOfUnreadedMessages()));
            holder.num_of_unreaded_messages.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * A null input returns an empty string. Text under 16 characters has its newlines turned into
     * spaces. Longer text keeps its first 16 characters, with newlines turned into spaces, and
     * gains "...", so 30 characters of input yield 19.
     */
    String getFormatedText(String text){
        return (text  != null)?(((text.length()<16)?(text.replace("\n", " ")):((new StringBuilder(text.substring(0, 16).replace("\n", " ")).append("...").toString())))):"";
    }

}
