package im.sum.viewer.list_adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.TabsAdapter;
import im.sum.configuration.Resources;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.profile.SetStatusRequest;
import im.sum.data_types.api.profile.SetStatusResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.settings.Status;

import java.util.LinkedList;
import java.util.Map;

/**
 * Shows one row per account from the account manager. The current account's row is inflated as an
 * empty item, so only the other accounts are visible.
 */
public class MultiAccountAdapter extends BaseAdapter {

    Context context;
    LayoutInflater lInflater;
    private int unAddedContacts;
    private int unReadedMessages;
    private int newCalls;
    /**
     * Row letters are indexed by position, so this adapter supports at most three positions. Any
     * higher position throws ArrayIndexOutOfBoundsException.
     */
    String[] accLetters = {"A", "B", "C"};
    /**
     * Accounts are looked up with key position + 1. Keys are therefore assumed to run from 1 with
     * no gaps.
     */
    Map<Integer, Account> objects = SUMApplication.app().getAccountManager().getAccountsList();
    LinkedList<Status> statuslist;
    ListView mLvAccountItems;
    private final TabsAdapter tabsAdapter;

    public MultiAccountAdapter(Context context, ListView lvAccountItems,
                               TabsAdapter tabsAdapter) {
        this.context = context;
        this.tabsAdapter = tabsAdapter;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        statuslist = new LinkedList<>();
        createStatusList();
        mLvAccountItems = lvAccountItems;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Account getItem(int position) {
        // Position 0 maps to key 1, position 1 to key 2, and so on.
        return objects.get(position + 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent) {
        Log.d("TEXT#", "getView");

        Account accountItem = getItem(position);
        Log.d("item_poss", "position=" + position);

        if (accountItem == null) {
            objects.remove(position);
        }
        View view = null;
        // The current account's row becomes an empty layout, which hides it from the list.
        if (getCurrentAccount().getLogin() != null) {
            if (getCurrentAccount().getLogin().equals(accountItem.getLogin())) {
                view = lInflater.inflate(R.layout.layout_empty_item, parent, false);
                return view;
            }
        }

        // A new view is inflated on every call and currentView is ignored. This keeps each row's
        // listeners bound to this row's own account.
        view = lInflater.inflate(R.layout.item_account, parent, false);

        final LinearLayout mllAccount = (LinearLayout) view.findViewById(R.id.ll_account);
        TextView mTvLetter = (TextView) view.findViewById(R.id.tv_acc_id);
        TextView mTvNickName = (TextView) view.findViewById(R.id.tv_nick);
        ImageView mIvAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        final ImageView mIvStatus = (ImageView) view.findViewById(R.id.iv_status);
        TextView mTvContactUnAdd = (TextView) view.findViewById(R.id.tv_new_friends);
        LinearLayout mLlStatusChange = (LinearLayout) view.findViewById(R.id.ll_account_status_change);
        final LinearLayout mLlNonStatus = (LinearLayout) view.findViewById(R.id.ll_non_status);
        final LinearLayout mLlStatuss = (LinearLayout) view.findViewById(R.id.ll_choose_status);
        final LinearLayout llStatusFirst = (LinearLayout) view.findViewById(R.id.ll_online_status);
        final LinearLayout llStatusSecond = (LinearLayout) view.findViewById(R.id.ll_away_status);
        final LinearLayout llStatusThird = (LinearLayout) view.findViewById(R.id.ll_na_status);
        final LinearLayout llStatusFourth = (LinearLayout) view.findViewById(R.id.ll_invisible_status);

        TextView tvCalls = (TextView) view.findViewById(R.id.tv_calls_count);
        ImageView ivCalls = (ImageView) view.findViewById(R.id.iv_calls);
        FrameLayout mFlContacts = (FrameLayout) view.findViewById(R.id.fl_contacts);
        FrameLayout mFlMessages = (FrameLayout) view.findViewById(R.id.fl_mess);
        FrameLayout mFlCalls = (FrameLayout) view.findViewById(R.id.fl_calls);

        mFlContacts.setOnClickListener(new InformerClick(accountItem, mFlContacts));
        mFlMessages.setOnClickListener(new InformerClick(accountItem, mFlMessages));
        mFlCalls.setOnClickListener(new InformerClick(accountItem, mFlCalls));


        Drawable avatar = accountItem.getAvatar();
        // These counters are fields but are overwritten for every row. They only hold the row
        // being built in this call.
        unAddedContacts = accountItem.getUnAddedContacts();
        unReadedMessages = accountItem.getUnleadedMessagesCount();
        newCalls = accountItem.getCallsController().getInformCount();

        mTvLetter.setText(accLetters[position]);
        mTvNickName.setText(accountItem.getLogin());
        mTvNickName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mTvNickName.setSelected(true);
        // An avatar with zero minimum height counts as missing, and the default white avatar is
        // shown instead.
        if (avatar != null && avatar.getMinimumHeight() != 0)
            mIvAvatar.setImageDrawable(avatar);
        else
            mIvAvatar.setImageDrawable(Resources.Avatar.SMALL_WHITE);

        mIvStatus.setImageResource(accountItem.getStatusImageResource());

        // decide contacts item
        if (unAddedContacts != 0) {
            view.findViewById(R.id.iv_cont_inform).setVisibility(View.VISIBLE);
            mTvContactUnAdd.setText("" + unAddedContacts);
            mTvContactUnAdd.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.iv_cont_inform).setVisibility(View.GONE);
            mTvContactUnAdd.setVisibility(View.GONE);
        }

        //decide messages item
        if (unReadedMessages != 0) {
            view.findViewById(R.id.iv_mess_inform).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_message_count)).setText("" + unReadedMessages);
            view.findViewById(R.id.tv_message_count).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.iv_mess_inform).setVisibility(View.GONE);
            view.findViewById(R.id.tv_message_count).setVisibility(View.GONE);
        }
        //decides calls
        view.findViewById(R.id.iv_calls).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.tv_calls_count).setVisibility(View.INVISIBLE);

        if (newCalls != 0) {
            ivCalls.setVisibility(View.VISIBLE);
            tvCalls.setText(String.valueOf(newCalls));
            tvCalls.setVisibility(View.VISIBLE);
        } else {
            ivCalls.setVisibility(View.GONE);
            tvCalls.setVisibility(View.GONE);
        }
        //events:
        mLlStatusChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLlNonStatus.setVisibility(View.GONE);
                mLlStatuss.setVisibility(View.VISIBLE);
            }
        });
        final Account finalAccountItem = accountItem;

        // All four options share one listener class. The chosen status is read from the tapped
        // option's label at click time, not fixed here.
        llStatusFirst.setOnClickListener(new StatusOptionClickListener(finalAccountItem, mLlNonStatus, mLlStatuss, mIvStatus));
        llStatusSecond.setOnClickListener(new StatusOptionClickListener(finalAccountItem, mLlNonStatus, mLlStatuss, mIvStatus));
        llStatusThird.setOnClickListener(new StatusOptionClickListener(finalAccountItem, mLlNonStatus, mLlStatuss, mIvStatus));
        llStatusFourth.setOnClickListener(new StatusOptionClickListener(finalAccountItem, mLlNonStatus, mLlStatuss, mIvStatus));


        // Fills the four options with every status except the account's current one.
        invalidateStatusViews(accountItem, llStatusFirst, llStatusSecond, llStatusThird, llStatusFourth);
        return view;
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    //отсеивание статусов
    private void invalidateStatusViews(Account account, LinearLayout llStatusFirst, LinearLayout llStatusSecond,
                                       LinearLayout llStatusThird, LinearLayout llStatusFourth) {
        // The list holds five statuses. Removing the current one leaves exactly four for the four
        // slots. If the translated status matches none of the texts, all five stay and the fifth,
        // offline, is not shown.
        LinkedList<Status> displayList = new LinkedList<>();
        for (Status status :
                statuslist) {
            Log.d("CHILDS", "stasus equels");
            if (!status.getText().equals(account.getStatusTranslated())) {

                displayList.add(status);
            }
        }
        setLayoutState(llStatusFirst, displayList.get(0));
        setLayoutState(llStatusSecond, displayList.get(1));
        setLayoutState(llStatusThird, displayList.get(2));
        setLayoutState(llStatusFourth, displayList.get(3));
    }

    /**
     * Each option layout must have an ImageView as child 0 and a TextView as child 1.
     */
    private void setLayoutState(LinearLayout layout, Status status) {
        ImageView mStatus = (ImageView) layout.getChildAt(0);
        TextView mText = (TextView) layout.getChildAt(1);
        mStatus.setImageResource(status.getDrawable());
        mText.setText(status.getText());
    }


    /**
     * The add order below fixes the slot order: online, away, na, invisible, offline. The
     * localized text is used for matching labels; the JSON text is the value sent to the server
     * and stored on the account.
     */
    void createStatusList() {
        Status online = new Status();
        online.setDrawable(R.drawable.online);
        online.setText(context.getResources().getString(R.string.online));
        online.setJSONTextStatus("online");

        Status offline = new Status();
        offline.setDrawable(R.drawable.offline);
        offline.setText(context.getResources().getString(R.string.offline));
        offline.setJSONTextStatus("offline");

        Status na = new Status();
        na.setDrawable(R.drawable.na_status);
        na.setText(context.getResources().getString(R.string.na));
        na.setJSONTextStatus("na");

        Status away = new Status();
        away.setDrawable(R.drawable.away_status);
        away.setText(context.getResources().getString(R.string.away));
        away.setJSONTextStatus("away");

        Status invisible = new Status();
        invisible.setDrawable(R.drawable.in_status);
        invisible.setText(context.getResources().getString(R.string.invisible));
        invisible.setJSONTextStatus("invisible");

        statuslist.clear();
        statuslist.add(online);
        statuslist.add(away);
        statuslist.add(na);
        statuslist.add(invisible);
        statuslist.add(offline);
    }

    /**
     * Handles a tap on one status option. It closes the picker and applies the status shown on
     * that option.
     */
    class StatusOptionClickListener implements View.OnClickListener {
        LinearLayout mInformView;
        LinearLayout mllStatusSelected;
        LinearLayout mStatusView;
        Account account;
        ImageView mIvCurrentStatus;

        StatusOptionClickListener(Account accountItem, View mInformView, View mStatusView, ImageView mCurrState) {
            this.mInformView = (LinearLayout) mInformView;
            this.mStatusView = (LinearLayout) mStatusView;
            this.account = accountItem;
            this.mIvCurrentStatus = mCurrState;
        }

        @Override
        public void onClick(View v) {
            // The tapped option is kept so invalidateStatuses can read its label.
            mllStatusSelected = (LinearLayout) v;
            mStatusView.setVisibility(View.GONE);
            mInformView.setVisibility(View.VISIBLE);

            invalidateStatuses();
        }


        private void invalidateStatuses() {
            TextView mTvStatusSelected = (TextView) mllStatusSelected.getChildAt(1);
            // Option labels are always set from statuslist texts, so a match is found as long as
            // those texts stay distinct.
            Status selectedStatus = getSelectedStatus(mTvStatusSelected.getText().toString());
            // This call must come before setConnectionStatus below. sendStatusRequest saves the
            // old status for rollback, and setting the new one first would make onError restore
            // the new value.
            sendStatusRequest(selectedStatus.getJSONTextStatus(), account);
            mIvCurrentStatus.setImageResource(selectedStatus.getDrawable());
            // The status is set locally before any reply arrives. onError puts the saved value
            // back.
            account.setConnectionStatus(selectedStatus.getJSONTextStatus());
            // Rebuilds the option labels so the status just chosen drops out of the picker.
            setAllDataStatusViews(mStatusView);
            context.sendBroadcast(new Intent("REFRESH_STATUS_IN_SETTING"));
        }

        private void setAllDataStatusViews(LinearLayout layout) {
            // The first four children of the picker must be the four option layouts, in slot
            // order.
            LinearLayout mStatusFirst = (LinearLayout) layout.getChildAt(0);
            LinearLayout mStatusStatus = (LinearLayout) layout.getChildAt(1);
            LinearLayout mStatusThird = (LinearLayout) layout.getChildAt(2);
            LinearLayout mStatusFourt = (LinearLayout) layout.getChildAt(3);

            invalidateStatusViews(account, mStatusFirst, mStatusStatus, mStatusThird, mStatusFourt);
        }
    }

    /**
     * Returns the first status whose localized text equals the label, or null if none does.
     */
    private Status getSelectedStatus(String stateSelected) {
        Status status = null;
        for (Status currentStatus :
                statuslist) {
            if (currentStatus.getText().equals(stateSelected)) {
                status = currentStatus;
                break;
            }
        }
        return status;
    }



    private void sendStatusRequest(String status, final Account account) {
        // Captured before the caller sets the new status, so this is the status from before the
        // click.
        final String prevStatus = account.getConnectionStatus();
        SetStatusRequest request = new SetStatusRequest();
        request.setStatus(status);
        request.setCallBack(new AbstractInvoker<SetStatusResponse>() {
            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                // On timeout the same request is sent again, over the auth client of whichever
                // account is current at that moment.
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }

            @Override
            public void onError(SetStatusResponse response) {
                // Restores the earlier status and broadcasts so the account list and settings
                // redraw with it.
                account.setConnectionStatus(prevStatus);
                context.sendBroadcast(new Intent("update.account.list.items"));
                context.sendBroadcast(new Intent("REFRESH_STATUS_IN_SETTING"));

            }
        });
        request.execute(account.getConnections().getAuthClient());
    }

    @Override
    public void notifyDataSetChanged() {
        // With a single account, that account is the current one and its row is empty, so the
        // whole list is hidden.
        if (getCount() == 1) {
            mLvAccountItems.setVisibility(View.GONE);
        } else {
            mLvAccountItems.setVisibility(View.VISIBLE);
        }
        super.notifyDataSetChanged();
    }


    /**
     * когда на инфорер
     */
    class InformerClick implements View.OnClickListener {
        /**
         * Each informer frame's tag must equal one of these strings. Any other non-null tag only
         * switches the account and refreshes settings.
         */
        private final String CONTACTS_TAG = "0";
        private final String MESSAGE_TAG = "1";
        private final String CALLS_TAG = "2";
        private final Account account;
        private final FrameLayout mFlInformer;

        InformerClick(Account tempAcc, FrameLayout frameInformer) {
            this.account = tempAcc;
            mFlInformer = frameInformer;
        }

        @Override
        public void onClick(View v) {
            Log.d("TAG", "view tag=" + v.getTag() + " " + mFlInformer.getTag());

            // The current account is switched before the tab is selected and the list is
            // refreshed. After notifyDataSetChanged, the tapped account's row turns empty and the
            // previous current account's row reappears.
            SUMApplication.app().getAccountManager().setCurrentAccount(account);
            context.sendBroadcast(new Intent("REFRESH_STATUS_IN_SETTING"));

            if (mFlInformer.getTag().toString().equals(CALLS_TAG)) {
                tabsAdapter.selectTab(TabsAdapter.TABS.CALLS);
                ((MainActivity) context).mChangeAccountInformer();

                Log.d("TAG", "CALLSCLICK");
                notifyDataSetChanged();
            } else if (mFlInformer.getTag().toString().equals(CONTACTS_TAG)) {
                tabsAdapter.selectTab(TabsAdapter.TABS.CONTACTS);
                Log.d("TAG", "COCTACTSCLICK");
                ((MainActivity) context).mChangeAccountInformer();

                notifyDataSetChanged();

            } else if (mFlInformer.getTag().toString().equals(MESSAGE_TAG)) {
                Log.d("TAG", "mESS VLICK");

                tabsAdapter.selectTab(TabsAdapter.TABS.MESSAGES);
                ((MainActivity) context).mChangeAccountInformer();

                notifyDataSetChanged();
            }
        }

    }
}
