/*
 * Shows every device record of the current account in a list, without merging duplicates;
 * ButterKnife binds the list after the layout is set, and the back button closes the screen.
 */
package im.sum.viewer.settings.platform_security.device_manager;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import im.sum.chat.BaseActivity;
import im.sum.store.SUMApplication;

public class HistoryDeviceActivity extends BaseActivity {

    private HistoryAdapter adapter;
    @BindView(R.id.lv_history_devices)
    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_device);
        // Must follow setContentView, since the binder looks up the list view in the inflated
        // layout.
        ButterKnife.bind(this);

        adapter = new HistoryAdapter(SUMApplication.app().getAccountManager().getCurrentAccount().getDeviceList(), SUMApplication.app());
        listView.setAdapter(adapter);
    }

    public void onBack(View v) {
        finish();
    }
}
