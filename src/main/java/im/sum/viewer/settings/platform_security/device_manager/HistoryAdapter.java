/*
 * Feeds the history ListView with one row per raw device record, in the order of the list it was
 * given, showing OS, name, action type, IP and date-time. Unlike DeviceListAdapter, it sets no
 * fonts, shows no push indicator and handles no taps; it only reads the records.
 */
package im.sum.viewer.settings.platform_security.device_manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.sum.data_types.api.devices.DeviceData;
import im.sum.utils.Log;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    /**
     * May be null, in which case getCount reports zero rows.
     */
    List<DeviceData> items;
    Context context;
    ViewHolder holder = null;
    LayoutInflater mInflater;

    public HistoryAdapter(List<DeviceData> data, Context context) {
        this.items = data;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // indexOf returns the first element equal to the item, so the id matches position unless
        // an earlier element compares equal.
        return items.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        holder = null;
        DeviceData rowItem = (DeviceData) getItem(position);
        // New rows inflate item_history and keep their views in a ViewHolder tag, and recycled
        // rows reuse that tag. Every field is set again below, so no values from a previous record
        // remain.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_history, null);
            holder = new ViewHolder();

            holder.mTvOs = (TextView) convertView.findViewById(R.id.tv_content_os);
            holder.mTvDevice = (TextView) convertView.findViewById(R.id.tv_content_device);
            holder.mTvAction = (TextView) convertView.findViewById(R.id.tv_content_action);
            holder.mTvIp = (TextView) convertView.findViewById(R.id.tv_content_ip);
            holder.mTvData = (TextView) convertView.findViewById(R.id.tv_content_data);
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
        return convertView;
    }

    private class ViewHolder {
        TextView mTvOs;
        TextView mTvAction;
        TextView mTvDevice;
        TextView mTvIp;
        TextView mTvData;
    }
}
