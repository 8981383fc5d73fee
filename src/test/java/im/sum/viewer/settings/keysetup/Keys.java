/*
 * Shared helpers for the key tests. One opens the key set-up screen from settings. The other acts
 * as the account's other device: it makes a key pair from the login and passphrase, asks the auth
 * server for a check value, signs that value, and sends the public key with the signature. The two
 * requests are chained through their success callbacks, and the helper blocks on a one-slot flag
 * until the second one succeeds.
 */
package im.sum.viewer.settings.keysetup;

import im.sum.Ui;
import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.auth.crypto.GetCheck;
import im.sum.data_types.api.auth.crypto.GetCheckResponse;
import im.sum.data_types.api.auth.crypto.SetKeyRequest;
import im.sum.data_types.api.auth.crypto.SetKeyResponse;
import im.sum.store.Account;
import im.sum.viewer.settings.SettingsSteps;

/** What the key tests share: the key set-up screen, and a key set on the account's other device. */
final class Keys {

    private Keys() {
    }

    static KeySetupActivity openKeySetup(MainActivity main) {
        SettingsSteps.settingsRow(main, R.id.fragment_settings_ll_key_setup);
        return Ui.next(KeySetupActivity.class);
    }

    /** What the account's other device did: a key made from its passphrase, signed and set. */
    static void setKeyElsewhere(Account account, String passphrase) {
        CryptoParameters keys = new CryptoParameters();
        // The seed is the login followed directly by the passphrase, so "lockuser" with "right
        // phrase" gives "lockuserright phrase".
        keys.generate(account.getLogin() + passphrase);
        // A one-element array lets the anonymous callback change a value that a captured local
        // cannot hold, since captured locals must be effectively final.
        boolean[] done = new boolean[1];
        GetCheck check = new GetCheck();
        check.setCallBack(new AbstractInvoker<GetCheckResponse>() {
            @Override
            public void onSuccess(GetCheckResponse response) {
                SetKeyRequest set = new SetKeyRequest();
                set.setKey(keys.getPublicJSONKey());
                // The signature covers the value GetCheck returned, which is why SetKeyRequest is
                // only built inside GetCheck's success callback.
                set.setSignature(keys.getSignature(response.getValue()));
                set.setCallBack(new AbstractInvoker<SetKeyResponse>() {
                    @Override
                    public void onSuccess(SetKeyResponse response) {
                        done[0] = true;
                    }
                });
                set.execute(account.getConnections().getAuthClient());
            }
        });
        check.execute(account.getConnections().getAuthClient());
        // Only the second request's onSuccess sets the flag, so the wait ends only after both
        // requests succeed; a failure in either leaves it unset.
        Ui.waitFor("key set elsewhere", () -> done[0]);
    }
}
