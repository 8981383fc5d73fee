/*
 * Fills a section's frame while that section has no contacts, offering a single button that opens
 * the system contact picker or email picker depending on address. When the picker returns a name
 * and a value, it appends them to the list it shares with the activity. It then broadcasts
 * "im.sum.chat.invite" with its fragmentPosition under "contact", and the activity answers by
 * replacing this fragment with a list fragment over the same list. setFreeContactsList must be
 * called before the button is pressed, because the click handler and onActivityResult read what it
 * stores.
 */
package im.sum.viewer.invites;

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

import im.sum.chat.BaseActivity;
import im.sum.data_types.InviteItem;
import im.sum.store.SumContract;
import im.sum.viewer.SToast;

import java.util.List;

public class InviteNoContactsFragment extends Fragment {

    Button addContact;
    String address;
    int fragmentPosition;
    /**
     * A raw List, which holds the same object that the activity passes on to the list fragment.
     */
    private List freeContactsList;

    /**
     * The listener reads address when the click happens, not when the listener is created.
     */
    View.OnClickListener addContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            choosePicker(address);
        }
    };

    /**
     * Stores the list by reference together with the position that will be broadcast back and the
     * picker mode.
     */
    public void setFreeContactsList(List freeContactsList, int fragmentPossition, String address) {
        this.freeContactsList = freeContactsList;
        this.fragmentPosition = fragmentPossition;
        this.address = address;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_invite_no_contacts, null);
        addContact = (Button) v.findViewById(R.id.btn_add_contact);
        addContact.setOnClickListener(addContactListener);
        
        return v;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if ((reqCode == 1) && (resultCode == Activity.RESULT_OK)) {
            Uri contactData = data.getData();
            String[] projection = {Phone.DATA, Phone.DISPLAY_NAME};
            Cursor c = getActivity().getContentResolver()
                    .query(contactData, projection, null, null, null);
            // A null cursor or an empty result adds nothing and shows no message.
            if (c != null && c.moveToFirst()) {
                int numberIndex = c.getColumnIndex(Phone.DATA);
                int nameIndex = c.getColumnIndex(Phone.DISPLAY_NAME);
                String number = c.getString(numberIndex);
                String name = c.getString(nameIndex);
                // Both the value and the name must be present; if either is null, a common_error
                // toast is shown instead.
                if (number != null && name != null) {
                    freeContactsList.add(new InviteItem(name, number));
                    Intent intent = new Intent("im.sum.chat.invite");
                    // The position (1, 5 or 8, as the activity sets it) becomes the state that
                    // makes contactsFragmentLoad show the list fragment for this section.
                    intent.putExtra("contact", fragmentPosition);
                    getActivity().getApplicationContext().sendBroadcast(intent);

                } else {
                    SToast.showFast(getString(R.string.common_error));
                }

            }
            // The cursor is closed whether or not a row was read.
            if (c != null) {
                c.close();
            }

        }

    }

    private void emailPicker() {
        Intent emailPickerIntent = new Intent(Intent.ACTION_PICK, Email.CONTENT_URI);
        emailPickerIntent.setType(Email.CONTENT_TYPE);
        // Checks run in this order: an app exists but access is denied, which shows
        // no_access_contacts; no app can pick, which shows invite_no_picker_app; otherwise the
        // picker starts with request code 1.
        if ((emailPickerIntent.resolveActivity(getActivity().getPackageManager()) != null) && !SumContract.isAccessMail()) {
            SToast.showFast(getString(R.string.no_access_contacts));
        } else if (emailPickerIntent.resolveActivity(getActivity().getPackageManager()) == null) {
            SToast.showFast(getString(R.string.invite_no_picker_app));
        } else {
            startActivityForResult(emailPickerIntent, 1);
        }
    }

    private void contactPicker() {
        Intent contactPickerIntent =
                new Intent(Intent.ACTION_PICK, Uri.parse
                        ("content://contacts"));
        contactPickerIntent.setType(Phone.CONTENT_TYPE);
        // The same three-way check as emailPicker, but based on contacts access.
        if ((contactPickerIntent.resolveActivity(getActivity().getPackageManager()) != null) && !SumContract.isAccessContacts()) {
            SToast.showFast(getString(R.string.no_access_contacts));
        } else if (contactPickerIntent.resolveActivity(getActivity().getPackageManager()) == null) {
            SToast.showFast(getString(R.string.invite_no_picker_app));
        } else {
            startActivityForResult(contactPickerIntent, 1);
        }
    }

    /**
     * choose that what picker is used, to find contact or mail
     */
    private void choosePicker(String picker_name) {
        if (picker_name.equals("contact")) {
            contactPicker();
        }
        if (picker_name.equals("email")) {
            emailPicker();
        }
        // The flag is set to true even when neither picker started, for example after a toast or
        // when address matches neither mode.
        BaseActivity.IS_STILL_IN_APPLICATION = true;
    }

}
