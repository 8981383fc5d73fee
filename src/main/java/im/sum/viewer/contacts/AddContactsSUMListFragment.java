/*
 * Shows the current account's contact search results as a list and lets the user confirm adding
 * one of them as a contact. onActivityCreated builds the adapter over a static item list and
 * registers four broadcast receivers, which onDestroy unregisters. The update receiver rebuilds
 * the rows from the account's search buffer. The not-exist and already-added receivers hide the
 * list and show the informer layout. The remove receiver clears the search field and removes this
 * fragment. A row click opens a yes/no dialog: yes sends an AuthRequest for that login and no
 * returns to the main list, and both hide the add layout.
 */
package im.sum.viewer.contacts;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.R;
import im.sum.data_types.SearchContactsInWords;
import im.sum.data_types.SearchContactsItem;
import im.sum.data_types.api.contact.contactlist.AuthRequest;
import im.sum.data_types.api.contact.contactlist.AuthResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.static_data.KeyboardUtils;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.YesNoDialog;
import im.sum.viewer.list_adapters.SearchContactsAddAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddContactsSUMListFragment extends ListFragment {
    /**
     * Each action string is matched by its own receiver registered in onActivityCreated, so a
     * broadcast with that action reaches this fragment only between onActivityCreated and
     * onDestroy.
     */
    public static String BROADCAST_ACTION_UPDATE_SEARCH_CONTACTS = "im.sum.chat.addContact.updateSearchContacts";
    public static String BROADCAST_ACTION_SEARCH_CONTACT_NOT_EXIST = "im.sum.chat.addContact.notExist";
    public static String BROADCAST_ACTION_SEARCH_CONTACT_ALREADY_ADDED = "im.sum.chat.addContact.alreadyAdded";
    public static String BROADCAST_ACTION_REMOVE_LIST_FRAGMENT = "im.sum.chat.addContact_remove_fragment";
    /**
     * The adapter wraps this same list object, so updateSearchContacts changes the rows by
     * clearing and refilling it in place and then notifying the adapter.
     */
    static List<SearchContactsItem> searchContactItems;
    public static String contacts_name = "";
    SearchContactsAddAdapter adapter;
    BroadcastReceiver br_updateSearchContacts;
    BroadcastReceiver br_remove_this;
    BroadcastReceiver br_thisContactIsNotExist;
    BroadcastReceiver br_thisContactAlreadyAdded;
    TextView textView;
    RelativeLayout informRL;
    /**
     * Static so the receivers and updateSearchContacts can change its visibility.
     */
    static ListView listView;
    List<String> answer_in_words = new ArrayList<>();
    String session_id = "";
    String login = "";
    /**
     * Written by the row click listener and read later by buttonYesRunnable when the user
     * confirms.
     */
    String selectedLogin = "";
    boolean is_pause = false;

    /**
     * Supplies the informer views. The receivers, and updateSearchContacts whenever results are
     * not empty, call textView without a null check, so this must run before onActivityCreated.
     */
    void addViews(TextView textView, RelativeLayout inform_Rl) {
        this.textView = textView;
        this.informRL = inform_Rl;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("AddContactList", "onActivityCreated");
        // A fresh list on each creation replaces the static one, and the adapter built next is
        // bound to this new instance.
        searchContactItems = new ArrayList<>();

        adapter = new SearchContactsAddAdapter(getActivity(), R.layout.dialog_contact_item, searchContactItems);
        setListAdapter(adapter);
        listView = getListView();
        listView.setDividerHeight(0);
        listView.setBackgroundColor(0xffeeeeee);

        // A click on any row asks the same question. The row position selects the login that
        // buttonYesRunnable sends.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // The clicked position indexes the same list the adapter shows, so the title is
                // the login of the tapped row.
                selectedLogin = searchContactItems.get(i).getTitle();
                getFragmentManager().beginTransaction();
                YesNoDialog ynDialog = new YesNoDialog(getActivity(),
                        getResources().getString(R.string.add_contacts_yn_title),
                        getResources().getString(R.string.add_contacts_yn_mess),
                        buttonYesRunnable,
                        buttonNoRunnable
                );
                ynDialog.show();
            }
        });

        // Resets the search field and informer text, removes this fragment and hides the keyboard.
        br_remove_this = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                ((EditText)getActivity().findViewById(R.id.search_contact_send)).setText("");
                textView.setText(getActivity().getResources().getString(R.string.add_contacts_search_contacts_informer));
                // The removal is not added to the back stack, so the fragment is destroyed and
                // onDestroy unregisters all four receivers.
                getFragmentManager().beginTransaction().remove(AddContactsSUMListFragment.this).commit();
                KeyboardUtils.hideKeyboard(getActivity());
            }
        };
        IntentFilter intFiltet = new IntentFilter(BROADCAST_ACTION_REMOVE_LIST_FRAGMENT);
        getActivity().registerReceiver(br_remove_this, intFiltet);

        br_updateSearchContacts = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The logged size is the count before the rebuild below.
                Log.d("AddContactList", "update_contacts_receiver num: " + searchContactItems.size() );
                updateSearchContacts();
            }
        };
        IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION_UPDATE_SEARCH_CONTACTS);
        getActivity().registerReceiver(br_updateSearchContacts, intFilt);

        br_thisContactIsNotExist = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SToast.showFast(SUMApplication.app().getResources().getString(R.string.add_contacts_contact_is_not_exist));
                textView.setText(SUMApplication.app().getResources().getString(R.string.add_contacts_informer_search_zero));
                // The list is hidden and the informer layout shown, which is the reverse of what
                // updateSearchContacts does.
                listView.setVisibility(View.GONE);
                informRL.setVisibility(View.VISIBLE);
            }
        };
        IntentFilter intFiltne = new IntentFilter(BROADCAST_ACTION_SEARCH_CONTACT_NOT_EXIST);
        getActivity().registerReceiver(br_thisContactIsNotExist, intFiltne);

        br_thisContactAlreadyAdded = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SToast.showFast(SUMApplication.app().getResources().getString(R.string.add_contacts_contact_already_added));
                // An already-added contact shows the found-only-one informer text while the list
                // is hidden.
                textView.setText(SUMApplication.app().getResources().getString(R.string.add_contacts_found_only_one));
                listView.setVisibility(View.GONE);
                informRL.setVisibility(View.VISIBLE);
            }
        };
        IntentFilter intFiltaa = new IntentFilter(BROADCAST_ACTION_SEARCH_CONTACT_ALREADY_ADDED);
        getActivity().registerReceiver(br_thisContactAlreadyAdded, intFiltaa);
        // Fills the list from whatever is already in the search buffer, without waiting for an
        // update broadcast.
        updateSearchContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume broadcasts the MainActivity update action.
        Intent intent = new Intent("im.sum.chat.MainActivity.UpdateContacts");
        getActivity().sendBroadcast(intent);
        Log.d("Service message:", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        this.is_pause = true;
        Log.d("Service message:", "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters on the same activity used for registration, in onActivityCreated.
        getActivity().unregisterReceiver(br_remove_this);
        getActivity().unregisterReceiver(br_updateSearchContacts);
        getActivity().unregisterReceiver(br_thisContactAlreadyAdded);
        getActivity().unregisterReceiver(br_thisContactIsNotExist);
        Log.d("AddContactList", "onDestroy");
    }

    Runnable buttonYesRunnable = new Runnable() {
        @Override
        public void run() {
            // Lowercases the login and strips all whitespace, so "John Doe " becomes "johndoe".
            String searchName = selectedLogin.toLowerCase().replaceAll("\\s+","");
            KeyboardUtils.hideKeyboard(getActivity());
            AuthRequest addRequest = new AuthRequest();

            Log.d("DialogSearch", "name: " + StaticData.addSearchCurrentContact + searchName);
            addRequest.setParameters(AuthRequest.Struct.CONTACT_LOGIN, searchName);
            // On success the remove action is broadcast. On a timeout the same request is re-sent,
            // with no retry limit.
            addRequest.setCallBack(new AbstractInvoker<AuthResponse>() {
                @Override
                public void onSuccess(AuthResponse response) {
                    SUMApplication.app().sendBroadcast(new Intent(AddContactsSUMListFragment.BROADCAST_ACTION_REMOVE_LIST_FRAGMENT));
                }
                @Override public void onResponseTimeOut(AbstractJMessage request) {
                    request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
                }
            });
            // The request is sent first. The search buffer is cleared afterwards, so a later
            // update broadcast would show an empty list.
            addRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
            SUMApplication.app().getAccountManager().getCurrentAccount().getSearchContactsBuffer().clear();

            FrameLayout flAddLayout = (FrameLayout)getActivity().findViewById(R.id.fragment_add_contact);
            FrameLayout flMainContact = (FrameLayout)getActivity().findViewById(R.id.list_main_contact);
            RelativeLayout rlBottomStripe = (RelativeLayout)getActivity().findViewById(R.id.rl_bottom_stripe);

            // Hides the add screen and shows the main contact list and bottom stripe, matching the
            // no path.
            flAddLayout.setVisibility(View.GONE);
            flMainContact.setVisibility(View.VISIBLE);
            rlBottomStripe.setVisibility(View.VISIBLE);
        }
    };

    Runnable buttonNoRunnable = new Runnable() {
        @Override
        public void run() {
            KeyboardUtils.hideKeyboard(getActivity());

            FrameLayout flAddLayout = (FrameLayout)getActivity().findViewById(R.id.fragment_add_contact);
            FrameLayout flMainContact = (FrameLayout)getActivity().findViewById(R.id.list_main_contact);
            RelativeLayout rlBottomStripe = (RelativeLayout)getActivity().findViewById(R.id.rl_bottom_stripe);

            flAddLayout.setVisibility(View.GONE);
            flMainContact.setVisibility(View.VISIBLE);
            rlBottomStripe.setVisibility(View.VISIBLE);

            // The no path removes the fragment at once. The yes path removes it only after the
            // server reports success.
            SUMApplication.app().sendBroadcast(new Intent(AddContactsSUMListFragment.BROADCAST_ACTION_REMOVE_LIST_FRAGMENT));
        }
    };

    /**
     * Rebuilds the rows from the account's search buffer. It copies the avatar, login, status
     * message and key flag of each entry, then picks the informer text from the result count.
     */
    void updateSearchContacts() {
        searchContactItems.clear();

        // The buffer size is read again on every iteration.
        for(int i = 0; i < SUMApplication.app().getAccountManager().getCurrentAccount().getSearchContactsBuffer().size(); i++) {
            SearchContactsInWords rawSearchItem = SUMApplication.app().getAccountManager().getCurrentAccount().getSearchContactsBuffer().get(i);
            SearchContactsItem item = new SearchContactsItem(
                    rawSearchItem.getAvatar(),
                    rawSearchItem.getLogin(),
                    rawSearchItem.statusmessage
            );
            item.setKeyPresent(rawSearchItem.isKeyPresent());

            searchContactItems.add(item);
        }

        // Notifies the adapter before the list is made visible, so it does not show stale rows.
        invalidateContacts();
        listView.setVisibility(View.VISIBLE);

        if (informRL != null) informRL.setVisibility(View.GONE);

        // Zero results with a textView set give the zero-result text. One result gives
        // found-only-one. Any other count appends the number to the informer text, so 3 results
        // show that text followed by "3".
        if (searchContactItems.size() == 0 && textView != null) {
            textView.setText(SUMApplication.app().getResources().getString(R.string.add_contacts_informer_search_zero));
        } else {
            if (searchContactItems.size() == 1) {
                textView.setText(SUMApplication.app().getResources().getString(R.string.add_contacts_found_only_one));
            } else {
                textView.setText(SUMApplication.app().getResources().getString(R.string.add_contacts_search_contacts_informer2) +searchContactItems.size());
            }
        }
    }

    public void invalidateContacts() {
        // Before onActivityCreated there is no adapter, so the call does nothing.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
