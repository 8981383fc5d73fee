/*
 * Handles the reply to an account's contact-list request. On success it replaces the contact
 * buffers and recounts pending contacts, then sends a dialogs request on the messages connection.
 * It also refreshes call history, posts UI update events, requests avatars and raises the
 * contact-list-received event. Errors and timeouts resend the contact-list request on the contacts
 * connection.
 */
package im.sum.viewer.contacts;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.controllers.HistoryDialogHandler;
import im.sum.data_types.Contact;
import im.sum.data_types.api.contact.contactlist.ContactListRequest;
import im.sum.data_types.api.contact.contactlist.ContactListResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.DialogsRequest;
import im.sum.data_types.api.messagesV2.DialogsResponse;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.event.NotifyArgument;
import im.sum.event.argument.ErrorArgs;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import java.util.Collection;
import java.util.Map;

public class ContactListRequestExtended extends AbstractInvoker<ContactListResponse> {
    private final Account account;

    private AvatarList avatarListCreator;

    /**
     * Callback for the dialogs request sent from onBackground; it reads the enclosing account at
     * call time.
     */
    AbstractInvoker<DialogsResponse> dialogCallBack = new AbstractInvoker<DialogsResponse>() {

        @Override
        public void onSuccess(final DialogsResponse response) {
            super.onSuccess(response);
            HistoryDialogHandler notifyHelper = new HistoryDialogHandler(SUMApplication.app());
            notifyHelper.notify(response, account);
        }

        @Override
        public void onResponseTimeOut(AbstractJMessage request) {
            // Each timeout sets the wait to 3000 ms and resends the same request, so retries go on
            // as long as timeouts occur.
            request.setWaitingTime(3000L);
            request.execute(account.getConnections().getMessagesClient());
        }
    };

    public static void reportException(ContactListResponse errorResponse, Exception exception) {
        EventController.getInstance().onEvent(EventType.ERROR, ErrorArgs.newBuilder()
                .exception(exception)
                .reason("response: " + errorResponse)
                .sorces(ContactListRequest.class)
                .build()
        );
    }

    /**
     * Type "auth" gets the small white avatar and any other type, null included, the black one;
     * the choice is set on the contact and stored under its user name.
     */
    protected static void setDefaultAvatar(Contact contact) {
        if ("auth".equals(contact.getType())) {
            contact.setAvatar(Resources.Avatar.SMALL_WHITE);
            Utils.saveAvatarToStorage(contact.getUserName(), Resources.Avatar.SMALL_WHITE);
        } else {
            contact.setAvatar(Resources.Avatar.SMALL_BLACK);
            Utils.saveAvatarToStorage(contact.getUserName(), Resources.Avatar.SMALL_BLACK);
        }
    }

    public ContactListRequestExtended(Account account) {
        this.account = account;
        this.avatarListCreator = new AvatarList(account);
    }

    @Override
    public void onBackground(ContactListResponse response) {
        if (response.isSuccess()) {
            // Buffers are rebuilt only when a buffer already exists; otherwise the contacts are
            // skipped but the dialog, history and notification steps below still run.
            if (account.getContactsController().getContactsBuffer() != null) {
                Map<String, Contact> phoneContactsList = response.getPhoneContacts();
                Map<String, Contact> busynessContactsList = response.getContacts();
                Collection<Contact> allContact = phoneContactsList.values();
                allContact = busynessContactsList.values();
                // Clearing first makes the new maps replace the previous contents rather than
                // merge into them.
                account.getContactsController().clearBuffers();
                account.getContactsController().addPhoneContacts(phoneContactsList);
                account.getContactsController().addContacts(busynessContactsList);
                checkUnAddedContacts(account, allContact);

            }

            // The dialogs request is sent only after a successful contact list, and its reply goes
            // to dialogCallBack.
            DialogsRequest dialogRequest = new DialogsRequest();
            dialogRequest.setCallBack(dialogCallBack);
            dialogRequest.execute(account.getConnections().getMessagesClient());
            account.getCallsController().updateHistory();

            StaticData.isSynchronization = false;
            NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.UpdateContacts").build().notifying();
            NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.UpdateMessages").build().notifying();
            avatarListCreator.requestAvatar(response);
            finishContactsLoading();
        }
    }

    private void checkUnAddedContacts(Account account, Collection<Contact> allContact) {
        // Resetting to zero makes this a fresh count: two "getauth" contacts and one "setauth"
        // give 3.
        account.setUnAddedContacts(0);
        for (Contact contact : allContact) {
            if ("getauth".equals(contact.getType()) || "setauth".equals(contact.getType())) {
                account.setUnAddedContacts(account.getUnAddedContacts() + 1);
            }
        }
    }

    public void finishContactsLoading() {
        EventController.getInstance().onEvent(EventType.RECEIVE_CONTACTLIST);
    }

    @Override
    public void onResponseTimeOut(AbstractJMessage request) {
        // A timed-out request is resent unchanged on the contacts connection, with no added wait
        // or retry limit.
        request.execute(account.getConnections().getContactsClient());
    }

    @Override
    public void onError(ContactListResponse response) {
        // A failed response starts a new request with this object as callback, so a later success
        // passes through onBackground again.
        ContactListRequest request = new ContactListRequest();
        request.setCallBack(this);
        request.execute(account.getConnections().getContactsClient());
    }

}
