/*
 * Deferred action for a message push. It opens the chat screen for either a group room or the
 * sender, but only if the user clicked the push and the current account's login matches the
 * receiver. If the contacts buffer is still empty, it waits for an UPDATE_CONTACTS event and tries
 * again. If the pin code screen is showing, the launch is held until a FinishPinCode event is
 * posted on the event controller. Instances are created only through Builder.
 */
package im.sum.notifications.futuretask;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;

import im.sum.chat.MainActivity;
import im.sum.data_types.GroupData;
import im.sum.event.EventController;
import im.sum.event.EventType;
import im.sum.event.listners.SingleEventListner;
import im.sum.notifications.Payload;
import im.sum.notifications.PushType;
import im.sum.store.Account;
import im.sum.store.ApplicationCycle;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.pincodes.PinCodeScreenActivity;

public class DialogFutureTask implements FutureTask {

    /**
     * Uses the interface's tag rather than a class-specific one.
     */
    private static final String TAG = FutureTask.TAG;

    private boolean isActivated = true;
    private boolean isEncrypted;
    /**
     * Records whether the app was logged in when the task was built; it is read only by toString.
     */
    private boolean isContext;
    private Payload payload;

    private String receiver;
    private String roomID;
    private String sender;
    private PushType type;

    /**
     * Private, so Builder is the only way to obtain an instance.
     */
    private DialogFutureTask() {
    }

    @Override
    public void future() {
        Log.d(TAG, "isClicked " + SUMApplication.app().isPushClicked());
        Log.d(TAG, toString());
        // Without a push click the task does nothing.
        if (SUMApplication.app().isPushClicked()) {
            Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
            // A push addressed to a non-current account is ignored; the task does not switch
            // accounts.
            if (account != null && account.getLogin().equals(receiver)) handlingReceivedPush(account);
        }
    }

    private void handlingReceivedPush(final Account account) {

        Log.d(TAG, "handlingReceivedPush");

        // With an empty contacts buffer, this method is re-run on the next UPDATE_CONTACTS event
        // instead of opening the chat.
        if (!account.getContactsController().getContactsBuffer().isEmpty()) {

            // Posted to the main looper because the activity start and the static MainActivity
            // state are handled on the UI thread, while future() may be called from elsewhere.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "Handler");

                    Intent intent = new Intent(SUMApplication.app(), ChatMessagesActivity.class);
                    // NEW_TASK is required to start an activity from the application context;
                    // CLEAR_TOP returns to an existing chat screen instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);


                    // A room ID selects the group path, which builds a fresh intent with the same
                    // flags.
                    if (roomID != null) {
                        intent = new Intent(SUMApplication.app(), ChatMessagesActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        MainActivity.setGroupDialog(true);

                        intent.putExtra("name", roomID);
                        // Passes the index of the receiver's account so the chat opens for that
                        // account.
                        intent.putExtra("accountNum", SUMApplication.app().getAccountManager().getAccountNumber(receiver));
                        intent.putExtra("isCryptoModeEnabled", isEncrypted);
                        intent.putExtra("hasGroup", true);

                        MainActivity.setContactsLogin(roomID);
                        // The room name comes from the receiver's group and is null when the
                        // account or the group is not found.
                        MainActivity.setContactsNick(getRoomName(receiver, roomID));
                        MainActivity.isCryptoModeEnabled = isEncrypted;

                    } else {

                        // Direct chat: the sender becomes the global opponent. If no opponent
                        // results, the runnable returns without launching.
                        Opponents.setOpponent(sender);
                        Opponents.Opponent opponent = Opponents.getOpponent();
                        if (opponent == null) {
                            return;
                        }
                        opponent.setCryptoModeEnabled(isEncrypted);

                        MainActivity.setContactsLogin(sender);
                        MainActivity.setContactsNick(sender);
                    }

                    // Set on both paths; on the group path it repeats the value already added.
                    intent.putExtra("isCryptoModeEnabled", isEncrypted);

                    // While the pin code screen is in front, the intent is held by a listener on
                    // the event controller, which starts it once the pin is finished.
                    if (ApplicationCycle.get().getCurrentActivity() instanceof PinCodeScreenActivity) {
                        EventController.getInstance().register(new PinCodeFinishListener(intent));
                    } else {
                        SUMApplication.app().startActivity(intent);
                    }
                }

            });
        } else registrateDialogEvent(account);
    }

    /**
     * Returns null if the receiver has no account or that account has no group with this
     * identifier.
     */
    protected String getRoomName(String receiver, String roomIdentifier) {
        Account accountByLogin = SUMApplication.app().getAccountManager().getAccount(receiver);
        String roomName = null;

        if (accountByLogin != null) {
            GroupData group = accountByLogin.getGroup(roomIdentifier);

            if (group != null) {
                roomName = group.getRoomName();
            }
        }
        return roomName;
    }

    private void registrateDialogEvent(final Account account) {
        // The listener calls handlingReceivedPush again, which repeats the contacts check.
        EventController.getInstance().registrateListner(EventType.UPDATE_CONTACTS, new SingleEventListner() {
            @Override
            public void onEvent(Optional<?> optional) {
                handlingReceivedPush(account);
            }
        });
    }

    @Override
    public boolean isActivated() {
        return isActivated;
    }

    @Override
    public void setActivated(boolean isAtivated) {
        isActivated = isAtivated;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String toString() {
        // Null fields are left out, so a direct-chat task prints without a roomID.
        return MoreObjects.toStringHelper(this)
                .add("isActivated", isActivated)
                .add("isContext", isContext)
                .add("isEncrypted", isEncrypted)
                .add("receiver", receiver)
                .add("roomID", roomID)
                .add("sender", sender)
                .add("type", type)
                .omitNullValues()
                .toString();
    }

    public static class Builder {
        private boolean isEncrypted;
        private Payload payload;
        private boolean isContext;
        private String receiver;
        private String roomID;
        private String sender;
        private PushType type;

        /**
         * Copies the payload's fields. The logged-in state is sampled here, at builder
         * construction, not when build is called.
         */
        public Builder(Payload payload) {
            setPayload(payload);
            setEncrypted(payload.isEncrypted());
            setReceiver(payload.getReciever());
            setSender(payload.getSender());
            setRoomID(payload.getRoomid());
            setType(payload.getType());
            hasApplicationContext(SUMApplication.app().isLogged());
        }

        public void setPayload(Payload payload) {
            this.payload = payload;
        }

        public Builder setType(PushType type) {
            this.type = type;
            return this;
        }

        public Builder setReceiver(String receiver) {
            this.receiver = receiver;
            return this;
        }

        public Builder setSender(String sender) {
            this.sender = sender;
            return this;
        }

        public Builder setEncrypted(boolean isEncrypted) {
            this.isEncrypted = isEncrypted;
            return this;
        }

        public Builder setRoomID(String roomID) {
            this.roomID = roomID;
            return this;
        }

        public Builder hasApplicationContext(boolean exsist) {
            isContext = exsist;
            return this;
        }

        /**
         * Each call creates a new task from the builder's current values, and the task starts
         * activated by its field default.
         */
        public DialogFutureTask build() {
            DialogFutureTask instance = new DialogFutureTask();
            instance.payload = payload;
            instance.isEncrypted = isEncrypted;
            instance.receiver = receiver;
            instance.sender = sender;
            instance.roomID = roomID;
            instance.type = type;
            instance.isContext = isContext;
            return instance;
        }
    }

    /**
     * Empty marker event; posting it releases any chat launch held behind the pin code screen.
     */
    public static class FinishPinCode{}

    private class PinCodeFinishListener {

        public final Intent intent;

        public PinCodeFinishListener(final Intent intent) {
            this.intent = intent;
        }

        /**
         * Guava EventBus delivers posted FinishPinCode events to this method. It unregisters
         * first, so the held intent is started only once.
         */
        @Subscribe
        public void onEvent(FinishPinCode finish) {
            EventController.getInstance().unregister(this);
            SUMApplication.app().startActivity(intent);
        }

    }
}
