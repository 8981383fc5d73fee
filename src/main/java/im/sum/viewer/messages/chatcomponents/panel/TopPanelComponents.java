/*
 * Binds the chat screen's header views, fills them from the open contact or group, and handles
 * taps on the back, avatar and call buttons. The constructor looks up every view in the activity
 * and wires the listeners, so it must run after the activity's layout is set and after its right
 * slider components exist. The activity calls the other methods to switch the header between
 * crypto and plain styling, hide or show the opponent's avatar and nick, and set the status icon
 * and read-only notice. The call button starts an outgoing audio call after a short delay.
 */
package im.sum.viewer.messages.chatcomponents.panel;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.chat.InternetUtils;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.configuration.Resources;
import im.sum.data_types.GroupData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.SToast;
import im.sum.viewer.contacts.AvatarViewer;
import im.sum.viewer.messages.ChatMessagesActivity;

public class TopPanelComponents implements View.OnClickListener {
    private final ChatMessagesActivity activity;
    private ImageButton btnBack;
    private ImageView mIvReceipientAvatar;
    private TextView mTvRecepientName;
    private ImageView mIvP2P;
    private ImageView mIvContactStatus;
    private ImageView mImageViewBackgroundCrypto;
    public TextView mTvStatusMessage;
    public ImageView mIvScreenKillerStatus;
    private ImageButton sliderBtn;
    private ImageButton mCall;

    public TopPanelComponents(ChatMessagesActivity activity) {
        this.activity = activity;
        btnBack = (ImageButton) activity.findViewById(R.id.top_back);
        mIvReceipientAvatar = (ImageView) activity.findViewById(R.id.top_avatar);
        mTvRecepientName = (TextView) activity.findViewById(R.id.top_name);
        mIvP2P = (ImageView) activity.findViewById(R.id.top_p2p);
        mIvContactStatus = (ImageView) activity.findViewById(R.id.top_status);
        mImageViewBackgroundCrypto = (ImageView) activity.findViewById(R.id.top_background);
        mTvStatusMessage = (TextView) activity.findViewById(R.id.top_status_message);
        mIvScreenKillerStatus = (ImageView) activity.findViewById(R.id.top_screen_killer);
        sliderBtn = (ImageButton) activity.findViewById(R.id.top_menu);
        mCall = (ImageButton) activity.findViewById(R.id.top_call);

        // The menu button reuses the slider's listener, which is why the right slider components
        // must be built first.
        sliderBtn.setOnClickListener(activity.rightSliderComponents.getSliderListener());
        // set recepient name

        mTvRecepientName.setText(MainActivity.getContactsNick());
        // Marquee scrolling only runs on a single-line TextView that is selected, so long names
        // scroll instead of being cut off.
        mTvRecepientName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mTvRecepientName.setSelected(true);
        mTvRecepientName.setSingleLine(true);

        // Calls are offered for every contact except this one fixed login.
        if (MainActivity.getContactsLogin().equals("SafeUM")) {
            mCall.setVisibility(View.GONE);
        } else {
            mCall.setVisibility(View.VISIBLE);
        }
        mCall.setOnClickListener(this);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.messagesComponents.hideKeyboard();
                activity.onBackPressed();
            }
        });
        mIvReceipientAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AvatarViewer.class);
                activity.startActivity(intent);
            }
        });

    }

    public TextView getmTvRecepientName() {
        return mTvRecepientName;
    }

    /**
     * Switches three parts together: the header background, the in-chat menu icon and the crypto
     * label. The last two are looked up at call time rather than kept in fields.
     */
    public void mDiaplayCryptoParams() {
        if (activity.isCryptoChat()) {
            mImageViewBackgroundCrypto.setImageResource(R.drawable.chat_header_bg_crypto);
            ((ImageView) activity.findViewById(R.id.menu_in_messages_bt)).setImageResource(R.drawable.ic_chat_menu_crypto);
            ((TextView) activity.findViewById(R.id.top_crypto_label)).setVisibility(View.VISIBLE);
        } else {
            mImageViewBackgroundCrypto.setImageResource(R.drawable.chat_header_bg_plain);
            ((ImageView) activity.findViewById(R.id.menu_in_messages_bt)).setImageResource(R.drawable.ic_chat_menu_plain);
            ((TextView) activity.findViewById(R.id.top_crypto_label)).setVisibility(View.GONE);
        }
    }

    public void statusMessageShow() {
        mTvStatusMessage.setText(activity.getResources().getString(R.string.chat_read_only_notice));
        mTvStatusMessage.setVisibility(View.VISIBLE);
    }

    public void setBackGroundCryptoView() {
        mImageViewBackgroundCrypto.setImageResource(R.drawable.chat_header_bg_crypto);
    }

    public void hideOpponentAvatar() {
        mIvReceipientAvatar.setImageDrawable(Resources.Avatar.HIDE_CONTACT);
    }

    public void setOpponentAvatar(Drawable avatar) {
        mIvReceipientAvatar.setImageDrawable(avatar);
    }

    /**
     * Takes a drawable resource id, which is set directly as the status icon.
     */
    public void setContactStatus(int connectionStatusNumber) {
        mIvContactStatus.setImageResource(connectionStatusNumber);
    }

    public boolean isOpponentAvatarHiden() {
        // Returns true when the avatar view exists and currently shows anything other than the
        // hide-contact drawable, that is, when the avatar is visible.
        return mIvReceipientAvatar != null && !mIvReceipientAvatar.getDrawable().equals(Resources.Avatar.HIDE_CONTACT);
    }

    public void contactStatusInvisible() {
        mIvContactStatus.setVisibility(View.INVISIBLE);
    }

    public void statusMessageInvisible() {
        mTvStatusMessage.setVisibility(View.INVISIBLE);
    }

    public void hideOpponentNick() {
        // show only the first and last characters of the nick
        String nick = MainActivity.getContactsNick();
        // Worked example: the nick "Alexander" is shown as "A*****r", and the one-letter nick "Z"
        // as "Z*****Z".
        mTvRecepientName.setText(
                MainActivity.getContactsNick().substring(0, 1) +
                        "*****" +
                        nick.substring(nick.length() - 1));
        mTvRecepientName.invalidate();
    }

    public void setOpponentName(String contactsNick) {
        mTvRecepientName.setText(contactsNick);
    }

    @Override
    public void onClick(View v) {
        // With no connection, only a short toast is shown and no call is attempted.
        if (!InternetUtils.isInternetAvailable(SUMApplication.app())) {
            SToast.showFast(SUMApplication.app().getResources().getString(R.string.no_internet));
        } else {
            // A call is only placed when the contact's login does not match one of the user's own
            // accounts held by the account manager.
            if (SUMApplication.app().getAccountManager().getAccount(MainActivity.getContactsLogin()) == null) {
                Intent intent = AudioCallActivity.getOutIntent(MainActivity.getContactsLogin(), getClass());
                // For a group dialog, the room id is added as GROUP_ROOM_ID when the current
                // account knows the group; an unknown group leaves the intent without it.
                if (MainActivity.isGroupDialog()) {
                    Account account =  SUMApplication.app().getAccountManager().getCurrentAccount();
                    Optional<GroupData> opGroup = Optional.fromNullable(account.getGroup(MainActivity.getContactsLogin()));
                    if (opGroup.isPresent()) {
                        intent.putExtra("GROUP_ROOM_ID", opGroup.get().getRoomID());
                    }
                }
                // The Handler is created on the click's thread, the UI thread, so the activity
                // starts there 120 ms after the tap.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                }, 120);
            }
        }
    }
}
