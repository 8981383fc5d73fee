/*
 * Shows a confirmation screen after a key is set, picking a compact or tall layout by screen
 * height, and leaves it one second later. If a conversation partner is open and the account holds
 * that contact's public key, crypto mode is turned on for that partner and the chat screen
 * replaces this activity. With no partner or no account, the activity just finishes.
 */
package im.sum.viewer.settings.keysetup;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.sum.chat.R;
import im.sum.data_types.Contact;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.viewer.messages.ChatMessagesActivity;

public class KeySetSuccess extends Fragment {
    private static final String TAG = KeySetSuccess.class.getCanonicalName();
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Configuration config = getResources().getConfiguration();
        // Heights under 515dp use the compact layout, so 480dp picks the 320head variant and 600dp
        // the 480head one.
        if (config.screenHeightDp < 515) {
            view = inflater.inflate(R.layout.fr_settings_keysetup_keysetup_success_320head, null);
        } else {
            view = inflater.inflate(R.layout.fr_settings_keysetup_keysetup_success_480head, null);
        }

        // The handler is created on the main thread in onCreateView and posts the exit one second
        // later; the getActivity check covers the fragment being detached by then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Intent toMessageChat = new Intent(getActivity(), ChatMessagesActivity.class);
                    // New-task plus clear-top lets the chat activity replace any activities above
                    // an existing instance; the extra tells it that the key setup screen came
                    // before.
                    toMessageChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    toMessageChat.putExtra("PreviousActivity", KeySetupActivity.class.toString());
                    Opponents.Opponent opponent = getCurrentOpponent();
                    Account account = getCurrentAccount();
                    if (opponent != null && account != null) {
                        Contact contact = account.getContact(opponent.getLogin());
                        // Only a contact with a public key leads to the chat; if the contact is
                        // missing or has no key, nothing happens and this screen stays.
                        if (contact != null && contact.hasPubKey()) {
                            opponent.setCryptoModeEnabled(true);
                            getActivity().finish();
                            startActivity(toMessageChat);
                        }
                    } else {
                        getActivity().finish();
                    }
                }
            }
        }, 1000);
        return view;
    }

    Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    /**
     * Null when no account is current; otherwise the account's open opponent, which may itself be
     * null.
     */
    Opponents.Opponent getCurrentOpponent() {
        Account account = getCurrentAccount();
        return account == null ? null : account.getOpponents().getCurrentOpponent();
    }
}
