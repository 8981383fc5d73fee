/*
 * Lists phone-book contacts from a cursor and picks one of three row kinds for each contact.
 * getItemViewType looks up the row's phone number in two buffers from the current account's
 * contacts controller. onCreateViewHolder turns that type into an empty, found or plain phone row,
 * and onBindViewHolder fills only the last two. An avatar comes from the item, then from a shared
 * LRU cache, and last from a LoadPhoneAvatar task. That task caches any readable bitmap and then
 * rebinds every row. getFilter replaces the cursor with a query by lowercase name prefix.
 */
package im.sum.viewer.list_adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import im.sum.chat.R;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.ContactsItem;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.Cache;
import im.sum.store.synchronization.PhonebookContentProvider;
import im.sum.store.synchronization.SyncContract;
import im.sum.utils.Log;
import im.sum.viewer.contacts.ContactsFragment;
import im.sum.viewer.list_adapters.model.VHBaseHolder;
import im.sum.viewer.list_adapters.model.VHEmptyItem;
import im.sum.viewer.list_adapters.model.VHFoundedItem;
import im.sum.viewer.list_adapters.model.VHPhoneItem;

import java.util.concurrent.ConcurrentHashMap;

public class PhoneContactsAdapter extends AbstractPhoneCursorAdapter<RecyclerView.ViewHolder>
        implements Filterable {
    private IRecyclerListener onItemClickListener;
    private String TAG = PhoneContactsAdapter.class.getSimpleName();
    /**
     * Both buffers are read once, when the adapter is created, from the account that is current at
     * that moment. getItemViewType looks them up by the row's phone column value.
     */
    private ConcurrentHashMap<String, Contact> phoneBuffer = SUMApplication.app().getCurrentAccount().getContactsController().getPhoneBuffer();

    private ConcurrentHashMap<String, Contact> contactsBuffer = SUMApplication.app().getCurrentAccount().getContactsController().getContactsBuffer();

    /**
     * User names whose avatar load is running, or whose photo turned out empty or unreadable.
     */
    private final ConcurrentHashMap<String, Boolean> avatarRequests = new ConcurrentHashMap<>();


    public PhoneContactsAdapter(Context context, Cursor cursor, IRecyclerListener onItemClickListener) {
        super(context, cursor);
        this.onItemClickListener = onItemClickListener;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder item;
        // 10500: phone contact that is already in the contact list
        if (viewType == 10500) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_empty_item, viewGroup, false);
            item = new VHEmptyItem(view);

        } else {
            // Any other view type is a ContactState value made by getItemViewType. FOUNDED gets
            // the found layout, and every other state gets the phone layout.
            ContactsItem.ContactState contactState = ContactsItem.ContactState.valueOf(viewType);
            Log.d("qwerta", contactState.toString());
            if (contactState == ContactsItem.ContactState.FOUNDED) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_contacts_founded, viewGroup, false);
                item = new VHFoundedItem(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_contacts_phone, viewGroup, false);
                item = new VHPhoneItem(view);

            }
        }
        return item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, final int position) {
        // An empty row has no views to fill, so it returns before the cursor row is read.
        if (viewHolder instanceof VHEmptyItem) {
            return;
        }
        final ContactsItem phoneContact = ContactsItem.fromPhone(cursor);

        final VHBaseHolder baseHolder = (VHBaseHolder) viewHolder;


        baseHolder.mTvTitle.setText(phoneContact.getTitle());
        baseHolder.mTvDesc.setText(phoneContact.getDesc());

        baseHolder.mIvAvatar.setImageDrawable(phoneContact.getAvatar());
        // A background load starts only when no avatar was set from the item or the cache, the
        // item is not already marked changed, it has a local photo id, and no load for the same
        // user name is running or has found no photo. SERIAL_EXECUTOR runs these loads one at a
        // time, in order.
        if (!retrieveBitmapFromCache(baseHolder.mIvAvatar, phoneContact)
                && !phoneContact.isChanged() && phoneContact.getLocalPhotoId() != null
                && avatarRequests.putIfAbsent(phoneContact.getUserName(), Boolean.TRUE) == null) {
            LoadPhoneAvatar loadPhoneAvatar = new LoadPhoneAvatar();
            loadPhoneAvatar.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, phoneContact);
            // The flag is set only on this bind's item object. Across binds, the avatarRequests
            // entry is what stops a second load for the same user name.
            phoneContact.setChanged(true);
        }

        baseHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time, so a click reports the position the row
                // had when it was last bound.
                onItemClickListener.onItemClick(v, position);
            }
        });
    }


    /**
     * Search by name prefix; an empty query reloads the phone contacts through the loader.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast needs the adapter's context to be an Activity, because the empty-query
                // reload goes through that Activity's loader manager.
                if (charSequence.length() == 0) {
                    ((Activity) mContext).getLoaderManager().getLoader(ContactsFragment.PHONE_CONTACTS_LOADER).forceLoad();
                } else {
                    Cursor cursor = (Cursor) filterResults.values;
                    Log.d("CursorDislay", cursor==null? "Cursor is null":String.valueOf(cursor.getCount()));

                    // A non-empty query shows its matches by replacing the adapter's cursor with
                    // the query result.
                    PhoneContactsAdapter.this.changeCursor(cursor);
                }
            }


            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // The text is lowercased so it matches the lowercase name_low column.
                String text = charSequence.toString().toLowerCase();

                // For the query "An" the selection becomes name_low LIKE ('an%'). sqlEscapeString
                // quotes the value and doubles single quotes, but a typed % or _ still acts as a
                // LIKE wildcard.
                String selection = "name_low LIKE " + "(" + DatabaseUtils.sqlEscapeString(text + "%") + ")";

                // Filter runs performFiltering on a worker thread, so this content query stays off
                // the UI thread.
                Cursor cursor = SUMApplication.app().getContentResolver().query(
                        SyncContract.PHONEBOOK.CONTENT_URI,
                        null,
                        selection,
                        null,
                        PhonebookContentProvider.DEFAULT_SORT_ORDER);
                filterResults.values = cursor;

                return filterResults;
            }
        };
    }

    /**
     * BitmapCache
     */

    public void saveBitmapToCache(Drawable mAvatar, String userName) {
        // The cast needs a BitmapDrawable, and the one call here passes a drawable built around a
        // loaded bitmap. The cache key is the user name.
        Bitmap bitmap = ((BitmapDrawable) mAvatar).getBitmap();
        Cache.getInstance().getLru().put(userName, bitmap);
    }

    /**
     * Returns true when the view now shows a real picture, either the item's own avatar or a
     * cached bitmap. Otherwise it shows the default small avatar and returns false, so the caller
     * may start a load.
     */
    public static boolean retrieveBitmapFromCache(ImageView mAvatar, ContactsItem item) {
        if (!item.isDefaultAvatar()) {
            mAvatar.setImageDrawable(item.getAvatar());
            return true;
        }
        final Bitmap bitmap = Cache.getInstance().getLru().get(item.getUserName());
        if (bitmap == null) {
            mAvatar.setImageDrawable(Resources.Avatar.SMALL_WHITE);
            return false;
        }
        mAvatar.setImageBitmap(bitmap);
        return true;
    }

    /**
     * Load phone picture
     */

    class LoadPhoneAvatar extends AsyncTask<ContactsItem, ContactsItem, Drawable> {
        /**
         * The item is saved in doInBackground so that onPostExecute knows which user name to
         * clear.
         */
        private ContactsItem item;

        @Override
        protected Drawable doInBackground(ContactsItem... params) {
            item = params[0];
            Log.d("AVATAR", "USERNAME:" + item.getUserName());

            Bitmap photoBit = SumContract.getBitmap(item.getLocalPhotoId());

            Drawable avatar = new BitmapDrawable(photoBit);
            Log.d("AVATAR", "IF USERNAME:" + item.getUserName());
            // A photo that could not be read gives a drawable of zero minimum size. In that case
            // the default avatar is returned and nothing is cached.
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
            // Only a loaded picture clears the user name. A default result leaves the entry in
            // place, so that user is never queued again. notifyDataSetChanged rebinds every row,
            // and retrieveBitmapFromCache then finds the new cached bitmap.
            if (drawable != Resources.Avatar.SMALL_WHITE) {
                avatarRequests.remove(item.getUserName());
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {

        Cursor cursor = getItem(position);
        String phoneNumber = cursor.getString(cursor.getColumnIndex("phone"));

        // The contacts buffer is checked first, so a number in both buffers gets the empty row. A
        // number only in phoneBuffer gives FOUNDED, and a number in neither gives PHONE.
        if (contactsBuffer.containsKey(phoneNumber))
            return 10500;
        else {
            if (phoneBuffer.containsKey(phoneNumber))
                return ContactsItem.ContactState.FOUNDED.getValue();
            else
                return ContactsItem.ContactState.PHONE.getValue();
        }

    }
}
