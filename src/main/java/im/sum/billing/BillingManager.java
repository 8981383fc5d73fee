/*
 * Keeps the balance, number and key subscription shown on screen up to date from server replies.
 * refreshAndLoadBillingInfo sends a refresh request and, on success, loads billing data and key
 * info. getBillingInfo stores balance and number in AccountBalance, and getKeyInfo updates the
 * subscription end and crypto flags on the Account. Both then call updateGraphicBillingInfo, which
 * writes the formatted values, on the main thread, into whichever views the shared
 * GraphicReferenceStorage holds. Every request goes through the account's auth client.
 */
package im.sum.billing;

import android.os.Handler;
import android.os.Looper;

import im.sum.apihandler.AbstractInvoker;
import im.sum.billing.data_types.AccountBalance;
import im.sum.billing.data_types.GraphicReferenceStorage;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.billing.GetBillingDataRequest;
import im.sum.data_types.api.billing.GetBillingDataResponse;
import im.sum.data_types.api.billing.RefreshBillingDataRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.KeyExistRequest;
import im.sum.data_types.api.security.KeyExistResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

public class BillingManager {
    public static final String TAG = BillingManager.class.getSimpleName();
    /**
     * Milliseconds, passed to postDelayed in refreshBillingWithDelay.
     */
    private final int BILLING_REFRESH_DELAY = 6000; // 6sec
    private AccountBalance accountBalance;
    private GraphicReferenceStorage graphicReferenceStorage;
    private Account account;

    public BillingManager(Account account) {
        this.account = account;

        accountBalance = new AccountBalance();
        // Shared view holder from the application; its views may be null when their screen isn't
        // shown, which updateGraphicBillingInfo checks.
        graphicReferenceStorage = SUMApplication.app().getGraphicReferenceStorage();
    }

    public String getFormattedBalance() {
        return accountBalance.getFormattedBalance();
    }

    public String getFormattedNumber() {
        return accountBalance.getFormattedNumber();
    }

    /*
    *
    *load billing data
    *
    */
    public void getBillingInfo() {
        GetBillingDataRequest getBillingDataRequest = new GetBillingDataRequest();

        // onSuccess runs on the main thread after the background step, so the stored values are
        // set before the UI update is posted.
        getBillingDataRequest.setCallBack(new AbstractInvoker<GetBillingDataResponse>() {

            @Override
            public void onSuccess(GetBillingDataResponse response) {
                accountBalance.setAllowedBalance(response.getBalance());
                accountBalance.setNumber(response.getNumber());
                updateGraphicBillingInfo();
            }
        });

        getBillingDataRequest.execute(account.getConnections().getAuthClient());

    }

    /*
    *
    *Actual Refresh on graphic
    *
    */
    public void updateGraphicBillingInfo() {

        // Posting to the main looper lets this be called from any thread, including getKeyInfo's
        // background callback, since views must be touched on the main thread.
        Handler actualRefresh = new Handler(Looper.getMainLooper());
        actualRefresh.post(new Runnable() {

            @Override
            public void run() {
                // Each view is null-checked separately because only some screens may be open; the
                // values are read when the post runs, not when it is queued.
                if (graphicReferenceStorage.getmSettingsBalance() != null) {
                    graphicReferenceStorage.getmSettingsBalance().setText(getFormattedBalance());
                }

                if (graphicReferenceStorage.getmCallActivityBalance() != null) {
                    graphicReferenceStorage.getmCallActivityBalance().setText(getFormattedBalance());
                }

                if (graphicReferenceStorage.getmSettingsNumber() != null) {
                    graphicReferenceStorage.getmSettingsNumber().setText(getFormattedNumber());
                }

                if (graphicReferenceStorage.getmSettingsSubscriptionExpireDate() != null) {
                    graphicReferenceStorage.getmSettingsSubscriptionExpireDate().setText(account.keySubscriptionFormatted());
                }
            }
        });
    }

    /*
    *
    * Refresh and get billing data
    *
    */
    public void refreshAndLoadBillingInfo() {
        RefreshBillingDataRequest refreshBillingDataRequest = new RefreshBillingDataRequest();
        // The reply's content is not read: any success triggers both follow-up requests, and those
        // two run independently of each other.
        refreshBillingDataRequest.setCallBack(new AbstractInvoker() {

            @Override
            public void onSuccess(AbstractJMessage response) {
                getBillingInfo();
                getKeyInfo();
            }
        });

        refreshBillingDataRequest.execute(account.getConnections().getAuthClient());
    }

    /*
    *
    *Call with delay
    *
    */

    public void refreshBillingWithDelay() {
        // new Handler() binds to the calling thread's looper, so the caller must be on a thread
        // with a looper, such as the main thread.
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAndLoadBillingInfo();
            }
        }, BILLING_REFRESH_DELAY);

    }

    /*
    *
    *Obtain new security params from server
    *
    */
    public void getKeyInfo() {
        KeyExistRequest keyExistRequest = new KeyExistRequest();//just request
        keyExistRequest.setCallBack(new AbstractInvoker<KeyExistResponse>() {

            // Handled in onBackground, off the main thread; updateGraphicBillingInfo posts the UI
            // part back. A failed reply changes nothing.
            @Override
            public void onBackground(KeyExistResponse response) {
                if (response.isSuccess()) {
                    account.setKeySubscription(response.getPublicKeyDateEnd());
                    updateGraphicBillingInfo();

                    CryptoParameters cryptParams = account.getCryptParams();
                    cryptParams.setPurchaseActive(response.isPurchaseAvailable());
                    // Read-only is the inverse of isEnable, so a disabled key makes the crypto
                    // params read-only.
                    cryptParams.setReadOnly(!response.isEnable());
                    cryptParams.setReceived(true);
                }
            }

            // Only calls the empty base method, so a timeout leaves account and crypto state
            // unchanged.
            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                super.onResponseTimeOut(request);
            }
        });
        keyExistRequest.execute(account.getConnections().getAuthClient());
    }
}
