/*
 * Feeds a ListView with one row per device, showing its OS, name, action type, IP, date-time and a
 * push indicator. Tapping a row whose device has push off makes it the single push target.
 * clearPreviousCheck turns push off on every other list item and on every entry of the current
 * account's device map, sets the tapped device's map entry on, and redraws the list.
 * sendDeviceRequest then sends the device's settings through the account's auth client. The items
 * list belongs to the caller and is changed in place.
 */
package im.sum.viewer.settings.platform_security.device_manager;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.data_types.api.devices.DeviceData;
import im.sum.data_types.api.devices.SetDeviceRequest;
import im.sum.data_types.api.devices.SetDeviceResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.List;
import java.util.Map;

public class DeviceListAdapter extends BaseAdapter {

    public static final String TAG = DeviceListAdapter.class.getName();
    /**
     * May be null, in which case getCount reports zero rows; getItem and clearPreviousCheck read
     * it without a check.
     */
    List<DeviceData> items;
    Context context;
    /**
     * Scratch reference used by getView; it is reset at the start of every call and holds no state
     * between rows.
     */
    ViewHolder holder = null;
    LayoutInflater mInflater;
    Typeface typefaceHeavy;
    Typeface typefaceMedium;


    public DeviceListAdapter(List<DeviceData> items, Context context) {
        super();
        this.items = items;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Fonts are loaded from assets once per adapter and shared by all rows instead of being
        // created per row.
        typefaceHeavy = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_heavy.otf");
        typefaceMedium = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_normal.otf");
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first element equal to the item, so the id equals position unless an
        // earlier element compares equal to it.
        return items.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        holder = null;
        final DeviceData rowItem = (DeviceData) getItem(position);
        // A new row inflates the layout, caches its views in a ViewHolder stored as the tag and
        // sets fonts once. A recycled row takes its holder back from the tag and keeps the fonts
        // already set.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_device, null);
            holder = new ViewHolder();

            holder.mTvOs = (TextView) convertView.findViewById(R.id.tv_content_os);
            holder.mTvDevice = (TextView) convertView.findViewById(R.id.tv_content_device);
            holder.mTvAction = (TextView) convertView.findViewById(R.id.tv_content_action);
            holder.mTvIp = (TextView) convertView.findViewById(R.id.tv_content_ip);
            holder.mTvData = (TextView) convertView.findViewById(R.id.tv_content_data);
            holder.mIvPush = (ImageView) convertView.findViewById(R.id.iv_item_push);
            holder.mTvPush = (TextView) convertView.findViewById(R.id.tv_item_push);
            holder.mLlPush = (LinearLayout) convertView.findViewById(R.id.ll_item_push);

            TextView mTvTextOs = (TextView) convertView.findViewById(R.id.tv_text_os);
            TextView mTvTextDevice = (TextView) convertView.findViewById(R.id.tv_text_device);
            TextView mTvTextIp = (TextView) convertView.findViewById(R.id.tv_text_ip);
            TextView mTvTextData = (TextView) convertView.findViewById(R.id.tv_text_action);
            TextView mTvTextAction = (TextView) convertView.findViewById(R.id.tv_text_data);
            mTvTextOs.setTypeface(typefaceHeavy);
            mTvTextDevice.setTypeface(typefaceHeavy);
            mTvTextIp.setTypeface(typefaceHeavy);
            mTvTextData.setTypeface(typefaceHeavy);
            mTvTextAction.setTypeface(typefaceHeavy);

            holder.mTvOs.setTypeface(typefaceMedium);
            holder.mTvDevice.setTypeface(typefaceMedium);
            holder.mTvAction.setTypeface(typefaceMedium);
            holder.mTvData.setTypeface(typefaceMedium);
            holder.mTvPush.setTypeface(typefaceMedium);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mTvOs.setText(rowItem.getOsVersion());
        holder.mTvDevice.setText(rowItem.getDeviceName());
        holder.mTvAction.setText(rowItem.getType());
        holder.mTvIp.setText(rowItem.getIP());
        holder.mTvData.setText(rowItem.getDateTime());
        Log.d("testPushGG", "push: " + rowItem.isPushEnabled() + " real: " + rowItem.getRawPushEnabled());

        // Both branches set visibility, image, text and colour, so a recycled row never keeps the
        // push look of the device it showed before.
        if (rowItem.isPushEnabled()) {
            holder.mLlPush.setVisibility(View.VISIBLE);
            holder.mIvPush.setImageResource(R.drawable.shape_push_enabled);
            holder.mTvPush.setText(getButtonText(rowItem.isPushEnabled()));
            holder.mTvPush.setTextColor(context.getResources().getColor(R.color.dialog_buttons));
        } else {
            holder.mLlPush.setVisibility(View.VISIBLE);
            holder.mIvPush.setImageResource(R.drawable.shape_push);
            holder.mTvPush.setText(getButtonText(rowItem.isPushEnabled()));
            holder.mTvPush.setTextColor(context.getResources().getColor(R.color.push));
        }

        // The listener is replaced on every bind because recycled views move between positions; it
        // captures this call's position and row item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("HISTORYADAPTER", "onCLICK");
                Log.d("HISTORYADAPTER", "beforeChecker=" + rowItem.isPushEnabled());

                // Rows that already have push on ignore taps, so nothing is cleared or sent unless
                // the target changes.
                if (!rowItem.isPushEnabled()) {
                    clearPreviousCheck(position, rowItem.getDeviceUID());
                    sendDeviceRequest(rowItem);
                }

            }
        });

        return convertView;
    }

    /**
     * Builds a request from the row's UID, name, push flag, push UID and enabled flag as they
     * stand after clearPreviousCheck, then executes it on the current account's auth client.
     */
    private void sendDeviceRequest(DeviceData rowItem) {
        final SetDeviceRequest setDeviceRequest = new SetDeviceRequest();
        setDeviceRequest.setDeviceUID(rowItem.getDeviceUID());
        setDeviceRequest.setDeviceData(rowItem.getDeviceName(), rowItem.isPushEnabled(), rowItem.getPUSHUID(), rowItem.isEnabled());
        setDeviceRequest.setCallBack(new AbstractInvoker<SetDeviceResponse>() {

            // Counts the sends left for this request, and each timeout takes one off and resends
            // while any remain. The first timeout leaves 2 and resends, the second leaves 1 and
            // resends, and the third leaves 0 and stops, for three sends in all.
            int attempts = 3;

            @Override
            public void onSuccess(SetDeviceResponse response) {
                super.onSuccess(response);
                Log.d(DeviceListAdapter.TAG, "onSuccess(): " + response.toString());
            }

            @Override
            public void onError(SetDeviceResponse response) {
                super.onError(response);
                Log.d(DeviceListAdapter.TAG, "onError(): " + response.toString());
            }


            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                super.onResponseTimeOut(request);
                attempts--;
                Log.d(DeviceListAdapter.TAG, "onResponseTimeOut(): ");
                if (attempts > 0) {
                    // Re-executes the same request object, looking up the auth client again from
                    // whichever account is current at that moment.
                    setDeviceRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                }

            }

        });
        setDeviceRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
        Log.d(TAG, "setDevice: " + setDeviceRequest.toString());
    }

    private String getButtonText(boolean isPushEnable) {
        return isPushEnable ? "PUSH Enabled" : "PUSH Disabled";
    }

    /**
     * The list and the account map are updated separately: list items are matched by position and
     * map entries by UID. The tapped list item is skipped rather than set, so it keeps whatever
     * push flag it already had.
     */
    private void clearPreviousCheck(int currentCheckPosition, String checkedDeviceUID) {

        for (int i = 0; i < items.size(); i++) {
            if (i != currentCheckPosition) {
                items.get(i).setPush(false);
            }
        }
        // Asks the ListView to rebind its rows so the cleared flags show.
        notifyDataSetChanged();

        Account currentAccount = SUMApplication.app().getAccountManager().getCurrentAccount();
        for (Map.Entry<String, DeviceData> entry : currentAccount.getDeviceMap().entrySet()) {
            entry.getValue().setPush(false);
        }
        // Requires checkedDeviceUID to be a key of the account's device map, since the lookup
        // result is used without a null check.
        currentAccount.getDeviceMap().get(checkedDeviceUID).setPush(true);

    }

    /**
     * Caches one row's views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView mTvOs;
        TextView mTvAction;
        TextView mTvDevice;
        TextView mTvIp;
        TextView mTvData;
        ImageView mIvPush;
        TextView mTvPush;
        LinearLayout mLlPush;
    }
}
