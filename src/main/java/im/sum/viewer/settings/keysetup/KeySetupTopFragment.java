/*
 * Top-container fragment for the set-key screen that shows the current account's letter and login,
 * read from the application's account manager each time the view is created.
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

public class KeySetupTopFragment extends Fragment {

    private TextView mTvLetter, mTvNick;
    View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout params on the XML root are ignored and the
        // container supplies its own when it attaches the view.
        v = inflater.inflate(R.layout.key_setup_top_fragment, null);
        mTvNick=(TextView) v.findViewById(R.id.key_setup_account_nick);
        mTvLetter=(TextView) v.findViewById(R.id.key_setup_account_letter);
            mTvLetter.setText(getCurrentAccout().getAccountLetter());
            mTvNick.setText(getCurrentAccout().getLogin());
        return v;
    }

    private Account getCurrentAccout() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }
}
