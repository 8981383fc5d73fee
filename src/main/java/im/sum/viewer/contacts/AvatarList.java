/*
 * Fills in real avatars for the account's contacts, one contact at a time. requestAvatar creates
 * an iterator over the contact buffer's keys and getNextAvatar advances it. Contacts still showing
 * one of the two small default avatars first try local storage, then an AvatarRequest to the
 * server. The request's callback stores the decoded image and resumes the walk. Each found avatar
 * is written into the matching contact row and message row, and the adapters are refreshed on the
 * main looper. The iterator and current contact are shared fields, so a second requestAvatar
 * replaces the walk in progress.
 */
package im.sum.viewer.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.MessagesItem;
import im.sum.data_types.api.contact.contactlist.AvatarRequest;
import im.sum.data_types.api.contact.contactlist.AvatarResponse;
import im.sum.data_types.api.contact.contactlist.ContactListResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.utils.Log;
import im.sum.viewer.messages.MessagesFragment;

import java.util.Iterator;

class AvatarList {

    public static final String TAG = Resources.Avatar.class.getSimpleName();
    private Contact contact;
    private Account account;
    private Iterator<String> contactIterator;

    public AvatarList(Account account) {
        this.account = account;
    }

    /**
     * The response is used only to report a failure while starting the walk.
     */
    void requestAvatar(ContactListResponse response) {
        try {
            contactIterator = account.getContactsController().getContactsBuffer().keySet().iterator();
            getNextAvatar();
        } catch (Exception e) {
            Log.d(TAG, Utils.fullStackTrace(e));
            ContactListRequestExtended.reportException(response, e);
        }
    }

    // Walks the contacts one by one; a server request continues the walk from its callback.
    private void getNextAvatar() {
        // The walk ends without a callback when no keys remain.
        if (contactIterator.hasNext()) {
            contact = account.getContact(contactIterator.next());
            if (contact != null) {
                Log.d(TAG, contact.toString());
                // Drawables are compared by constant state, so only contacts whose avatar is the
                // small black or small white default are looked up. Every other contact is
                // skipped.
                if ((Resources.Avatar.SMALL_BLACK.getConstantState().equals(contact.getAvatar().getConstantState())) ||
                        contact.getAvatar().getConstantState().equals(Resources.Avatar.SMALL_WHITE.getConstantState())) {
                    Log.d(TAG, "saved: " + contact.getUserName());

                    long starttime = System.currentTimeMillis();
                    Drawable avaFromFile = Utils.getAvatarFromStorage(contact.getUserName());
                    long l = System.currentTimeMillis() - starttime;

                    if (avaFromFile != null) {
                        contact.setAvatar(avaFromFile);
                        updateContactAvatar(contact.getUserName(), avaFromFile);
                        updateMessageAvatar(contact.getUserName(), avaFromFile);
                        // Local hits and skips continue synchronously, so a run of them recurses
                        // once per contact.
                        getNextAvatar();
                    } else {
                        Log.d("SaveAvatar", "req for: " + contact.getUserName());
                        AvatarRequest avatarRequest = new AvatarRequest();
                        avatarRequest.setParameters(AvatarRequest.Struct.WHOSE_AVATAR, contact.getUserName());
                        avatarRequest.setCallBack(onAvatarCallBack);
                        // The walk pauses here. It resumes only when onAvatarCallBack calls
                        // getNextAvatar.
                        avatarRequest.execute(account.getConnections().getContactsClient());
                    }
                } else {
                    Log.d(TAG, "default: " + contact.getUserName());
                    getNextAvatar();
                }
            } else {
                getNextAvatar();
            }
        }
    }

    private BitmapDrawable decodeAvatar(AvatarResponse response) {
        BitmapDrawable avatar;
        try {
            // A 17408-byte scratch buffer (16 KB plus 1 KB) is passed to BitmapFactory for
            // decoding.
            byte[] byteArrayForBitmap = new byte[16*1024+1*1024];
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inTempStorage = byteArrayForBitmap;
            // Invalid Base64 throws, and the catch below turns it into a null result.
            byte[] avatarByteArray = Base64.decode(response.getParameter(AvatarResponse.Struct.DATA), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(avatarByteArray, 0, avatarByteArray.length, opt);
            // BitmapFactory returns null for data it cannot decode, which also gives null here.
            avatar = bitmap != null ? new BitmapDrawable(null, bitmap) : null;

        } catch (Exception e) {
            Log.d("AvatarReques", " catch" + response.isEmpty());
            avatar = null;
        }
        return avatar;
    }

    /**
     * onBackground decodes into the avatar field and sets the contact's avatar, and onSuccess then
     * pushes the contact's avatar to the visible rows. Both rely on the contact field set by
     * getNextAvatar.
     */
    private AbstractInvoker<AvatarResponse> onAvatarCallBack = new AbstractInvoker<AvatarResponse>() {
        private BitmapDrawable avatar;

        @Override
        public void onBackground(AvatarResponse response) {
            Log.d("AvatarReques", "onBackground: " + response.getParameter(AvatarResponse.Struct.ID));
            // Success with data that decodes is saved to storage and set on the contact. Success
            // that is empty or does not decode sets the default avatar. An unsuccessful response
            // leaves the contact unchanged.
            if (response.isSuccess() && !response.isEmpty()) {
                avatar = decodeAvatar(response);
                if (avatar != null) {
                    Utils.saveAvatarToStorage(contact.getUserName(), avatar);
                    contact.setAvatar(avatar);
                } else {
                    ContactListRequestExtended.setDefaultAvatar(contact);
                }
            } else if (response.isSuccess() && response.isEmpty()) {
                ContactListRequestExtended.setDefaultAvatar(contact);
            }
        }

        @Override
        public void onSuccess(AvatarResponse response) {
            Log.d("AvatarReques", "onSuccess: " + response.getParameter(AvatarResponse.Struct.ID));

            // For any non-empty response, this pushes the contact's current avatar, which may be
            // the default set in onBackground.
            if (!response.isEmpty()) {
                Log.d("AvatarReques", "is not empty " + contact.getUserName());
                Log.d("AvatarReques", "SUM " + contact.getUserName());
                updateContactAvatar(contact.getUserName(), contact.getAvatar());
                updateMessageAvatar(contact.getUserName(), contact.getAvatar());
            }
            getNextAvatar();
        }

        @Override
        public void onError(AvatarResponse response) {
            // An error skips this contact and continues the walk.
            getNextAvatar();
        }

        @Override public void onResponseTimeOut(AbstractJMessage request) {
            // A timeout re-sends the same request with no limit. The walk stays on the current
            // contact until an answer comes.
            request.execute(account.getConnections().getContactsClient());
        }
    };

    /**
     * Only the first row with a matching user name is updated. The adapter refresh is posted to
     * the main looper.
     */
    private void updateContactAvatar(String userNAme, Drawable avatar) {
        for (ContactsItem contact : MainActivity.rowContactsItems) {
            if (contact.getUserName().equals(userNAme)) {
                contact.setAvatar(avatar);
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        StaticData.notifyAdapter();
                    }
                });
                break;
            }
        }
    }

    /**
     * Same as updateContactAvatar, but for message rows, whose avatar is set through setImageId.
     * It then refreshes MessagesFragment.
     */
    void updateMessageAvatar(String userNAme, Drawable avatar) {
        for (MessagesItem message : MainActivity.rowMessagesItems) {
            if (message.getUsername().equals(userNAme)) {
                message.setImageId(avatar);
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        MessagesFragment.invalidateMessages();
                    }
                });
                break;
            }
        }
    }
}
