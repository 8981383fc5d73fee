/*
 * Shows the current account's letter and login at the top of the anti-bot step, read from the
 * application's account manager when the view is created.
 */
package im.sum.viewer.settings.keysetup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.sum.chat.R;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

public class KeyUntiBotTopFragment extends Fragment {

    private TextView mTvLetter;
    private TextView mTvNick;
    private View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.f_content_keyverify_top, null);

        mTvNick = (TextView) v.findViewById(R.id.tv_nick);
        mTvLetter = (TextView) v.findViewById(R.id.tv_letter);

        mTvLetter.setText(getCurrentAccout().getAccountLetter());
        mTvNick.setText(getCurrentAccout().getLogin());

        return v;
    }

    /**
     * Looked up on every call, so each setter reads whichever account is current at that moment.
     */
    private Account getCurrentAccout() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }
}
