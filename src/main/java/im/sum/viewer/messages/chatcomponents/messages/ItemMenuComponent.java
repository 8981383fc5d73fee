/*
 * Builds the long-press menu for a chat message and carries out the chosen action.
 * createItemMenuContext picks which of delete, copy and edit to offer from three facts: whether
 * the message is a file, whether the current account sent it, and whether it already shows the
 * removal placeholder text. menuItemSelected then finds the same message and sends a delete
 * request, copies its text, opens an edit dialog or resends it. Both methods rely on the ids in
 * ContextMenuItem. Deletion and file resend finish asynchronously in AbstractInvoker callbacks,
 * which change the message in place and refresh the activity's adapter.
 */
package im.sum.viewer.messages.chatcomponents.messages;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.AdapterView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.configuration.Resources;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.fileV2.SendDataResponse;
import im.sum.data_types.api.fileV2.SendFileRequest;
import im.sum.data_types.api.messagesV2.DeleteGroupMessageRequest;
import im.sum.data_types.api.messagesV2.DeleteGroupMessageResponse;
import im.sum.data_types.api.messagesV2.DeleteMessageRequest;
import im.sum.data_types.api.messagesV2.DeleteMessageResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.list_adapters.ChatMessagesAdapter;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.messages.EditMessageDialog;

public class ItemMenuComponent {

	private static final String TAG = ItemMenuComponent.class.getSimpleName();
	private final ChatMessagesActivity activity;

	/**
	 * Menu item ids passed to Menu.add and compared with MenuItem.getItemId. menuItemSelected
	 * compares copy and edit against the literals 2 and 3, so those two values must stay as they
	 * are.
	 */
	enum ContextMenuItem {
		RESEND(4), DELETE(1), EDIT(3), COPY(2);
		private int VALUE;

		ContextMenuItem(int value) {
			this.VALUE = value;
		}
	}

	public ItemMenuComponent(ChatMessagesActivity activity) {
		this.activity = activity;
	}

	public void createItemMenuContext(ContextMenu menu, AdapterView.AdapterContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = menuInfo;
		Adapter adapter = activity.getAdapter();
		// The delete callbacks below replace a message's text with this same placeholder, so
		// matching it is how an already removed message is recognised.
		String removed = activity.getApplicationContext().getResources().getString(R.string.message_was_removed_it_is_original_text);
		if (info != null) {
			SMessage item = (SMessage) adapter.getItem(info.position);
			boolean isFile = item.isFile();
			// Ownership is decided by comparing the sender with the login of the current account.
			boolean isMy = item.getSender().equals(SUMApplication.app().getAccountManager().getCurrentAccount().getLogin());
			boolean isRemoved = item.getMessage().equals(removed);
			// Resulting items: an own file gets only delete, an own text gets delete, copy and
			// edit, someone else's text gets only copy, and someone else's file or any removed
			// message gets no items.
			if (isFile && isMy && !isRemoved) {
				menu.add(0, ContextMenuItem.DELETE.VALUE, 0, activity.getResources().getString(R.string.delete));
			} else {
				if (isMy && !isRemoved && !isFile)
					menu.add(0, ContextMenuItem.DELETE.VALUE, 0, activity.getResources().getString(R.string.delete));
				if (!isFile && !isRemoved)
					menu.add(0, ContextMenuItem.COPY.VALUE, 1, activity.getResources().getString(R.string.copy_text));
				if (!isFile && isMy && !isRemoved)
					menu.add(0, ContextMenuItem.EDIT.VALUE, 0, activity.getResources().getString(R.string.edit_text));

			}
		}
	}

	/**
	 * Returns true when the id matches a handled action and false otherwise, so that other menu
	 * handlers can still process the item.
	 */
	public boolean menuItemSelected(final MenuItem menuItem) {
		Log.d("onMenuItemSelected", "getActionView:" + menuItem.getActionView());
		Log.d("onMenuItemSelected", "getMenuInfo:" + menuItem.getMenuInfo());
		int id = menuItem.getItemId();
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		final SMessage message;
		// With list context-menu info, the message is read from the display list at the clicked
		// position. Without it, the item's action view must carry the adapter ViewHolder as its
		// tag.
		if (adapterContextMenuInfo != null) {
			message = activity.getDisplayList().get(adapterContextMenuInfo.position);
		} else {
			ChatMessagesAdapter.ViewHolder holder = (ChatMessagesAdapter.ViewHolder) menuItem.getActionView().getTag();
			message = holder.getAdapterInfo().getsMessage();
		}
		final Integer dbID = message.getId();
		final Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
		if (id == ContextMenuItem.DELETE.VALUE) {
			// The dialog is dismissed only in the success and error callbacks below, so it stays
			// open until the server answers.
			final ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(R.string.deleting);
			progressDialog.setMessage(activity.getResources().getString(R.string.wait));
			progressDialog.show();
			// Group chats address the deletion by room id and direct chats by contact login, with
			// the server database id in both cases.
			if (MainActivity.isGroupDialog()) {
				final SMessage messageToDelete = message;
				DeleteGroupMessageRequest deleteGroupRequest = new DeleteGroupMessageRequest();
				deleteGroupRequest.setRoomID(MainActivity.getContactsLogin());
				deleteGroupRequest.setDbID(dbID);
				deleteGroupRequest.setCallBack(new AbstractInvoker<DeleteGroupMessageResponse>() {

					// The message stays in the list and becomes an unencrypted, deleted text
					// message holding the placeholder, which is what createItemMenuContext later
					// matches to offer nothing.
					@Override
					public void onSuccess(DeleteGroupMessageResponse result) {
						messageToDelete.setMessage(activity.getApplicationContext().getResources().getString(R.string.message_was_removed_it_is_original_text));
						messageToDelete.makeMessageType("text", account);
						messageToDelete.setEncrypted(false);
						messageToDelete.setDeleted(true);
						messageToDelete.setReceivedStatus(Resources.Text.MESSAGE_HISTORY);
						activity.getAdapter().notifyDataSetChanged();
						progressDialog.dismiss();
						SToast.showFast(SUMApplication.app().getString(R.string.message_deleted));
					}

					@Override
					public void onError(DeleteGroupMessageResponse result) {
						progressDialog.dismiss();
						SToast.showFast("Error. Can`t be deleted.");
					}

				});
				DeleteGroupMessageRequest request = deleteGroupRequest;
				request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getMessagesClient());
			} else {
				final SMessage messageToDelete = message;
				DeleteMessageRequest deleteRequest = new DeleteMessageRequest();
				deleteRequest.setContact(MainActivity.getContactsLogin());
				deleteRequest.setDbID(dbID);

				deleteRequest.setCallBack(new AbstractInvoker<DeleteMessageResponse>() {

					@Override
					public void onSuccess(DeleteMessageResponse result) {
						String deleteMessage = activity.getApplicationContext().getResources().getString(R.string.message_was_removed_it_is_original_text);
						messageToDelete.setMessage(deleteMessage);
						messageToDelete.makeMessageType("text", account);
						messageToDelete.setEncrypted(false);
						messageToDelete.setDeleted(true);
						messageToDelete.setReceivedStatus(Resources.Text.MESSAGE_HISTORY);
						progressDialog.dismiss();
						SToast.showFast(SUMApplication.app().getString(R.string.message_deleted));
						activity.getAdapter().notifyDataSetChanged();
					}

					@Override
					public void onError(DeleteMessageResponse result) {
						progressDialog.dismiss();
						SToast.showFast(SUMApplication.app().getString(R.string.can_not_be_deleted));
					}

				});
				DeleteMessageRequest request = deleteRequest;
				request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getMessagesClient());

			}
			return true;
		} else if (2 == id) {         // copy
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("label", message.getMessage());
			clipboard.setPrimaryClip(clip);
			return true;
		} else if (3 == id) { // edit
			// Messages with EMPTY status are refused with a toast but still count as handled.
			if (message.getMessageStatus() == SMessage.MessageStatus.EMPTY) {
				SToast.showFast(activity.getString(R.string.can_not_be_edited));
				return true;
			}
			Log.d(TAG, message.toString());
			new EditMessageDialog(activity, message, activity.getAdapter());
			return true;
		} else if (ContextMenuItem.RESEND.VALUE == id) {
			if (!message.isFile()) {
				String resendMessage = message.getMessage();
				activity.messagesComponents.setText(resendMessage);
				activity.messagesComponents.sendMessageRequest(resendMessage, activity.messagesComponents.messageQueueControl);
			} else {
				// A clone is resent so the original list entry is left unchanged, and the clone is
				// addressed to the contact of the current chat.
				final SMessage resendedMessage = message.clone();
				final String newReceiver = MainActivity.getContactsLogin();
				SendFileRequest request = SendFileRequest.newBuilder()
						.withFileMessage(resendedMessage)
						.withNewReceiver(newReceiver)
						.build();
				request.setCallBack(new AbstractInvoker<SendDataResponse>() {
					@Override
					public void onSuccess(final SendDataResponse result) {
						final Integer dbID = result.getDbID();
						resendedMessage.setId(dbID);
						resendedMessage.setSender(account.getLogin());
						resendedMessage.setReceiver(newReceiver);
						activity.getChatUpdater().getMessageList().add(resendedMessage);
						activity.getDisplayList().add(resendedMessage);
						activity.adapter.notifyDataSetInvalidated();
					}
				});
				request.execute(account.getConnections().getMessagesClient());

			}
			return true;
		}
		return false;
	}
}
