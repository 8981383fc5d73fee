/*
 * Binds a list of contact items to ListView rows and picks one of several row layouts from each
 * item's contact state. inflateNewView builds a row for a state through ContactItemsFactory, sets
 * its fonts and stores a ViewHolder as the view's tag. getView reuses that holder to fill in the
 * title, description, connection icon, avatar and encryption icon. getItemViewType returns the
 * state value, so the list only hands back a recycled view that was built for the same state, and
 * a reused row has the matching layout. The two typefaces are loaded once in the constructor and
 * shared by every row.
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

public class SUMContactsAdapter extends BaseAdapter {

    /**
     * Held by reference and read on every call, so callers that change the list must call
     * notifyDataSetChanged for the count and rows to follow.
     */
    private List<ContactsItem> items;
    private Typeface myTypefaceContactName;
    Typeface myTypeface;

    private ContactItemsFactory contactItemsFactory;

    Context context;

    public SUMContactsAdapter(Context context, int resourceId,
                              List<ContactsItem> items) {
        this.context = context;
        // Both fonts are read from assets once here and reused for every row that is inflated.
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
        // The position doubles as the id, so an id belongs to a place in the list rather than to a
        // contact.
        return i;
    }

    /**
     * Caches a row's child views so a recycled row needs no findViewById calls; mEncrypted is null
     * for layouts without the encrypted icon.
     */
    private class ViewHolder {
        TextView txtDesc;
        TextView txtTitle;
        ImageView connection_status;
        CircleImageView imageView;
        ImageView mEncrypted;
    }

    public View getView(int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder = null;
        ContactsItem rowItem = getItem(position);


        // inflateNewView sets the holder as the tag before it returns, so both branches read the
        // holder the same way.
        if (convertView == null) {
            convertView = inflateNewView(rowItem.getContactState(), parent);

            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String statusMessage = rowItem.getStatusMessage();


        // Phone contacts in the PHONE or AUTH state show their description, and every other row
        // shows its status message.
        if (rowItem.isPhoneContact() &&
                (rowItem.getContactState() == ContactsItem.ContactState.PHONE ||
                        rowItem.getContactState() == ContactsItem.ContactState.AUTH)) {
            holder.txtDesc.setText(rowItem.getDesc());
        } else {
            holder.txtDesc.setText(statusMessage);
        }

        holder.txtTitle.setText(rowItem.getTitle());
        holder.connection_status.setImageResource(rowItem.getConnection_status());


        holder.imageView.setImageDrawable(rowItem.getAvatar());

        // The encrypted icon is shown only for AUTH rows with crypto params. Rows without crypto
        // params hide it, and layouts without the icon leave it untouched.
        if (rowItem.getCryptoParams() != null && holder.mEncrypted != null && rowItem.getContactState() == ContactsItem.ContactState.AUTH) {
            holder.mEncrypted.setImageResource(rowItem.getCryptoParams().getResourcesView());
            holder.mEncrypted.setVisibility(View.VISIBLE);
        } else if (holder.mEncrypted != null) {
            holder.mEncrypted.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * State value 0 gets the incoming auth layout, 1 the waiting layout, 3 the phone layout, and 2
     * or any other value the plain contact layout. tvAllow, wait_status_long, tvDesc and tvTitle
     * are used without null checks, so the matching layouts must contain them. The encrypted view
     * may be missing and is then null in the holder.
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
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                tvTitle.setTypeface(myTypefaceContactName);
                // Marquee scrolling only runs while the view is selected and single-line, so these
                // three calls go together; the description gets the same treatment below for every
                // layout.
                tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                tvTitle.setSelected(true);
                tvTitle.setSingleLine(true);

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
        holder.mEncrypted = (ImageView) convertView.findViewById(R.id.encrypted);

        holder.txtTitle.setTypeface(myTypefaceContactName);
        holder.txtDesc.setTypeface(myTypeface);

        holder.txtDesc.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        holder.txtDesc.setSelected(true);
        holder.txtDesc.setSingleLine(true);

        convertView.setTag(holder);
        return convertView;

    }

    /**
     * ListView requires the type to lie between 0 and getViewTypeCount() minus one, so every
     * contact state value must stay below the count returned below.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getContactState().getValue();
    }

    @Override
    public int getViewTypeCount() {
        return 9;
    }
}
