/*
 * Lets the user pick contacts to add to a group chat and returns the chosen logins by broadcast.
 * onCreate builds the candidates with createAddedContactList from MainActivity.rowContactsItems,
 * binds them to a GroupPickerAdapter that tracks check marks, and registers a receiver that
 * refreshes candidate details through updateContacts. The ready button collects checked logins
 * with parseGroupList, sends them as the "selectedcontacts" extra of an "UpdateGroupContacts"
 * broadcast and finishes; the back button finishes without sending.
 */
package im.sum.viewer.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.GroupData;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.list_adapters.GroupPickerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class GroupContactsPickerActivity extends BaseActivity {
    ListView mContactsList;
    Button mBtnSelectContacts;
    ImageButton mBtnBack;

    List<ContactsItem> contactList = new ArrayList<>();
    /**
     * Logins already in the current group, owner included, used to leave them out of the
     * candidates; it stays empty when the open chat is not a group.
     */
    HashSet<String> contactsSet = new HashSet<>();
    GroupPickerAdapter adapter;
    BroadcastReceiver br_updateContacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_contact_picker);

        mContactsList = (ListView) findViewById(R.id.contact_list_pickup);
        mBtnSelectContacts = (Button) findViewById(R.id.bt_ready);
        mBtnBack = (ImageButton) findViewById(R.id.ibtn_Back);

        createAddedContactList();

        adapter = new GroupPickerAdapter(getApplicationContext(), contactList, mBtnSelectContacts);

        mContactsList.setAdapter(adapter);

        mBtnSelectContacts.setOnClickListener(selectButtonListener);
        mBtnBack.setOnClickListener(backButtonListener);

        br_updateContacts = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The refresh is delayed by 100 ms on a handler bound to the thread running
                // onReceive, the main thread for this registration.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateContacts();
                    }
                }, 100);

            }
        };

        IntentFilter intFilt = new IntentFilter("im.sum.chat.MainActivity.UpdateContacts");
        registerReceiver(br_updateContacts, intFilt);
    }

    View.OnClickListener selectButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent("UpdateGroupContacts");
            // setPackage limits delivery of the selection to receivers inside this app.
            intent.setPackage(getPackageName());
            intent.putStringArrayListExtra("selectedcontacts", parseGroupList());
            sendBroadcast(intent);
            finish();
        }
    };

    View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    void createAddedContactList() {

        Opponents.Opponent opponent = SUMApplication.app().getAccountManager().getCurrentAccount().getOpponents().getCurrentOpponent();

        contactList.clear();
        contactsSet.clear();
        // The group is looked up by the open chat's login; if none is found, no members are
        // excluded.
        if(MainActivity.isGroupDialog()){
            GroupData groupData = SUMApplication.app().getAccountManager().getCurrentAccount().getGroup(MainActivity.getContactsLogin());
            if(groupData != null){
                contactsSet.add(groupData.getOwner());
                for(int i=0; i < groupData.getGroupUsers().size(); i++){
                    Log.d("grTest1", "group user: " + groupData.getGroupUsers().get(i));
                    contactsSet.add(groupData.getGroupUsers().get(i));

                }

            }
        }

        // With crypto mode on for the current opponent, only encrypted contacts qualify. Both
        // branches keep only authorized contacts and leave out a fixed literal login, the open
        // chat's own login and existing group members.
        if(opponent != null && opponent.isCryptoModeEnabled()) {
            Log.d("gr_enc","encrypted");
            for (ContactsItem item : MainActivity.rowContactsItems) {
                Log.d("grTest1", item.getUserName() + " " + contactsSet.contains(item.getUserName()));
                if (item.getContactState() == ContactsItem.ContactState.AUTH &&
                        !item.getUserName().contentEquals("SafeUM") &&
                        !item.getUserName().contentEquals(MainActivity.getContactsLogin()) &&
                        item.isEncrypted() &&
                        !contactsSet.contains(item.getUserName())) contactList.add(item);
            }
        }
        else {
            Log.d("gr_enc","false");
            for (ContactsItem item : MainActivity.rowContactsItems) {
                Log.d("grTest1", item.getUserName() + " " + contactsSet.contains(item.getUserName()));
                if (item.getContactState() == ContactsItem.ContactState.AUTH &&
                        !item.getUserName().contentEquals("SafeUM") &&
                        !item.getUserName().contentEquals(MainActivity.getContactsLogin()) &&
                        !contactsSet.contains(item.getUserName())) contactList.add(item);
            }
        }
        // Sorted by the natural order of ContactsItem.
        Collections.sort(contactList);
    }
    /**
     * Copies connection status, description, title and avatar from the global list onto candidates
     * with the same login, keeping the same objects so their check marks survive. New contacts are
     * not added and missing ones are not removed.
     */
    void updateContacts(){
        for(int i=0; i < contactList.size();i++) {
            for (ContactsItem item : MainActivity.rowContactsItems) {
                if(item.getUserName().contentEquals(contactList.get(i).getUserName())){
                    contactList.get(i).setConnectionStatus(item.getConnection_status());
                    contactList.get(i).setDesc(item.getDesc());
                    contactList.get(i).setTitle(item.getTitle());
                    contactList.get(i).setAvatar(item.getAvatar());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check guards the case where onCreate stopped before the receiver was created.
        if(br_updateContacts != null) {
            unregisterReceiver(br_updateContacts);
        }
    }


    /**
     * Returns the logins of checked items in list order; the list is empty when nothing is
     * checked.
     */
    private ArrayList<String> parseGroupList(){
        ArrayList<String> list = new ArrayList<>();
        for(int i=0; i< contactList.size();i++){
            if(contactList.get(i).isChecked()){
                list.add(contactList.get(i).getUserName());
            }
        }
        return list;
    }
}
