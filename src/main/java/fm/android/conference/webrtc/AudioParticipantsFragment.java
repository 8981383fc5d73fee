/*
 * Shows the call participants as a RecyclerView list, built once from the CallArgument in the
 * fragment's arguments: every user of the group for a group call, or the single opponent
 * otherwise. Each row starts as WAITING_TO_CONNECT, except the current account's own login, which
 * starts as CONNECTED. onParticipantConnected later marks a row CONNECTED and redraws the list, so
 * it depends on onCreateView having created the adapter.
 */
package fm.android.conference.webrtc;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.calls.CallParticipantItem;
import im.sum.viewer.list_adapters.ParticipantsAdapter;

import java.util.ArrayList;
import java.util.List;

public class AudioParticipantsFragment extends Fragment {

    private static final String TAG = AudioParticipantsFragment.class.getCanonicalName();
    private Typeface myTypeface;

    /**
     * Rows are kept for the fragment's lifetime; onParticipantConnected changes these items in
     * place.
     */
    private List<CallParticipantItem> list = new ArrayList<>();
    private GroupData groupData;
    private ParticipantsAdapter participantsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The typeface is loaded from the app's assets each time the view is created and applied
        // to the title and participants labels.
        myTypeface = Typeface.createFromAsset(SUMApplication.app().getAssets(), "fonts/helvetica_light.otf");

        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.audiocall_participants_layout, null);
        TextView mTvMenu = (TextView) view.findViewById(R.id.groupCallTitle);
        TextView mTvParticipants = (TextView) view.findViewById(R.id.tvPartisipants);
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mTvMenu.setTypeface(myTypeface);
        mTvParticipants.setTypeface(myTypeface);

        initAdapter(mRecyclerView);
        return view;
    }

    private void initAdapter(RecyclerView recyclerView) {
        createParticipantsList();
        participantsAdapter = new ParticipantsAdapter(list);
        recyclerView.setAdapter(participantsAdapter);
    }

    private void createParticipantsList() {
        // The CallArgument is stored under CallArgument.TAG in the arguments that
        // AudioCallFragment passes through setArguments.
        CallArgument callArgument = getArguments().getParcelable(CallArgument.TAG);
        if (callArgument.hasGroup()) {
            groupData = SUMApplication.app().getAccountManager().getCurrentAccount().getGroup(callArgument.roomID);
            // One row per group user, in the order getGroupUsers returns them, including the
            // current user if listed there.
            for (String groupUser : groupData.getGroupUsers()) {
                list.add(createParticipant(groupUser));
            }
        } else {
            list.add(createParticipant(callArgument.getUser()));
        }
    }

    private CallParticipantItem createParticipant(String groupUser) {
        Contact contact = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(groupUser);
        CallParticipantItem participantItem = new CallParticipantItem();
        // Without a stored contact the row falls back to the default avatar drawable and the raw
        // user name.
        participantItem.avatar =  contact == null ? SUMApplication.app().getResources().getDrawable(R.drawable.btn_avatar_default) : contact.getAvatar();
        participantItem.login = contact == null ? groupUser : contact.getDisplayName();
        // The check uses the raw user name rather than the display name, so the user's own row is
        // found even when a contact exists.
        participantItem.callStatus = groupUser.equals(getCurrentAccount().getLogin()) ? CallParticipantItem.CallStatus.CONNECTED : CallParticipantItem.CallStatus.WAITING_TO_CONNECT;
        return participantItem;
    }

    public void onParticipantConnected(String contact) {
        for (CallParticipantItem item: list) {
            // Matches against item.login, which holds the display name when a contact was found
            // and the raw user name otherwise; only the first match changes, and a name with no
            // match changes nothing.
            if (item != null && item.login.equals(contact)) {
                item.callStatus = CallParticipantItem.CallStatus.CONNECTED;
                participantsAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }
}
