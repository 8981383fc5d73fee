/*
 * Sends text messages from the chat screen to a contact or a group and runs their network requests
 * one at a time. sendSimpleMessage and sendGroupMessage build an SMessage with createMessageView
 * and attach a SendMessageInvoker that is given this controller. They then either enqueue the
 * request at once or hand it to an encryption process, whose EncryptionGUICallBack enqueues the
 * prepared request later. obtainQueue starts a request only if the queue was empty. next, given a
 * send response, drops the finished head and starts the following request, so the head of
 * requestQueue is the request in flight.
 */
package im.sum.viewer.messages.chatcomponents.messages;

import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.configuration.Resources;
import im.sum.connections.BaseClient;
import im.sum.data_types.GroupData;
import im.sum.data_types.SMessage;
import im.sum.data_types.SMessageBuilder;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.groups.request.SendDataGroups;
import im.sum.data_types.api.groups.request.SendDataGroupsRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.data_types.api.messagesV2.SendDataResponse;
import im.sum.event.EventController;
import im.sum.event.argument.ErrorArgs;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.grouputiles.GroupEncryptionProcess;
import im.sum.viewer.guiprocessing.EncryptGUIProcess;
import im.sum.viewer.guiprocessing.GUICallBack;
import im.sum.viewer.messages.ChatMessagesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageQueueControl {

	private AbstractJMessage requestInProgress;
	/**
	 * Taken from ChatMessagesActivityHolder when this object is created; the constructor argument
	 * is not stored.
	 */
	private final ChatMessagesActivity activity = ChatMessagesActivityHolder.getInstance();
	private final ConcurrentLinkedQueue<AbstractJMessage> requestQueue = new ConcurrentLinkedQueue<>();

	MessageQueueControl(ChatMessagesActivity activity) {
	}

	public void sendSimpleMessage(String messagesComponents) {
		final Account account = getCurrentAccount();
		final Opponents.Opponent opponent = Opponents.getOpponent();
		// Without an opponent nothing is sent, and an ErrorArgs event is posted instead.
		if (opponent != null) {
			Log.d("MessageThread", "thread: " + Thread.currentThread().getId());

			SendDataRequest request = new SendDataRequest();
			request.setParameters(SendDataRequest.Struct.RECEIVER, opponent.getLogin());
			request.setData(createSendData(messagesComponents));
			request.setTimestamp(System.currentTimeMillis());
			SMessage mMessItem = createMessageView(messagesComponents);
			mMessItem.setReaded(true);
			request.setCallBack(new SendMessageInvoker(activity, mMessItem, request, this));
			request.setWaitingTime(10000L);
			// Encryption needs both a verified account key and crypto mode on for the opponent. In
			// that case the message goes to the crypto buffer, and the request reaches the queue
			// only when EncryptionGUICallBack.finish receives the prepared request.
			if (account.isKeyVerified() && opponent.isCryptoModeEnabled()) {
				mMessItem.setReceivedStatus(Resources.Text.MESSAGE_STATUS_ENCRYPTING);
				account.getMessagesCryptoBuffer(opponent.getLogin()).add(mMessItem);
				EncryptGUIProcess encrGUIProcess = new EncryptGUIProcess(account, new EncryptionGUICallBack(mMessItem));
				encrGUIProcess.process(request);
			} else {
				obtainQueue(request);
				account.getMessagesBuffer(opponent.getLogin()).add(mMessItem);
			}
			// The message is shown in the chat at once with its sending or encrypting status,
			// before any server reply.
			activity.showNow(mMessItem);
			activity.chatUpdater.updateMessages();
		} else {
			EventController.getInstance().post(ErrorArgs.newBuilder().sorces(getClass()).reason("Opponent is null! sendSimpleMessage but " + MainActivity.getContactsLogin())
					.exception(new NullPointerException()).build());
		}
	}

	public void sendGroupMessage(String messagesComponents) {
		final Account account = getCurrentAccount();
		GroupData groupData = getCurrentAccount().getGroup(MainActivity.getContactsLogin());
		SMessage mMessItem = createMessageView(messagesComponents);
		mMessItem.setGroup(true);
		mMessItem.setReaded(true);
		mMessItem.setGroupData(groupData);
		final SendDataGroupsRequest request = new SendDataGroupsRequest();
		request.setRoomId(groupData.getRoomID());
		request.setCallBack(new SendMessageInvoker(activity, mMessItem, request, this));
		// Recipients of an unencrypted group message are the owner followed by every group user.
		List<String> groupList = new ArrayList<>();
		groupList.add(groupData.getOwner());
		groupList.addAll(groupData.getGroupUsers());

		if (groupData.isEncrypted() && account.isKeyVerified()) {
			GroupEncryptionProcess encryptor = new GroupEncryptionProcess(account, groupData);
			encryptor.setRequest(request);
			encryptor.setCallBack(new EncryptionGUICallBack(mMessItem));
			encryptor.process(mMessItem);
			account.getMessagesCryptoBuffer(groupData.getRoomID()).add(mMessItem);
		} else {
			String message = JSONUtiles.forJSON(messagesComponents.trim());
			SendDataGroups sendDataGroups = new SendDataGroups(groupList, message);
			request.setData(sendDataGroups);
			obtainQueue(request);
			account.getMessagesBuffer(groupData.getRoomID()).add(mMessItem);
		}
		activity.chatUpdater.updateMessages();
	}

	/**
	 * Synchronized together with next so that the emptiness check and the add cannot interleave
	 * with a finished request being removed. For example, with A in flight the queue is [A];
	 * adding B gives [A, B] without executing B, and next later polls A and executes B.
	 */
	private synchronized void obtainQueue(AbstractJMessage request) {
		boolean idle = requestQueue.isEmpty();
		requestQueue.add(request);
		if (idle) {
			requestInProgress = request;
			request.execute(getMessageClient());
		}
	}

	public SMessage createMessageView(String messagesComponents) {
		Account account = getCurrentAccount();
		String status = activity.getResources().getString(R.string.sending);
		// The new message carries id Integer.MAX_VALUE, the sending status and an empty file path.
		// Its datetime is filled in afterwards by setDatetime().
		SMessage messItem = SMessageBuilder.newBuilder().setTag("sendmessage").setSender(account.getLogin()).setReceiver(MainActivity.getContactsLogin()).setDatetime("").setType("text").setMessage(messagesComponents.trim())
				.setReceivedStatus(status).setIsEncrypted(false).setFilePreview(null).setFilepath("").setId(Integer.MAX_VALUE).createSMessage(account);
		messItem.setDatetime();
		return messItem;
	}

	/**
	 * The same escaped, trimmed text fills both the sender's and the opponent's copy, marked
	 * unencrypted. It is marked hidden when history is disabled for the chat.
	 */
	public SendData createSendData(String messagesComponents) {
		String message = JSONUtiles.forJSON(messagesComponents.trim());
		SendData messageData = new SendData();
		messageData.setEncrypted(false);
		messageData.setHidden(ChatMessagesActivity.isHistoryDisabled());
		messageData.setMy(message);
		messageData.setOpponent(message);
		return messageData;
	}

	/**
	 * Must run once per finished request. Without that call the queue waits on its head forever,
	 * and an extra call removes a request that has not yet executed.
	 */
	public synchronized void next(SendDataResponse result) {
		requestQueue.poll();
		if (!requestQueue.isEmpty()) {
			requestInProgress = requestQueue.element();
			requestInProgress.execute(getMessageClient());
		}
	}

	public Account getCurrentAccount() {
		return SUMApplication.app().getAccountManager().getCurrentAccount();

	}

	public BaseClient getMessageClient() {
		return getCurrentAccount().getConnections().getMessagesClient();
	}

	/**
	 * Given to the encryption processes. finish(request) enqueues the encrypted request, and
	 * finish() marks the message as encrypted and refreshes the adapter while the activity exists.
	 */
	public class EncryptionGUICallBack extends GUICallBack {
		private final SMessage mMessItem;

		public EncryptionGUICallBack(SMessage mMessItem) {
			this.mMessItem = mMessItem;
		}

		public void finish(AbstractJMessage preparedRequest) {
			obtainQueue(preparedRequest);
		}

		@Override
		public void finish() {
			mMessItem.setReceivedStatus(Resources.Text.MESSAGE_STATUS_ENCRYPTED);
			if(activity!=null) {
				activity.getAdapter().notifyDataSetChanged();
			}else{
				Log.d("TestQueue", MessageQueueControl.class.getSimpleName() + " 172");
			}
		}
	}
}
