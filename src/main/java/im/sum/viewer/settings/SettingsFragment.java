/*
 * Shows the settings screen for the current account: a header with its letter, login, avatar and
 * status, then balance, number, subscription date and build version, and a list of rows that each
 * open another screen. onViewCreated binds the views and gives most clickable views one shared
 * listener. It also hands three text views to the application's graphic reference storage and
 * registers two broadcast receivers on the hosting activity. onResume refills the header from the
 * current account every time the screen returns. When the user picks a status, onChange applies it
 * to the account at once, then either sends a SetStatusRequest over the auth client or, for
 * offline, closes the account's connections.
 */
package im.sum.viewer.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.configuration.Resources;
import im.sum.connections.AccountConnections;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.profile.SetStatusRequest;
import im.sum.data_types.api.profile.SetStatusResponse;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.event.argument.StatusChaneArgument;
import im.sum.notifications.NotificationsController;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.account.balance.AccountBalanceActivity;
import im.sum.viewer.account.manager.AccountManagerActivity;
import im.sum.viewer.dialogs.OkDialog;
import im.sum.viewer.invites.InviteActivity;
import im.sum.viewer.pincodes.PinCodeSettingActivity;
import im.sum.viewer.settings.billing.BuySubscription;
import im.sum.viewer.settings.custom.StatusAnimatedView;
import im.sum.viewer.settings.keysetup.KeySetupActivity;
import im.sum.viewer.settings.platform_security.PlatformSecurityActivity;

public class SettingsFragment extends Fragment implements StatusAnimatedView.OnStatusChangeListener {

    public static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Set by createStatusBroadcast and non-null only while registered; onDestroyView nulls it
     * after unregistering, so the null check in onDestroy skips a second unregister.
     */
    BroadcastReceiver brRefreshStatus;
    BroadcastReceiver brRefreshAvatar;

    LinearLayout mLlQrAuth;
    LinearLayout mLlPinSetting;
    LinearLayout mLlKeySetup;
    LinearLayout mLlAccMng;
    LinearLayout mLlInviting;
    LinearLayout mLlAppSetting;
    LinearLayout mLlPlatformSecurity;
    LinearLayout mBuildVersionLayout;
    LinearLayout mGoToPurchaseLayout;

    TextView mTvQrAuth;
    TextView mTvPinSetting;
    TextView mTvKeySetup;
    TextView mTvGoToPurchase;
    TextView mTvAccManager;
    TextView mTvInviting;
    TextView mTvAppSetting;
    TextView mTvPlatformSecurity;
    TextView mTvLetterAccount;
    TextView mTvNickName;
    TextView mPurchaseEndDate;
    TextView mTvBuild;
    ImageView mIvAvatar;
    TextView mTvBalance;
    TextView mTvSafeNUM;
    StatusAnimatedView mStatus;

    Button mBtnBalance;
    Button mBtnProfile;
    ImageButton mIbOverview;

    /**
     * Delay in milliseconds before a status request that failed with an invalid session is
     * executed again; 2000 means the retry goes out about two seconds after the error callback.
     */
    private int REQUEST_WAITING_TIME = 2000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null root means layout params declared on the root of fragment_settings are not
        // resolved against the container; the framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_settings, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLlQrAuth = (LinearLayout) view.findViewById(R.id.fragment_settings_ll_authorization);
        mLlPinSetting = (LinearLayout) view.findViewById(R.id.fragment_settings_ll_pincode_setting);
        mLlKeySetup = (LinearLayout) view.findViewById(R.id.fragment_settings_ll_key_setup);
        mLlAccMng = (LinearLayout) view.findViewById(R.id.fragment_settings_ll_account_manager);
        mLlInviting = (LinearLayout) view.findViewById(R.id.fragment_settings_inviting);
        mLlAppSetting = (LinearLayout) view.findViewById(R.id.fragment_settings_ll_app_setting);
        mLlPlatformSecurity = (LinearLayout) view.findViewById(R.id.fragment_settings_ll_platform_security);
        mBuildVersionLayout = (LinearLayout) view.findViewById(R.id.build_version_layout);
        mGoToPurchaseLayout = (LinearLayout) view.findViewById(R.id.fragment_settings_ll_go_to_purchase);

        mTvQrAuth = (TextView) view.findViewById(R.id.fragment_settings_tv_authorization);
        mTvPinSetting = (TextView) view.findViewById(R.id.fragment_settings_tv_pincode_setting);
        mTvKeySetup = (TextView) view.findViewById(R.id.fragment_settings_tv_key_setup);
        mTvGoToPurchase = (TextView) view.findViewById(R.id.fragment_settings_tv_go_to_purchase);
        mTvAccManager = (TextView) view.findViewById(R.id.fragment_settings_tv_account_manager);
        mTvInviting = (TextView) view.findViewById(R.id.fragment_settings_tv_inviting);
        mTvAppSetting = (TextView) view.findViewById(R.id.fragment_settings_tv_app_setting);
        mTvPlatformSecurity = (TextView) view.findViewById(R.id.fragment_settings_tv_platform_security);
        mTvBuild = (TextView) view.findViewById(R.id.fragment_settings_tv_build_version);

        mBtnBalance = (Button) view.findViewById(R.id.settings_manage_balance);
        mBtnProfile = (Button) view.findViewById(R.id.settings_fragment_edit_user_profile);
        mTvNickName = (TextView) view.findViewById(R.id.layout_settings_info_tv_nickname);

        mTvLetterAccount = (TextView) view.findViewById(R.id.layout_settings_info_circle_tv_account);
        mPurchaseEndDate = (TextView) view.findViewById(R.id.fragment_settings_tv_purchase_date);
        mIvAvatar = (ImageView) view.findViewById(R.id.layout_settings_info_iv_avatar);

        mStatus = (StatusAnimatedView) view.findViewById(R.id.status);

        mTvBalance = (TextView) view.findViewById(R.id.settings_tv_balance_value);
        mTvSafeNUM = (TextView) view.findViewById(R.id.settings_tv_balance_number);

        mIbOverview = (ImageButton) view.findViewById(R.id.settings_ib_overview);

        // The build version row has its own diagnostic listener. Every other clickable view shares
        // defaultOnClickListener, which dispatches by view id, so a new row also needs a case
        // there.
        mBuildVersionLayout.setOnClickListener(new BuildVersionListener());
        mLlQrAuth.setOnClickListener(defaultOnClickListener);
        mLlPinSetting.setOnClickListener(defaultOnClickListener);
        mLlKeySetup.setOnClickListener(defaultOnClickListener);
        mLlAccMng.setOnClickListener(defaultOnClickListener);
        mLlInviting.setOnClickListener(defaultOnClickListener);
        mLlAppSetting.setOnClickListener(defaultOnClickListener);
        mLlPlatformSecurity.setOnClickListener(defaultOnClickListener);

        mBtnBalance.setOnClickListener(defaultOnClickListener);
        mBtnProfile.setOnClickListener(defaultOnClickListener);
        mGoToPurchaseLayout.setOnClickListener(defaultOnClickListener);
        mIbOverview.setOnClickListener(defaultOnClickListener);

        mTvBuild.setText(StaticData.getVersionSplitted());

        // The current account is dereferenced with no null check here and in onResume, so this
        // screen expects an account to be selected.
        Log.d(TAG, "onCreateView ConnectionStatus:[" + SUMApplication.app().getAccountManager().getCurrentAccount().getConnectionStatus() + "]");
        // The typeface is loaded from assets on each view creation and applied only to the row
        // labels, not to the header or balance texts.
        Typeface myTypefaceButtonName = Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica_normal.otf");

        mTvQrAuth.setTypeface(myTypefaceButtonName);
        mTvPinSetting.setTypeface(myTypefaceButtonName);
        mTvKeySetup.setTypeface(myTypefaceButtonName);
        mTvGoToPurchase.setTypeface(myTypefaceButtonName);
        mTvAccManager.setTypeface(myTypefaceButtonName);
        mTvInviting.setTypeface(myTypefaceButtonName);
        mTvAppSetting.setTypeface(myTypefaceButtonName);
        mTvPlatformSecurity.setTypeface(myTypefaceButtonName);

        // From here on, a status picked in the animated view reaches onChange and from there the
        // server.
        mStatus.setOnStatusChangeListener(this);

        // The storage holds these views so that code outside this fragment can update the balance,
        // number and expiry date. The references are replaced each time the view is recreated.
        SUMApplication.app().getGraphicReferenceStorage().setmSettingsBalance(mTvBalance);
        SUMApplication.app().getGraphicReferenceStorage().setmSettingsNumber(mTvSafeNUM);
        SUMApplication.app().getGraphicReferenceStorage().setmSettingsSubscriptionExpireDate(mPurchaseEndDate);

        // Receivers are registered on the activity here and removed in onDestroyView.
        createStatusBroadcast();
        createAvatarBroadcast();
    }

    /**
     * Shows the account avatar when one exists with a nonzero minimum height; otherwise, including
     * when there is no current account, it shows the small white default.
     */
    private void mConfirmAvatar() {
        if (getCurrentAccount() != null) {
            Drawable avatar = SUMApplication.app().getAccountManager().getCurrentAccount().getAvatar();
            // A drawable that reports minimum height 0 is treated like a missing avatar, so an
            // empty image never replaces the default.
            if (avatar != null && avatar.getMinimumHeight() != 0) {
                mIvAvatar.setImageDrawable(avatar);
            } else {
                mIvAvatar.setImageDrawable(Resources.Avatar.SMALL_WHITE);
            }
        } else {
            mIvAvatar.setImageDrawable(Resources.Avatar.SMALL_WHITE);
        }
    }

    private void createAvatarBroadcast() {
        brRefreshAvatar = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast can arrive while the fragment is detached, and this guard keeps
                // the views untouched then. The nickname is reloaded along with the avatar.
                if (getActivity() != null && isAdded()) {
                    mConfirmAvatar();
                    mTvNickName.setText(getCurrentAccount().getLogin());
                }
            }
        };
        // The filter matches a plain action string with no permission, so any broadcast with this
        // action triggers the refresh.
        IntentFilter filter = new IntentFilter("REFRESH_AVATAR_IN_SETTING");
        getActivity().registerReceiver(brRefreshAvatar, filter);
    }


    private void createStatusBroadcast() {
        brRefreshStatus = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "brRefreshStatus onReceive");
                // This receiver checks only that the status view exists, not whether the fragment
                // is still added.
                if (mStatus != null) {
                    mStatus.setUserStatus(ContactsItem.Status.getBy(getCurrentAccount().getConnectionStatus()));
                }
            }
        };
        IntentFilter filter = new IntentFilter("REFRESH_STATUS_IN_SETTING");
        getActivity().registerReceiver(brRefreshStatus, filter);

    }

    /**
     * Updates the status optimistically: the account and the account list change before the server
     * answers, and the callback either keeps the change, retries it or restores the earlier value.
     */
    private void sendStatusToServer(final ContactsItem.Status state) {
        final Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        final String status = state.getValue();
        // Captured before setConnectionStatus below, so onError can restore the value the account
        // had before this change.
        final String prevStatus = SUMApplication.app().getAccountManager().getCurrentAccount().getConnectionStatus();

        Log.d(TAG, "Status was sent to server = " + status);
        Log.d(TAG, "Current status = " + getCurrentAccount().getConnectionStatus());

        // The event, the local status and the account list refresh all happen before any request
        // is sent, so the UI shows the new status right away in both branches below.
        EventController.getInstance().onEvent(EventType.CHANGE_STATUS, StatusChaneArgument.build(account, status));
        account.setConnectionStatus(status);
        SUMApplication.app().sendBroadcast(new Intent("update.account.list.items"));

        final SetStatusRequest request = new SetStatusRequest();
        request.setStatus(status);
        request.setCallBack(new AbstractInvoker<SetStatusResponse>() {

            @Override
            public void onSuccess(SetStatusResponse response) {
                super.onSuccess(response);
                Log.d(SettingsFragment.TAG, response.toString());
                // Writes the status that was already applied locally again, then refreshes the
                // running-app notification with it.
                account.setConnectionStatus(status);
                NotificationsController.getInstance().showNotifyAppRunning(status);
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage jMessage) {
                // On timeout the same message is executed again on the auth client of whichever
                // account is current at that moment.
                jMessage.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }

            @Override
            public void onError(SetStatusResponse response) {
                Log.d(SettingsFragment.TAG, response.toString());
                // With an invalid session the same request object is executed again after
                // REQUEST_WAITING_TIME, and the new status stays in place meanwhile. Any other
                // error rolls the account back to prevStatus.
                if (response.isInvalidSession()) {
                    // retry after a short delay once the session is restored
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                        }
                    }, REQUEST_WAITING_TIME);


                } else {
                    getCurrentAccount().setConnectionStatus(prevStatus);
                }
                // In both branches the account list is asked to redraw; when the fragment is
                // detached, the broadcast goes through the application context instead of the
                // activity.
                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent("update.account.list.items"));
                } else {
                    SUMApplication.app().sendBroadcast(new Intent("update.account.list.items"));
                }

            }
        });

        // Offline is never sent as a request: it is applied by closing the account's connections,
        // so no callback runs and nothing is rolled back in that branch.
        if (!status.equals(ContactsItem.Status.OFFLINE.getValue())) {
            request.execute(getCurrentAccount().getConnections().getAuthClient());
            Log.d(TAG, "Status status:[" + status + "]");

        } else {
            account.getConnections().close();
            Log.d(TAG, "Status OFFLINE all connections are closed");
        }
        // The notification is refreshed with the new status in both branches right away; a later
        // success shows it again.
        NotificationsController.getInstance().showNotifyAppRunning(status);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so returning from one of the screens opened here shows the current
        // account's letter, login, status, balance and avatar.
        mTvLetterAccount.setText(SUMApplication.app().getAccountManager().getCurrentAccount().getAccountLetter());
        mTvNickName.setText(SUMApplication.app().getAccountManager().getCurrentAccount().getLogin());
        mStatus.setUserStatus(ContactsItem.Status.getBy(getCurrentAccount().getConnectionStatus()));
        mTvBalance.setText(SUMApplication.app().getCurrentAccount().getBillingManager().getFormattedBalance());

        String safeNUM = SUMApplication.app().getCurrentAccount().getBillingManager().getFormattedNumber();
        // A null number or null subscription text leaves whatever the view already showed.
        if (safeNUM != null) {
            mTvSafeNUM.setText(safeNUM);
        }

        String subscription = SUMApplication.app().getAccountManager().getCurrentAccount().keySubscriptionFormatted();

        mConfirmAvatar();

        if (subscription != null) {
            mPurchaseEndDate.setText(subscription);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView normally runs first and nulls both fields, so these branches only
        // unregister receivers it left registered.
        if (brRefreshStatus != null) {
            getActivity().unregisterReceiver(brRefreshStatus);
        }
        if (brRefreshAvatar != null) {
            getActivity().unregisterReceiver(brRefreshAvatar);
        }
    }

    /**
     * Dispatches on the clicked view's id, and an id with no case does nothing. Most cases start
     * the activity returned by that class's getInstance for the hosting activity.
     */
    View.OnClickListener defaultOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case (R.id.fragment_settings_ll_key_setup):
                    // Before opening key setup, clears the selected opponent and the group-dialog
                    // flag held in static state.
                    Opponents.setOpponent(null);
                    MainActivity.setGroupDialog(false);
                    startActivity(KeySetupActivity.getInstance(getActivity()));
                    break;
                case (R.id.fragment_settings_ll_pincode_setting):
                    startActivity(PinCodeSettingActivity.getInstance(getActivity()));
                    break;
                case (R.id.fragment_settings_ll_account_manager):
                    startActivity(AccountManagerActivity.getInstance(getActivity()));
                    break;
                case (R.id.fragment_settings_ll_authorization):
                    startActivity(QrAuthirizationActivity.getInstance(getActivity()));
                    break;
                case (R.id.fragment_settings_inviting):
                    startActivity(InviteActivity.getInstance(getActivity()));
                    break;
                case (R.id.fragment_settings_ll_app_setting):
                    startActivity(SettingActivity.getInstance(getActivity()));
                    break;
                case (R.id.settings_fragment_edit_user_profile):
                    startActivity(UserProfileActivity.getInstance(getActivity()));
                    break;
                case (R.id.settings_manage_balance):
                    startActivity(AccountBalanceActivity.getInstance(getActivity()));
                    break;
                // The overview button opens a dialog fragment rather than an activity.
                case (R.id.settings_ib_overview):
                    showDialog();
                    break;
                case (R.id.fragment_settings_ll_go_to_purchase):
                    startActivity(BuySubscription.getInstance(getActivity()));
                    break;
                case (R.id.fragment_settings_ll_platform_security):
                    startActivity(PlatformSecurityActivity.getInstance(getActivity()));
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the same activity the receiver was registered on, then nulls the field.
        // Unregistering the same receiver twice would throw IllegalArgumentException.
        if (brRefreshStatus != null) {
            getActivity().unregisterReceiver(brRefreshStatus);
            brRefreshStatus = null;
        }
        if (brRefreshAvatar != null) {
            getActivity().unregisterReceiver(brRefreshAvatar);
            brRefreshAvatar = null;
        }
    }

    /**
     * Returns whatever account the account manager currently holds. mConfirmAvatar checks it for
     * null; most other callers here do not.
     */
    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    @Override
    public void onChange(ContactsItem.Status status) {
        Log.d(TAG, "Status is selected:[" + status.getValue() + "]");
        sendStatusToServer(status);
    }

    private void showDialog() {
        // Shows the dialog through a new transaction under the tag "dialog".
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        NumberDialogFragment.newInstance().show(ft, "dialog");
    }

    /**
     * Builds a diagnostic message for OkDialog with the current node and, for each of the auth,
     * messages and contacts clients, two connection flags: the isRealConnected result followed by
     * the isConnectedSUM field.
     */
    private class BuildVersionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AccountConnections connections = SUMApplication.app().getAccountManager().getCurrentAccount().getConnections();
            OkDialog okDialog = new OkDialog(getActivity(), "Node info", "Node: " + getCurrentAccount().getCurrentNode()
                    + "\n\n" +
                    "auth: "+connections.getAuthClient().isRealConnected()+" "+connections.getAuthClient().isConnectedSUM + "\n\n" +
                    "mess: "+connections.getMessagesClient().isRealConnected()+" "+connections.getMessagesClient().isConnectedSUM + "\n\n" +
                    "cont: "+connections.getContactsClient().isRealConnected() + " "+connections.getContactsClient().isConnectedSUM + "\n");
            okDialog.show();
        }
    }
}
