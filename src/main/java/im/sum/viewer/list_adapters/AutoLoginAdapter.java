/*
 * Shows ContactsItem rows in a list using the layout id given to the constructor. Each row shows
 * the item's iterator text and its login. Rows are recycled through a ViewHolder stored as the
 * view's tag. The constructor also fills a per-index map with false for every item.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.sum.data_types.ContactsItem;
import im.sum.utils.Log;

import java.util.HashMap;
import java.util.List;

public class AutoLoginAdapter extends ArrayAdapter<ContactsItem> {

    LayoutInflater mInflater;
    Context context;
    int resourceId;
    List<ContactsItem> items;
    /**
     * Keyed by list index, with one false entry per item created at construction. Items added
     * later get no entry.
     */
    private HashMap<Integer, Boolean> myChecked = new HashMap<Integer, Boolean>();

    public AutoLoginAdapter(Context context, int resourceId, List<ContactsItem> items) {
        super(context, resourceId, items);
        Log.d("CustomAdapterPhoneContacts", "Items " + items.size());
        this.context = context;
        this.items = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resourceId = resourceId;

        for (int i = 0; i < items.size(); i++) {
            myChecked.put(i, false); // init all row not checked
        }
    }

    /**
     * Caches the row's views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView mTvIterator;
        TextView mTvTitle;
        ImageView mIvAvatar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ContactsItem rowItem = getItem(position);

        // A row is inflated and its holder built only when the list supplies no recycled view.
        // Otherwise the holder is read back from the tag.
        if (convertView == null) {

            convertView = mInflater.inflate(resourceId, null);
            holder = new ViewHolder();

            holder.mTvIterator = (TextView) convertView.findViewById(R.id.tvIterator);
            holder.mTvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.mIvAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mTvIterator.setText(rowItem.getIterator());
        holder.mTvTitle.setText(rowItem.getLogin());
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContactsItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are removed.
        return position;
    }
}
