/*
 * Shows the members of a group, given as login strings, with avatar and status taken from the
 * current account's contacts, and lets the group owner remove members. Each row looks up its login
 * as a Contact; when there is none, the row is either the user's own entry or a deleted user. The
 * delete button either sends a kick request to the server, whose response updates the stored
 * GroupData and broadcasts refresh intents, or just drops the login from the backing list. Row and
 * button visibility depend on whether the ListView is enabled and on who owns the group whose id
 * MainActivity.getContactsLogin() returns.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yalantis.ucrop.R;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.groups.request.KickUserRequest;
import im.sum.data_types.api.groups.responce.KickUserResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.invites.ListViewInScrollDone;
import im.sum.viewer.messages.GroupAddUserDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupContactsAdapter extends ArrayAdapter<String> {
    Context context;
    LayoutInflater lInflater;
    /**
     * The same list is handed to the ArrayAdapter superclass, so removing a login here changes
     * what both report.
     */
    List<String> items;
    /**
     * Its enabled state decides whether delete buttons show and act, and it is resized after a
     * local removal.
     */
    ListView list;
    int checkedItemsCount = 0;
    private String TAG = GroupContactsAdapter.class.getCanonicalName();

    public GroupContactsAdapter(Context context, int resourceId, List<String> items, ListView list) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;
        this.list = list;
        lInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = lInflater.inflate(R.layout.create_group_contacts_list_item, parent, false);
        }

        final String currentItem = items.get(position);
        // Null when the login is not among the current account's contacts, which covers the user's
        // own login and removed users.
        final Contact contact = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(currentItem);
        TextView mTvName = view.findViewById(R.id.tv_contact_name);
        mTvName.setText(items.get(position));

        // contact in group
        final ImageView mIvAvatar = view.findViewById(R.id.iv_contact_avatar);
        // Falls back to the default avatar when there is no contact; the own-login branch below
        // overrides it.
        mIvAvatar.setImageDrawable(contact == null ? context.getResources().getDrawable(R.drawable.ic_no_avatar) : contact.getAvatar());
        final ImageView mIvOwnerStatus = view.findViewById(R.id.iv_owner_status);
        final TextView mTvOwnerStatus = view.findViewById(R.id.tv_contact_status);

        if (contact != null) {
            // setauth and getauth contacts show an unknown-status icon and an authorisation text
            // instead of a live status.
            if ("setauth".equals(contact.getType())) {
                mIvOwnerStatus.setImageResource(R.drawable.ic_status_unkwown);
                mTvOwnerStatus.setText(R.string.waiting_for_accept);
            } else if ("getauth".equals(contact.getType())) {
                mIvOwnerStatus.setImageResource(R.drawable.ic_status_unkwown);
                mTvOwnerStatus.setText(R.string.svetafor);
            } else {
                mIvOwnerStatus.setImageResource(contact.getStatusImageResource());
                mTvOwnerStatus.setText(getStatusLanguage(contact.getStatus()));
            }
        } else {

            // user me
            if (getCurrentAccount().getLogin().equals(currentItem)) {
                mIvAvatar.setImageDrawable(getCurrentAccount().getAvatar());
                mIvOwnerStatus.setImageResource(getCurrentAccount().getStatusImageResource());
                mTvOwnerStatus.setText(R.string.its_me);

                //user deleted
            } else {
                mIvOwnerStatus.setImageResource(R.drawable.ic_status_unkwown);
                mTvOwnerStatus.setText(R.string.user_was_deleted);
            }
        }

        LinearLayout mLlContact = view.findViewById(R.id.item_group_contact);
        final ImageButton deleteButton = view.findViewById(R.id.deleteButton);

        // A disabled ListView means editing is off, so the delete button is removed from the
        // layout.
        if (!list.isEnabled()) {
            deleteButton.setVisibility(View.GONE);
        }

        mLlContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only rows whose login is neither a contact nor the user open GroupAddUserDialog,
                // which gets this row's status TextView and this adapter.
                if (contact == null && !getCurrentAccount().getLogin().equals(currentItem)) {
                    new GroupAddUserDialog(mTvOwnerStatus, context, items.get(position), GroupContactsAdapter.this);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("gr_update", "enabled: " + list.isEnabled());
                if (list.isEnabled()) {
                    // In a group chat the removal goes through the server and the list is left as
                    // is here; processKickUserResponse updates the GroupData and broadcasts
                    // refresh intents.
                    if (MainActivity.isGroupDialog()) {
                        KickUserRequest kickUserRequest = new KickUserRequest();
                        // roomid is the group id from MainActivity and p1 is the login to kick;
                        // processKickUserResponse reads the same two keys from the response's DATA
                        // JSON.
                        kickUserRequest.setParameters("roomid", MainActivity.getContactsLogin());
                        kickUserRequest.setParameters("p1", items.get(position));
                        kickUserRequest.setCallBack(new AbstractInvoker<KickUserResponse>() {
                            @Override
                            public void onSuccess(KickUserResponse kickUserResponse) {
                                processKickUserResponse(kickUserResponse);
                            }
                        });
                        kickUserRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
                    } else {
                        // Without a server round trip the login is dropped from the backing list,
                        // and the list's height is recomputed to fit the rows left.
                        items.remove(position);
                        notifyDataSetChanged();
                        ListViewInScrollDone.setListViewHeightBasedOnChildren(list);
                    }
                }
            }
        });

        // A user who does not own a known group sees the delete button hidden but still taking up
        // space; when no group is found, the button stays as set above.
        if (getGroup(MainActivity.getContactsLogin()) != null &&
                !getGroup(MainActivity.getContactsLogin()).getOwner().equals(getCurrentAccount().getLogin()))
            deleteButton.setVisibility(View.INVISIBLE);

        // The user's own row is hidden when the user owns the group or no group is found, so an
        // owner is never offered their own kick; other members still see their own row.
        if (getCurrentAccount().getLogin().equals(items.get(position)) && (getGroup(MainActivity.getContactsLogin()) == null || getGroup(MainActivity.getContactsLogin()).getOwner().equals(getCurrentAccount().getLogin()))) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        Log.d(TAG, "size contacts:" + getCount());
        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    public GroupData getGroup(String groupId) {
        return SUMApplication.app().getAccountManager().getCurrentAccount().getGroup(groupId);
    }

    String getStatusLanguage(String status) {
        // A null status counts as offline.
        if (status == null) {
            return context.getResources().getString(R.string.status_offline);
        }

        // Known words are matched after trimming, with online and away case-sensitive and na,
        // invisible and offline not; for example "away" gives the away label, but "Away" is
        // returned unchanged.
        if (status.trim().equals("online"))
            return context.getResources().getString(R.string.status_online);
        else if (status.trim().equals("away"))
            return context.getResources().getString(R.string.status_away);
        else if (status.trim().equalsIgnoreCase("na"))
            return context.getResources().getString(R.string.status_na);
        else if (status.trim().equalsIgnoreCase("invisible"))
            return context.getResources().getString(R.string.status_invisible);
        else if (status.trim().equalsIgnoreCase("offline"))
            return context.getResources().getString(R.string.status_offline);

        return status;

    }

    /**
     * Parses the response's DATA as JSON, removes the first group user equal to p1 from the cached
     * group and updates the group's enabled flag.
     */
    private void processKickUserResponse(KickUserResponse kur) {
        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        try {
            JSONObject data = new JSONObject(kur.getParameter(KickUserResponse.Struct.DATA));
            GroupData group = account.getGroup(data.getString("roomid"));
            if (group != null) {
                for (int i = 0; i < group.getGroupUsers().size(); i++) {
                    if (group.getGroupUsers().get(i).contentEquals(data.getString("p1"))) {
                        group.getGroupUsers().remove(i);
                        // size()+1 is the count before removal, so the group stays enabled only
                        // while at least two users remain: 3 users minus one gives 2+1=3, enabled;
                        // 2 minus one gives 1+1=2, disabled.
                        if (group.getGroupUsers().size() + 1 < 3) {
                            Log.d("gr_update", "adapter group.setEnabled(false)");
                            group.setEnabled(false);
                        } else {
                            Log.d("gr_update", "adapter group.setEnabled(true)");
                            group.setEnabled(true);
                        }
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Utils.writeLog("error: " + this.getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
        // These broadcasts go out even when parsing failed or the group or user was not found, so
        // listeners refresh in every case; onlyRefresh is sent as the string "true".
        Intent i = new Intent("UpdateGroupContacts");
        i.putExtra("onlyRefresh", "true");
        SUMApplication.app().sendBroadcast(i);
        Intent i2 = new Intent("im.sum.chat.MainActivity.UpdateMessages");
        SUMApplication.app().sendBroadcast(i2);
    }
}
