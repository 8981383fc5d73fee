/*
 * Shows contact search results the same way as the main contacts adapter. Rows are inflated per
 * contact state through ContactItemsFactory, tagged with a ViewHolder and reused by state through
 * getItemViewType. Here the description always shows the status message, and the encryption icon
 * depends only on whether crypto params are present, not on the state. The fonts are loaded once
 * in the constructor and shared by all rows.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.R;

import im.sum.configuration.ContactItemsFactory;
import im.sum.data_types.ContactsItem;
import im.sum.viewer.settings.CircleImageView;

import java.util.List;

public class SearchContactsAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes to it only appear after notifyDataSetChanged.
     */
    private List<ContactsItem> items;

    private ContactItemsFactory contactItemsFactory;

    private Typeface myTypefaceContactName;
    Typeface myTypeface;

    Context context;

    public SearchContactsAdapter(Context context, int resourceId,
                                 List<ContactsItem> items) {
        this.context = context;
        this.myTypefaceContactName = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_normal.otf");
        this.myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_light.otf");
        this.contactItemsFactory = new ContactItemsFactory(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContactsItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id.
        return i;
    }

    /**
     * Child views are looked up once per row; mEnrypted stays null when the layout has no
     * encrypted view.
     */
    private class ViewHolder {
        TextView txtDesc;
        TextView txtTitle;
        ImageView connection_status;
        CircleImageView imageView;
        ImageView mEnrypted;
    }

    public View getView(int position, View convertView,
                        ViewGroup parent) {

        ViewHolder holder = null;
        ContactsItem rowItem = getItem(position);


        // Both branches read the holder from the tag, which inflateNewView sets before it returns.
        if (convertView == null) {
            convertView = inflateNewView(rowItem.getContactState(), parent);
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String statusMessage = rowItem.getStatusMessage();
        // The status message is written for every state, phone contacts included.
        holder.txtDesc.setText(statusMessage);
        holder.txtTitle.setText(rowItem.getTitle());
        holder.connection_status.setImageResource(rowItem.getConnection_status());
        holder.imageView.setImageDrawable(rowItem.getAvatar());

        // The encrypted icon is shown for rows with crypto params and hidden for the rest. Rows
        // without the view leave it as it was.
        if (rowItem.getCryptoParams() != null && holder.mEnrypted != null) {
            holder.mEnrypted.setImageResource(rowItem.getCryptoParams().getResourcesView());
            holder.mEnrypted.setVisibility(View.VISIBLE);
        } else if (holder.mEnrypted != null) {
            holder.mEnrypted.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * State 0 gets the incoming auth layout, 1 the waiting layout, 3 the phone layout, and 2 or
     * any other value the plain contact layout. tvAllow, wait_status_long, tvDesc and tvTitle are
     * dereferenced without checks, so the matching layouts must contain them.
     */
    private View inflateNewView(ContactsItem.ContactState contactState, ViewGroup parent) {

        View convertView = null;
        switch (contactState.getValue()) {

            case 0: {
                //get item with auth
                convertView = contactItemsFactory.getGetAuthItem(parent);
                TextView tvAllow = (TextView) convertView.findViewById(R.id.tvAllow);
                tvAllow.setTypeface(myTypeface);
                break;
            }
            case 1: {
                //set item auth
                convertView = contactItemsFactory.getSetAuthItem(parent);
                TextView tvWaiting = (TextView) convertView.findViewById(R.id.wait_status_long);
                tvWaiting.setTypeface(myTypeface);
                break;
            }
            case 2: {
                //contact in list
                convertView = contactItemsFactory.getAuthItem(parent);
                break;
            }
            case 3: {
                //phone item
                convertView = contactItemsFactory.getPhoneItem(parent);
                TextView tvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
                tvDesc.setTypeface(myTypeface);
                break;
            }
            default: {
                //item default
                convertView = contactItemsFactory.getAuthItem(parent);
                break;
            }
        }

        ViewHolder holder = new ViewHolder();

        holder.txtDesc = (TextView) convertView.findViewById(R.id.tvDesc);
        holder.txtTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        holder.connection_status = (ImageView) convertView.findViewById(R.id.connection_status);
        holder.imageView = (CircleImageView) convertView.findViewById(R.id.icon);
        holder.mEnrypted = (ImageView) convertView.findViewById(R.id.encrypted);

        holder.txtTitle.setTypeface(myTypefaceContactName);
        holder.txtDesc.setTypeface(myTypeface);

        // The marquee only scrolls while the text view is both selected and single-line.
        holder.txtDesc.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        holder.txtDesc.setSelected(true);
        holder.txtDesc.setSingleLine(true);

        convertView.setTag(holder);
        return convertView;

    }

    /**
     * The state value serves as the view type, so it must be smaller than the count below for the
     * list to accept it.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getContactState().getValue();
    }

    @Override
    public int getViewTypeCount() {
        return 7;
    }

}
