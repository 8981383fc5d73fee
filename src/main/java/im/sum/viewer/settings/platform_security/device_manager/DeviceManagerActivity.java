/*
 * Opens the device manager screen. It merges the current account's device records by device name
 * into one newest record each, sorts them newest first and shows them through DeviceListAdapter.
 * One button handler opens HistoryDeviceActivity, which lists the unmerged records, and another
 * closes the screen.
 */
package im.sum.viewer.settings.platform_security.device_manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import im.sum.chat.BaseActivity;
import im.sum.data_types.api.devices.DeviceData;
import im.sum.store.SUMApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DeviceManagerActivity extends BaseActivity {

    private DeviceListAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);

        listView = (ListView) findViewById(R.id.lv_devices);
        // The adapter gets the application context, which it uses for the inflater, font assets
        // and colours.
        adapter = new DeviceListAdapter(formatDeviceList(SUMApplication.app().getAccountManager().getCurrentAccount().getDeviceList()), getApplicationContext());
        listView.setAdapter(adapter);
    }

    /*
     * Format the list, remove the duplicates (deviceName) and keep the record that is the most recent
     * Sort the list by the date to show the most recent at the top of the List view
     */
    private List<DeviceData> formatDeviceList(List<DeviceData> deviceHistoryList) {
        Map<String, DeviceData> devicesMap = new HashMap<>();
        /* Formatter used to parse a String into a DateTime object in order to compare the two datetime */
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        for (DeviceData device : deviceHistoryList) {
            // When a name is seen again, both timestamps are parsed so the newer record is kept.
            // Text that does not match the pattern makes parseDateTime throw, which fails
            // onCreate.
            if (devicesMap.containsKey(device.getDeviceName())) {
                DateTime dt1 = formatter.parseDateTime(devicesMap.get(device.getDeviceName()).getDateTime());
                DateTime dt2 = formatter.parseDateTime(device.getDateTime());
                // Whichever record survives gets push on if either record had it. For example, an
                // older record with push on followed by a newer one with push off leaves the newer
                // record in the map with push on. Equal timestamps take the else branch, so the
                // later record in the input wins.
                if (dt1.isAfter(dt2)) {
                    devicesMap.get(device.getDeviceName()).setPush((device.isPushEnabled() || devicesMap.get(device.getDeviceName()).isPushEnabled()));
                } else {
                    device.setPush((device.isPushEnabled() || devicesMap.get(device.getDeviceName()).isPushEnabled()));
                    devicesMap.put(device.getDeviceName(), device);
                }
            } else {
                devicesMap.put(device.getDeviceName(), device);
            }
        }
        // HashMap values come in no fixed order, so the sort below supplies the only ordering.
        List<DeviceData> formattedList = new ArrayList<>(devicesMap.values());
        Collections.sort(formattedList, new Comparator<DeviceData>() {
            @Override
            public int compare(DeviceData item1, DeviceData item2) {
                String s1 = new String(item1.getDateTime() == null ? "" : item1.getDateTime());
                String s2 = new String(item2.getDateTime() == null ? "" : item2.getDateTime());
                // Comparing s2 to s1 sorts in descending order. Plain string order matches time
                // order because the fixed-width pattern puts the most significant fields first. A
                // null date becomes an empty string, which sorts last.
                return s2.compareTo(s1);
            }
        });
        return formattedList;
    }

    public void onDeviceHistory(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), HistoryDeviceActivity.class);
        startActivity(intent);
    }

    public void onBack(View v) {
        finish();
    }
}
