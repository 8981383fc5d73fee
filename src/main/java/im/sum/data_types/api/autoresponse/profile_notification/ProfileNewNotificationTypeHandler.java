/*
 * Handles a server notification about one user's profile, reading the user name and event type
 * from the "data" object. If the user is already a contact, the type decides the update: refresh
 * the whole contact list, mark the contact as pending authorization, restore it to "auth", or
 * delete it with its chat and call entries. A contacts-update broadcast is then sent. If the user
 * is unknown, a placeholder contact is added and broadcast at once, and an avatar request fills in
 * its picture later. The account's unadded-contacts counter is changed only through the two tab
 * helpers, which count only "getauth" and "setauth" contacts.
 */
package im.sum.data_types.api.autoresponse.profile_notification;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.api.contact.contactlist.AvatarRequest;
import im.sum.data_types.api.contact.contactlist.AvatarResponse;
import im.sum.data_types.api.contact.contactlist.ContactListRequest;
import im.sum.notifications.AuthNotificationPlayer;
import im.sum.notifications.NotificationsController;
import im.sum.p2p.CallItem;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.contacts.ContactListRequestExtended;

import java.util.List;

import org.json.JSONObject;

public class ProfileNewNotificationTypeHandler implements ProfileUpader {

    final String TYPE_AUTH = "auth";
    final String TYPE_GET_AUTH = "getauth";
    final String TYPE_SET_AUTH = "setauth";
    final String TYPE_BLOCK = "blocked";
    final String TYPE_UNBLOCK = "unblock";
    final String TYPE_DELETE = "delete";
    final String DATA = "data";
    final String TYPE = "type";
    final String USER = "user";
    String LOG_TAG = ProfileNewNotificationTypeHandler.class.getSimpleName();

    @Override
    public void process(Account account, JSONObject jsonAnswer) {
        Log.d(LOG_TAG, jsonAnswer.toString());
        try {
            // A missing "data", "user" or "type" key throws JSONException. The outer catch logs
            // it, and the notification is then dropped with nothing changed.
            JSONObject notificationData = jsonAnswer.getJSONObject(DATA);
            String username = notificationData.getString(USER);
            String type = notificationData.getString(TYPE);

            // A null result means the user is not in the contact list, so the else branch creates
            // a new contact instead of updating one.
            Contact contact = account.getContact(username);

            if (contact != null) {
                Log.d(LOG_TAG, username + " " + type);
                // The intent is created before the type checks so the delete branch can add extras
                // to it before the single broadcast below.
                Intent intent = new Intent("im.sum.chat.MainActivity.UpdateContacts");

                // An "auth" event leaves the local contact alone and re-fetches the full contact
                // list from the server instead.
                if (type.contentEquals(TYPE_AUTH))
                    sendContactListRequest(account);

                // The pending type is stored on the contact before the counter helper runs,
                // because the helper reads the contact's current type.
                if (type.contentEquals(TYPE_GET_AUTH) | type.contentEquals(TYPE_SET_AUTH)) {
                    Log.d(LOG_TAG, "BEFORE" + contact.getNickname());
                    contact.setType(type);
                    incrementTabNotificator(account, contact);
                    Log.d(LOG_TAG, "AFTER");

                }

                // An unblock is recorded as the plain "auth" type, not as "unblock".
                if (type.contentEquals(TYPE_UNBLOCK)) {
                    contact.setType(TYPE_AUTH);
                }

                if (type.contentEquals(TYPE_DELETE)) {
                    account.getContactsController().remove(contact);
                    // The decrement checks the contact's own stored type, so deleting a contact
                    // that was not pending leaves the counter as it is.
                    decrementTabNotificator(account, contact);

                    account.removeChatOpponent(username);
                    List<CallItem> callItemList = account.getCallsController().getCallItems();
                    // The index steps back after each removal so the entry that shifts into slot i
                    // is checked too. With opponents [a, a, b] and username a, i=0 removes one
                    // entry, goes to -1 and then back to 0, and removes the second, leaving [b].
                    int i = 0;
                    try {
                        for (; i < callItemList.size(); ++i) {
                            if (username.contentEquals(account.getCallsController().getCallItems().get(i).getOpponent())) {
                                callItemList.remove(i);
                                i--;
                            }
                        }
                    } catch (Exception e) {
                        // A failure while scanning calls is only logged, and the rest of the
                        // delete still runs.
                        Log.d("LogDelCall", "exception " + e);
                    }
                    // Chat views are told to refresh because the chat opponent was removed above,
                    // and the calls adapter is notified after its list has changed.
                    Intent intentUpdateMessages = new Intent("im.sum.chat.MainActivity.UpdateMessages");
                    SUMApplication.app().getApplicationContext().sendBroadcast(intentUpdateMessages);
                    account.getCallsController().notifyAdapter();
                    // These extras let the receiver of UpdateContacts tell a deletion apart from a
                    // plain refresh and know which user was removed.
                    intent.putExtra("contactDeleted", true);
                    intent.putExtra("contactUsername", username);
                }
                SUMApplication.app().sendBroadcast(intent);
            } else {
                Log.d(LOG_TAG, "type " + type + " " + jsonAnswer.toString());
                // Only an incoming "getauth" request plays the sound and shows a system
                // notification. The contact is created for every type.
                if (type.contentEquals(TYPE_GET_AUTH)) {
                    AuthNotificationPlayer.getInstance().play();
                    NotificationsController.getInstance().showAuthNotification(username, account);
                }
                // Placeholder contact: most text fields are a single space. The small black avatar
                // is used for "getauth" and "setauth", and the small white one for every other
                // type.
                final Contact finalContact = new Contact(
                        username,
                        " ",
                        type,
                        " ",
                        " ",
                        " ",
                        " ",
                        " ",
                        " ",
                        " ",
                        " ",
                        " ",
                        " ",
                        false,
                        " ",
                        null,
                        null,
                        !type.equals(TYPE_GET_AUTH) && !type.equals(TYPE_SET_AUTH) ?
                                Resources.Avatar.SMALL_WHITE : Resources.Avatar.SMALL_BLACK,
                        ""
                );
                // A user name that is a valid phone number gives PHONE, and any other name gives
                // SUM.
                finalContact.setLocalType(setContactType(username.trim()));
                account.getContactsController().addContact(finalContact);
                incrementTabNotificator(account, finalContact);

                // The broadcast goes out before the avatar arrives, so the list shows the new
                // contact right away with its placeholder picture.
                Intent intent = new Intent("im.sum.chat.MainActivity.UpdateContacts");
                SUMApplication.app().sendBroadcast(intent);


                AvatarRequest avatarRequest = new AvatarRequest();
                avatarRequest.setParameters(AvatarRequest.Struct.WHOSE_AVATAR, username);
                avatarRequest.setCallBack(new AbstractInvoker<AvatarResponse>() {
                    @Override
                    public void onSuccess(AvatarResponse response) {
                        if (!response.isEmpty()) {
                            // A 17 KB (17408-byte) scratch buffer that BitmapFactory uses while
                            // decoding.
                            byte[] byteArrayForBitmap = new byte[1024 * 17];
                            final BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inTempStorage = byteArrayForBitmap;
                            // The avatar comes Base64-encoded in the response's DATA parameter.
                            byte[] avatarInBytes_Decoded = Base64.decode(response.getParameter(AvatarResponse.Struct.DATA), Base64.DEFAULT);
                            final BitmapDrawable avatar = new BitmapDrawable(null, BitmapFactory.decodeByteArray(avatarInBytes_Decoded, 0, avatarInBytes_Decoded.length, opt));
                            // Bytes that are not an image decode to null; the placeholder stays.
                            if (avatar.getBitmap() == null) {
                                return;
                            }
                            // The same Contact object that was already added is updated, then
                            // saved under its user name and pushed back through the controller so
                            // views pick up the new picture.
                            finalContact.setAvatar(avatar);

                            Utils.saveAvatarToStorage(finalContact.getUserName(), avatar);

                            account.getContactsController().updateContact(finalContact);
                        }
                    }
                });
                avatarRequest.execute(account.getConnections().getContactsClient());
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "CRASH " + e.toString());
            // Writes the class name and a line number taken from the current thread's stack, along
            // with the exception.
            Utils.writeLog("error: " + getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
        }
    }

    /**
     * The reply is handled by a ContactListRequestExtended bound to this account.
     */
    private void sendContactListRequest(Account account) {
        ContactListRequest contactRequest = new ContactListRequest();
        contactRequest.setCallBack(new ContactListRequestExtended(account));
        contactRequest.execute(account.getConnections().getContactsClient());
    }

    /**
     * Returns the type and sets nothing. For example, a login that passes the phone-number check
     * maps to PHONE.
     */
    public Contact.LocalType setContactType(String login) {
        if (Utils.isPhoneNumberValid(login)) {
            return Contact.LocalType.PHONE;
        } else {
            return Contact.LocalType.SUM;
        }
    }

    /**
     * The counter goes up only for "getauth" and "setauth" contacts.
     */
    private void incrementTabNotificator(Account account, Contact item) {
        if (item.getType().equals("getauth") || item.getType().equals("setauth"))
            account.setUnAddedContacts(account.getUnAddedContacts() + 1);
    }

    /**
     * Never drops below zero: a count of 3 becomes 2, and a count of 0 stays 0.
     */
    private void decrementTabNotificator(Account account, Contact item) {
        Log.d("decrementTabNotificator", "decrementTabNotificator");
        if (item.getType().equals("getauth") || item.getType().equals("setauth")) {
            int unAddedConatcs = account.getUnAddedContacts();
            account.setUnAddedContacts(unAddedConatcs <= 0 ? 0 : --unAddedConatcs);
        }
    }

}
