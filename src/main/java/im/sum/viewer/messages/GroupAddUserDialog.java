/*
 * Asks the user to confirm an authorization request to a contact and, on yes, sends an AuthRequest
 * through the current account's contacts client. The constructor shows the YesNoDialog at once.
 * Success sets the given status TextView to the auth notification text, an error shows a toast,
 * and a response timeout executes the same request again.
 */
package im.sum.viewer.messages;

import android.content.Context;
import android.widget.TextView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.R;
import im.sum.data_types.api.contact.contactlist.AuthRequest;
import im.sum.data_types.api.contact.contactlist.AuthResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.SUMApplication;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.YesNoDialog;
import im.sum.viewer.list_adapters.GroupContactsAdapter;

public class GroupAddUserDialog {
    Context context;
    String contact;
    TextView mTvOwnerStatus;

    public GroupAddUserDialog(TextView mTvOwnerStatus, final Context context, String contact, GroupContactsAdapter adapter) {
        this.context = context;
        this.contact = contact;
        this.mTvOwnerStatus = mTvOwnerStatus;
        showDialog();
    }

    private void showDialog() {
        // The request is built only inside the yes action, so declining sends nothing.
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                createAuthRequest(contact);
            }
        };
        YesNoDialog dialog = new YesNoDialog(context, context.getString(R.string.str_authrequest), context.getString(R.string.want_to_add_user), authRunnable);

        dialog.show();
    }

    private void createAuthRequest(String contact) {

        final AuthRequest addRequest = new AuthRequest();
        addRequest.setParameters(AuthRequest.Struct.CONTACT_LOGIN, contact);
        addRequest.setCallBack(new AbstractInvoker<AuthResponse>() {
            @Override
            public void onSuccess(AuthResponse response) {
                mTvOwnerStatus.setText(R.string.auth_notify);
            }
            @Override
            public void onError(AuthResponse response) {
                SToast.showFast(context.getString(R.string.auth_error));
            }
            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                // Every timeout resends the same request object; this callback sets no retry
                // limit.
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
            }
        });

        addRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getContactsClient());
    }
}
