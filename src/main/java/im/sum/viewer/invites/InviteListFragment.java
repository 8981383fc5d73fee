/*
 * Shows the contacts already chosen for one invite section, with a button that adds another
 * contact through a system picker and a button that sends the invitations. setfreeContactsList
 * must be called before the view is created, because both the adapter and the click handlers read
 * the list, the position and the address it stores. A picker result is read in onActivityResult,
 * checked for a duplicate number, appended to the list shared with the activity, and then shown
 * through notifyDataSetChanged. The send button builds an SMS intent with semicolon-separated
 * numbers when address is "contact", or an email chooser when it is "email".
 */
package im.sum.viewer.invites;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import im.sum.chat.BaseActivity;
import im.sum.data_types.InviteItem;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.list_adapters.InviteGsmContactsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint's ValidFragment check is suppressed because the fragment's state arrives through
 * setfreeContactsList rather than through fragment arguments.
 */
@SuppressLint("ValidFragment")
public class InviteListFragment extends Fragment {

    private Button mSendInvitation;
    /**
     * The adapter wraps the same list object that freeContactList points to, so items appended to
     * the list appear after notifyDataSetChanged.
     */
    InviteGsmContactsAdapter sAdapter;
    /**
     * Static, so it always points at the list view of the instance that most recently created its
     * view. addAdapterData resizes this instance's own view instead.
     */
    public static ListView inviteListGsm;
    /**
     * The instance's own list view, kept because the static field can be overwritten by another
     * instance.
     */
    private ListView mInviteList;
    int fragmentPosition;
    String address;

    private ArrayList<InviteItem> freeContactList;

    /**
     * Must be called before the fragment's view is created. The list is stored by reference, not
     * copied.
     */
    public void setfreeContactsList(ArrayList<InviteItem> freeContactsList, int fragmentPossition, String address) {
        this.freeContactList = freeContactsList;
        this.fragmentPosition = fragmentPossition;
        this.address = address;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without a parent, so the container's layout parameters are not
        // applied to its root.
        View v = inflater.inflate(R.layout.fragment_invite_list, null);
        inviteListGsm = (ListView) v.findViewById(R.id.lv_contacts_gsm_tray);
        mInviteList = inviteListGsm;
        Button mBtnAdd;
        mSendInvitation = (Button) v.findViewById(R.id.contact_list_invite_button);
        createListAdapter();

        mBtnAdd = (Button) v.findViewById(R.id.contact_list_adder);
        mSendInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before leaving for an external app; the activity's onResume sets it back to
                // false.
                BaseActivity.IS_STILL_IN_APPLICATION = true;
                // Only "contact" and "email" lead to an action; any other address makes the button
                // do nothing.
                if (address.equals("contact")) {
                    chooseGsmSMS();
                }
                if (address.equals("email")) {
                    chooseMail();
                }
            }
        });

        mBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePicker(address);
            }
        });
        
        return v;
    }

    /**
     * creating adapter for invite list
     */
    private void createListAdapter() {
        // The adapter receives the shared list and this section's position.
        sAdapter = new InviteGsmContactsAdapter
                (getActivity(), freeContactList, fragmentPosition);
        inviteListGsm.setAdapter(sAdapter);
    }

    /**
     * adds Invite item to the adapter
     */
    public void addAdapterData(InviteItem data) {
        freeContactList.add(data);
        // Resizes this instance's list view to fit its children. It does not notify the adapter;
        // the caller does that afterwards.
        ListViewInScrollDone.setListViewHeightBasedOnChildren(mInviteList);

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Request code 1 is used by both pickers, so the same parsing runs for phone and email
        // picks.
        if ((reqCode == 1) && (resultCode == Activity.RESULT_OK)) {
            Uri contactData = data.getData();
            // Phone.DATA is the generic data column of the contacts data table, so for an email
            // pick the address is read into number.
            String[] projection = {Phone.DATA, Phone.DISPLAY_NAME};
            Cursor c = getActivity().getContentResolver()
                    .query(contactData, projection, null, null, null);
            c.moveToFirst();
            int numberIndex = c.getColumnIndex(Phone.DATA);
            int nameIndex = c.getColumnIndex(Phone.DISPLAY_NAME);
            String number = c.getString(numberIndex);
            String name = c.getString(nameIndex);
            c.close();
            addInviteItemToList(new InviteItem(name, number));
            sAdapter.notifyDataSetChanged();
        }
    }

    /**
     * adds invite item to list, or displays toast according to if contact exist in list already
     */
    void addInviteItemToList(InviteItem temp) {
        boolean isThisContactAlreadyAdded = false;
        for (int i = 0; i < freeContactList.size(); i++) {
            // Duplicates are found by comparing getTel values exactly. The loop keeps going after
            // a match and shows the toast once for every matching entry.
            if (freeContactList.get(i).getTel().contentEquals(temp.getTel())) {
                String toastContactAlreadyAdded = SUMApplication.app().getString(R.string.invite_contact_already_added);
                SToast.showFast(toastContactAlreadyAdded);
                isThisContactAlreadyAdded = true;
            }
        }
        if (!isThisContactAlreadyAdded) {
            addAdapterData(temp);
        }
    }

    /**
     * picker to find mail
     */
    void emailPicker() {
        // Request code 1 sends the result to onActivityResult.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Email.CONTENT_URI);
        contactPickerIntent.setType(Email.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, 1);
    }

    /**
     * picker to find contacts number
     */
    void contactPicker() {
        // Also uses request code 1, and restricts the picker to phone entries through the type.
        Intent contactPickerIntent =
                new Intent(Intent.ACTION_PICK, Uri.parse(
                        "content://contacts"));
        contactPickerIntent.setType(Phone.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, 1);
    }

    /**
     * choose that what picker is used, to find contact or mail
     */
    void choosePicker(String picker_name) {
        if (picker_name.equals("contact")) {
            contactPicker();
        }
        if (picker_name.equals("email")) {
            emailPicker();
        }
    }

    /**
     * sending sms
     */
    protected void chooseGsmSMS() {
        Log.i("Send SMS", "");
        StringBuilder sb = new StringBuilder();

        // Every number is followed by a semicolon. For example, the numbers 111 and 222 become
        // "111;222;".
        for (InviteItem temp : freeContactList) {
            sb.append(temp.getTel()).append(";");
        }
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("smsto:"));
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", sb.toString());
        smsIntent.putExtra("sms_body", getString(R.string.invite_text));
        // If no installed app can handle the intent, a toast is shown instead of starting an
        // activity.
        if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(smsIntent);
            Log.i("Finished sending SMS...", "");
        } else {
            SToast.show("SMS failed, please try again later.");
        }
    }

    /**
     * sending email
     */
    private void chooseMail() {
        List<String> mails = new ArrayList<>();
        for (InviteItem item : freeContactList) {
            // For email items getTel holds the address, because the picker result stores the data
            // column in the number slot.
            mails.add(item.getTel());
        }
        String[] stockArr = new String[mails.size()];
        // Given an array of the exact size, toArray fills that array and returns it.
        stockArr = mails.toArray(stockArr);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, stockArr);
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text));
        // This second setType replaces "text/plain", so the chooser lists apps that handle the
        // message/rfc822 type.
        i.setType("message/rfc822");
        Intent chooser = Intent.createChooser(i, "Send Email");
        // Sending requires both an app that can take the chooser and SumContract.isAccessMail
        // returning true; otherwise action_failed is shown.
        if (chooser.resolveActivity(getActivity().getPackageManager()) != null && SumContract.isAccessMail()) {
            startActivity(chooser);
        } else {
            SToast.showFast(getActivity().getResources()
                    .getString(R.string.action_failed));
        }
    }

}
