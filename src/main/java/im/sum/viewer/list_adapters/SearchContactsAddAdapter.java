/*
 * Fills rows of a search result list used for adding contacts, with one fixed layout per row and
 * SearchContactsItem entries held by the ArrayAdapter base. Each row shows the title, the
 * description when it is long enough, an avatar drawable, and a key icon that is visible only when
 * the item has a key.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.R;

import im.sum.data_types.SearchContactsItem;

import java.util.List;

public class SearchContactsAddAdapter extends ArrayAdapter<SearchContactsItem> {

    Context context;

    public SearchContactsAddAdapter(Context context, int resourceId,
                                    List<SearchContactsItem> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    private class ViewHolder {
        TextView txtStatusMessage;
        TextView txtNickname;
        ImageView imageView;
        ImageView mIvEncrypted;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        SearchContactsItem rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Inflated with a null parent, so the layout params on the layout's root element are
            // not applied.
            convertView = mInflater.inflate(R.layout.search_contacts_list_item, null);
            // The holder is built once for each new row and stored as its tag, so recycled rows
            // skip the id lookups.
            holder = new ViewHolder();
            holder.mIvEncrypted = (ImageView) convertView.findViewById(R.id.iv_key_present);
            holder.txtNickname = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.txtStatusMessage = (TextView) convertView.findViewById(R.id.tvDesc);
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Reapplied on each bind; the view must be both selected and single-line for the marquee
        // to scroll.
        holder.txtStatusMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        holder.txtStatusMessage.setSelected(true);
        holder.txtStatusMessage.setSingleLine(true);

        holder.txtNickname.setText(rowItem.getTitle());

        // Only descriptions longer than one character are written. Shorter ones clear the text
        // view. getDesc() must not return null.
        if (rowItem.getDesc().length() > 1) {
            holder.txtStatusMessage.setText(rowItem.getDesc());
        } else {
            holder.txtStatusMessage.setText("");
        }


        holder.imageView.setImageDrawable(rowItem.getImageId());

        // Visibility is set in both branches because a recycled row may still show the icon from
        // its previous item.
        if (rowItem.isKeyPresent()) {
            holder.mIvEncrypted.setVisibility(View.VISIBLE);
        } else {
            holder.mIvEncrypted.setVisibility(View.GONE);
        }
        return convertView;
    }

}
