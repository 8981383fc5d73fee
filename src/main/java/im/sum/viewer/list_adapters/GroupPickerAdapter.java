/*
 * Shows contacts as checkable rows for choosing group members and keeps the chosen ones in a set.
 * Row views are reused through a ViewHolder stored in each view's tag. A click on either the
 * checkbox or the row flips the item's checked flag, adds it to the set or removes it, and redraws
 * the list. The external button is then shown while the set holds anything and hidden when it is
 * empty.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.R;

import im.sum.chat.Utils;
import im.sum.data_types.ContactsItem;

import java.util.HashSet;
import java.util.List;

public class GroupPickerAdapter extends BaseAdapter {
    Context context;
    List<ContactsItem> items;
    Typeface myTypeface;
    /**
     * Shown only while checkedSet is non-empty; its visibility changes only after a click, not at
     * construction.
     */
    Button mSelectedButton;
    private final LayoutInflater inflater;
    private final Typeface myTypefaceContactName;
    /**
     * Holds items toggled on by click; items passed in already checked are not added until they
     * are toggled.
     */
    private HashSet<ContactsItem> checkedSet = new HashSet<>();

    public GroupPickerAdapter(Context context, List<ContactsItem> items, Button mBtnSelected) {
        this.myTypefaceContactName = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_normal.otf");
        this.myTypeface= Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_light.otf");
        this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.context = context;
        this.items = items;
        this.mSelectedButton = mBtnSelected;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // The holder always comes from the tag set in inflateNewView, so every view passed in must
        // have been made by this adapter.
        ViewHolder holder = null;
        final ContactsItem rowItem = (ContactsItem) getItem(i);

        if (view == null) {
            view = inflateNewView();
            holder = (ViewHolder) view.getTag();

        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The item's desc holds its status word, turned here into a localised label.
        String message = getStatusLanguage(rowItem.getDesc());

        holder.mTvStatusMessage.setText(message);
        holder.mTvTitle.setText(rowItem.getTitle());
        holder.mTvUserName.setText(rowItem.getUserName());
        holder.mIvStatus.setImageResource(rowItem.getConnection_status());
        holder.mIvAvatar.setImageDrawable(rowItem.getAvatar());
        holder.mCbChecked.setChecked(rowItem.isChecked());
        // The background is set in both cases because a reused view keeps the previous row's
        // colour.
        if(rowItem.isChecked()){
            view.setBackgroundResource(R.color.bg_selected);
        }else{
            view.setBackgroundResource(R.color.whiteColor);
        }
        // Listeners are replaced on every bind so they act on the current rowItem; the checkbox
        // has already toggled itself when this runs, so its new state is copied to the item and
        // the set.
        holder.mCbChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if(checkBox.isChecked()){
                    rowItem.setChecked(true);
                    checkedSet.add(rowItem);
                }else{
                    rowItem.setChecked(false);
                    checkedSet.remove(rowItem);
                }
                notifyDataSetChanged();
                scanAllCheckBoxState();
            }
        });
        final ViewHolder finalHolder = holder;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row click reads the checkbox and flips both it and the item, keeping the two
                // in step.
                if(!finalHolder.mCbChecked.isChecked()){
                    rowItem.setChecked(true);
                    checkedSet.add(rowItem);
                    finalHolder.mCbChecked.setChecked(true);
                }else{
                    rowItem.setChecked(false);
                    checkedSet.remove(rowItem);
                    finalHolder.mCbChecked.setChecked(false);
                }
                notifyDataSetChanged();
                scanAllCheckBoxState();
            }
        });

        return view;
    }

    /*
Function to scan Checkbox`es state. Is Toggle button has to be visible or invisible
 */
    private void scanAllCheckBoxState() {
        // GONE hides the button so it takes no space while nothing is chosen.
        if(checkedSet.size() == 0){
            mSelectedButton.setVisibility(View.GONE);
        }else{
            mSelectedButton.setVisibility(View.VISIBLE);
        }
    }


    /*
    Functions inflates new view
     */
    private View inflateNewView(){
        // Looks each child view up once and applies both fonts once; the tag lets getView skip
        // this for reused rows.
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.group_member_list_item, null);

        holder.mTvStatusMessage = (TextView) view.findViewById(R.id.long_status);
        holder.mTvTitle = (TextView) view.findViewById(R.id.name);
        holder.mIvStatus = (ImageView) view.findViewById(R.id.status);
        holder.mTvUserName = (TextView) view.findViewById(R.id.contact_username);
        holder.mIvAvatar = (ImageView) view.findViewById(R.id.icon);

        //Checkbox
        holder.mCbChecked = (CheckBox) view.findViewById(R.id.cb_checked);

        holder.mTvTitle.setTypeface(myTypefaceContactName);
        holder.mTvStatusMessage.setTypeface(myTypeface);
        view.setTag(holder);
        return view;
    }

    /*
    Function returns Status (online/offline) in Current language
     */
    String getStatusLanguage(String message){
        // Each word also matches with one trailing space, and online and away are case-sensitive
        // while na and invisible are not. Anything else, such as "Online" or "offline", becomes
        // the offline label, and null is logged before falling back to offline.
        if(message != null) {
            if (message.equals("online") || message.equals("online ")) {
                message = context.getResources().getString(R.string.status_online);
            } else if (message.equals("away") || message.equals("away ")) {
                message = context.getResources().getString(R.string.status_away);
            } else if (message.equalsIgnoreCase("na") || message.equalsIgnoreCase("na ")) {
                message = context.getResources().getString(R.string.status_na);
            } else if (message.equalsIgnoreCase("invisible") || message.equalsIgnoreCase("invisible ")) {
                message = context.getResources().getString(R.string.status_invisible);
            } else {
                message = context.getResources().getString(R.string.status_offline);
            }
        }
        else {
            Utils.writeLog("status == null error: " + this.getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber());
            message = context.getResources().getString(R.string.status_offline);
        }

        return message;
    }

    /**
     * view holder class
     */
    public class ViewHolder {

        public ImageView mIvAvatar;
        public ImageView mIvStatus;
        public TextView mTvStatusMessage;
        public TextView mTvTitle;
        public TextView mTvUserName;
        public CheckBox mCbChecked;
    }
}
