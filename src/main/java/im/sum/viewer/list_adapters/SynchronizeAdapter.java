/*
 * Shows phonebook contacts from a cursor in a RecyclerView with a checkbox per row and tracks
 * which ones the user selects. Each bind builds a ContactsItem from the cursor, fills in the row
 * and sets a click that toggles the item in myChecked, which is keyed by user name. A toggle
 * rebinds the rows and tells the observers whether anything is selected and whether the list is
 * empty. Avatars come from a shared LRU cache: on a miss a placeholder is shown, and a serial
 * background task decodes the photo, stores it and refreshes the list so the next bind finds it.
 * The filter queries the phonebook provider by name prefix and pushes the resulting cursor into
 * the hosting SynchronizeActivity's loader.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import im.sum.configuration.Resources;
import im.sum.data_types.ContactsItem;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.Cache;
import im.sum.store.synchronization.CountryCode;
import im.sum.store.synchronization.PhonebookContentProvider;
import im.sum.store.synchronization.SyncContract;
import im.sum.utils.Log;
import im.sum.viewer.contacts.SynchronizeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SynchronizeAdapter extends AbstractSynchronizeAdapter<SynchronizeAdapter.VHPhoneItem> implements Filterable {

    private String TAG = SynchronizeAdapter.class.getSimpleName();

    /**
     * Selected contacts keyed by user name; toggling the same name again removes it, so each name
     * appears at most once.
     */
    private HashMap<String, ContactsItem> myChecked;

    private OnSelectObserver onSelectObserver;

    private OnEmptyObserver onEmptyObserver;

    private final CountryCode countryCode;


    public SynchronizeAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.countryCode = new CountryCode(context);
        myChecked = new HashMap<>();
    }


    /**
     * Moves one contact into or out of the selection, then rebinds all rows so checkbox and
     * background match and reports the new state to the observers.
     */
    private void mToggleChecked(String phoneNumber, ContactsItem item) {
        if (myChecked.containsKey(phoneNumber)) {
            myChecked.remove(phoneNumber);
        } else {
            myChecked.put(phoneNumber, item);
        }
        notifyDataSetChanged();
        checkButtonsState();
    }


    /**
     * Adds the item without notifying the list or the observers, so the row and buttons only
     * reflect it after the next bind or checkButtonsState call.
     */
    public void checkItem(ContactsItem item) {
        myChecked.put(item.getUserName(), item);
    }


    private boolean isChecked(ContactsItem item) {
        return myChecked.containsKey(item.getUserName());
    }

    public HashMap<String, ContactsItem> getMyChecked() {
        return myChecked;
    }

    public List<ContactsItem> getCheckedItems() {
        // Returns a new list, so callers can change it without touching the selection; the order
        // follows HashMap iteration.
        return new ArrayList<>(myChecked.values());
    }

    @Override
    public VHPhoneItem onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_synchronize, viewGroup, false);
        return new VHPhoneItem(v);
    }

    /**
     * A new ContactsItem is built from the cursor on each bind, and the click listener below
     * captures the item for this row.
     */
    @Override
    public void onBindViewHolder(VHPhoneItem holder, Cursor cursor, int position) {

        ContactsItem item = ContactsItem.fromLocalCursor(cursor);

        holder.mTvDesc.setText(item.getDesc());
        holder.mTvTitle.setText(item.getTitle());
        holder.mIvAvatar.setImageDrawable(item.getAvatar());

        Boolean isChecked = isChecked(item);

        if (item.getEmail() != null) {
            holder.mTvMail.setVisibility(View.VISIBLE);
            Log.d(TAG, item.getEmail());
            // The sync_email_format string takes the email as its argument.
            holder.mTvMail.setText(String.format(mContext.getString(R.string.sync_email_format),
                    item.getEmail()));
        } else {
            holder.mTvMail.setVisibility(View.GONE);
        }

        if (isChecked != null) {
            holder.mCbSelector.setChecked(isChecked);
            if (isChecked) {
                // Both branches set a background because the holder is reused and may carry the
                // previous row's colour.
                holder.itemView.setBackgroundResource(R.color.sync_row_selected);
            } else {
                holder.itemView.setBackgroundResource(R.color.sync_row_normal);
            }
        }

        // Shows the country's flag to the left of the description with 5 pixels of padding.
        // Without a country, both drawable and padding are reset, since a recycled row may still
        // hold an old flag.
        if (item.getCountry() != null) {
            holder.mTvDesc.setCompoundDrawablePadding(5);
            holder.mTvDesc.setCompoundDrawablesWithIntrinsicBounds(countryCode.getResource(item.getCountry()), 0, 0, 0);
        } else {
            holder.mTvDesc.setCompoundDrawablePadding(0);
            holder.mTvDesc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }


        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mToggleChecked(item.getUserName(), item);
            }
        });

        // The cache lookup runs first and shows either the cached bitmap or the placeholder. A
        // load starts only on a miss, for an item that has a photo id and is not yet marked
        // changed, and the item is then marked changed.
        if (!retrieveBitmapFromCache(holder.mIvAvatar, item.getUserName()) && !item.isChanged() && item.getLocalPhotoId() != null) {
            LoadPhoneAvatar loadPhoneAvatar = new LoadPhoneAvatar();
            // The serial executor runs the photo loads one at a time, in the order they were
            // started.
            loadPhoneAvatar.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, item);
            item.setChanged(true);
        }

    }

    /**
     * Decodes a contact photo off the UI thread; the result reaches the row through the cache, not
     * through the returned drawable.
     */
    class LoadPhoneAvatar extends AsyncTask<ContactsItem, ContactsItem, Drawable> {

        private ContactsItem item;

        @Override
        protected Drawable doInBackground(ContactsItem... params) {

            item = params[0];

            Log.d("AVATAR", "USERNAME:" + item.getUserName());
            Bitmap photoBit = SumContract.getBitmap(item.getLocalPhotoId());
            Drawable avatar = new BitmapDrawable(photoBit);
            Log.d("AVATAR", "IF USERNAME:" + item.getUserName());
            // A drawable with zero width or height means there is no usable photo, so the
            // placeholder is returned and nothing is cached.
            if (avatar.getMinimumHeight() != 0 && avatar.getMinimumWidth() != 0) {
                saveBitmapToCache(avatar, item.getUserName());
            } else {
                avatar = Resources.Avatar.SMALL_WHITE;
            }

            return avatar;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            // Rebinding makes onBindViewHolder find the newly stored bitmap in the cache.
            notifyDataSetChanged();
        }
    }


    /**
     * Holds the row's views, which are looked up once when the row is created.
     */
    public class VHPhoneItem extends RecyclerView.ViewHolder {

        ImageView mIvAvatar;

        TextView mTvTitle;
        TextView mTvDesc;


        View view;
        CheckBox mCbSelector;
        TextView mTvMail;

        public VHPhoneItem(View itemView) {
            super(itemView);

            mTvDesc = (TextView) itemView.findViewById(R.id.sync_desc);
            mTvTitle = (TextView) itemView.findViewById(R.id.sync_title);
            mCbSelector = (CheckBox) itemView.findViewById(R.id.sync_checkbox);
            mIvAvatar = (ImageView) itemView.findViewById(R.id.sync_avatar);
            mTvMail = (TextView) itemView.findViewById(R.id.sync_mail);
            view = itemView;

        }
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            // Runs on the UI thread. An empty query also forces the loader to reload the full
            // list, and in every case the filtered cursor is delivered through the loader.
            // mContext must be a SynchronizeActivity or the cast fails.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Cursor cursor = (Cursor) results.values;
                if (constraint.length() == 0) {
                    ((SynchronizeActivity) mContext).getLoaderManager().
                            getLoader(SynchronizeActivity.PHONE_CONTACTS_LOADER).forceLoad();
                }
                ((SynchronizeActivity) mContext).getLoaderManager().getLoader(SynchronizeActivity.PHONE_CONTACTS_LOADER).deliverResult(cursor);
            }

            // Runs on a background thread. The query is lower-cased and bound as a prefix pattern
            // argument, so typing "Ann" selects rows whose name_low starts with "ann".
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                String filteredString = constraint.toString().toLowerCase();

                // prefix match on the lower-cased name, value passed as an argument
                String selection;
                selection = "name_low LIKE (?)";
                String[] selectionArgs = new String[]{filteredString + "%"};

                Cursor cursor = SUMApplication.app().getContentResolver().query(SyncContract.PHONEBOOK.CONTENT_URI,
                        null, selection, selectionArgs,
                        PhonebookContentProvider.DEFAULT_SORT_ORDER);

                results.values = cursor;

                return results;
            }

        };
        return filter;
    }

    public int getCheckedSize() {
        return myChecked.size();
    }

    /**
     * The count comes from the cursor held by the base adapter.
     */
    @Override
    public int getItemCount() {
        return super.getCount();
    }

    public void setOnSelectObserver(OnSelectObserver onSelectObserver) {
        this.onSelectObserver = onSelectObserver;
    }

    public void setOnEmptyObserver(OnEmptyObserver onEmptyObserver) {
        this.onEmptyObserver = onEmptyObserver;
    }

    /**
     * The drawable must be a BitmapDrawable. The key is the user name passed in by the loader,
     * which is the same key retrieveBitmapFromCache reads.
     */
    public void saveBitmapToCache(Drawable mAvatar, String phone) {
        Bitmap resource = ((BitmapDrawable) mAvatar).getBitmap();
        Cache.getInstance().getLru().put(phone, resource);
    }

    /**
     * On a hit it shows the cached bitmap and returns true. On a miss it shows the placeholder and
     * returns false, which tells the bind step to start a load.
     */
    public boolean retrieveBitmapFromCache(ImageView mAvatar, String phone) {
        Bitmap bitmap = Cache.getInstance().getLru().get(phone);
        if (bitmap == null) {
            mAvatar.setImageDrawable(Resources.Avatar.SMALL_WHITE);
            return false;
        } else {
            mAvatar.setImageBitmap(bitmap);
            return true;
        }
    }

    /**
     * Tells the select observer true when at least one contact is selected, and the empty observer
     * true when the cursor has no rows; either observer may be unset and is then skipped.
     */
    public void checkButtonsState() {
        if (onSelectObserver != null) {
            onSelectObserver.onItemSelected(!myChecked.isEmpty());
        }
        if (onEmptyObserver != null) {
            onEmptyObserver.isEmptyPhoneBook(!(super.getCount() != 0));
        }
    }
}
