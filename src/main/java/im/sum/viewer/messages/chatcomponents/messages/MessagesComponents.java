/*
 * Connects the chat screen's input field, history progress bar and message list to sending and to
 * history decryption. The constructor looks up the views, captures the current account and
 * opponent, and creates the MessageQueueControl. sendMessageRequest hands checked text to that
 * controller, choosing the group or direct path from MainActivity. decryptReceivedMessage starts a
 * decryption task whose DecryptCallback drives the progress bar. createImageItemList rebuilds the
 * shared gallery list in the background after a delay, and a touch listener on the input field
 * closes the file panel and keeps the list at its end.
 */
package im.sum.viewer.messages.chatcomponents.messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.common.base.Optional;

import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.controllers.IncomingMessagesHandler;
import im.sum.data_types.GroupData;
import im.sum.data_types.SMessage;
import im.sum.event.EventController;
import im.sum.notifications.SendMessageNotificationPlayer;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.dialogs.DebugDialog;
import im.sum.viewer.guiprocessing.DecryptDialogAsyncTask;
import im.sum.viewer.guiprocessing.GUICallBack;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.messages.GalleryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesComponents {

	private final ChatMessagesActivity activity;
	private final ProgressBar mBarLoadingHistory;
	private final EditText editMessage;
	private ListView mList;
	private final View.OnTouchListener editMessageClickListener;
	private final DecryptDialogAsyncTask decryptionDialogTask;
	private final Account account;
	private final Opponents.Opponent opponent;
	/**
	 * Public because ItemMenuComponent reaches it through the activity and passes it back into
	 * sendMessageRequest to resend text.
	 */
	public final MessageQueueControl messageQueueControl;
	private Runnable galleryRunnable;
	/**
	 * Delay in milliseconds given to Handler.postDelayed before the gallery scan runs; it is also
	 * the window in which repeated calls are merged.
	 */
	private int FILES_GALLERY_PARSE_DELAY = 1000;
	private Handler handler = new Handler();


	public MessagesComponents(ChatMessagesActivity chatMessagesActivity) {
		this.activity = chatMessagesActivity;
		editMessageClickListener = new FilePanelListener();
		decryptionDialogTask = new DecryptDialogAsyncTask(new DecryptCallback());

		mBarLoadingHistory = (ProgressBar) activity.findViewById(R.id.barLoadingHistory);
		editMessage = (EditText) activity.findViewById(R.id.edit_message);
		mList = (ListView) activity.findViewById(R.id.list);
		editMessage.setOnTouchListener(editMessageClickListener);
		// Account and opponent are read once here, so later changes to either are not seen by this
		// object.
		account = SUMApplication.app().getAccountManager().getCurrentAccount();
		opponent = Opponents.getOpponent();
		messageQueueControl = new MessageQueueControl(activity);
	}

	public void deleteNewMessageServerDB() {
		EventController.getInstance().post(new IncomingMessagesHandler.DeleteMessage(MainActivity.getContactsLogin(), MainActivity.isGroupDialog()));
	}

	/**
	 * Decryption needs a verified key. A direct chat with crypto mode on is decrypted by opponent
	 * login, otherwise an encrypted group by room id, and any other chat is left as it is.
	 */
	public void decryptReceivedMessage() {
		mBarLoadingHistory.setMax(100);
		GroupData group = account != null ? account.getGroup(MainActivity.getContactsLogin()) : null;
		if (account != null && account.isKeyVerified()) {
			if (opponent != null && opponent.isCryptoModeEnabled()) {
				decryptionDialogTask.execute(opponent.getLogin());
			} else if (group != null && group.isEncrypted()) {
				decryptionDialogTask.execute(group.getRoomID());
			}
		}
	}

	public void createImageItemList(final List<SMessage> filesList) {

		Log.d("MessageComponents", "createImageItemList mess filesList " + filesList.size());

		// Debounced: the first call creates the runnable, and each later call cancels the pending
		// post and schedules the same runnable again. Several calls within one delay therefore run
		// a single scan.
		if (galleryRunnable == null) {
			galleryRunnable = new Runnable() {
				@Override
				public void run() {
					new AsyncTask<List<SMessage>, Void, ArrayList<Map<String, Object>>>() {
						@Override
						protected ArrayList<Map<String, Object>> doInBackground(List<SMessage>... params) {
							List<SMessage> list = params[0];
							ArrayList<Map<String, Object>> imageList = new ArrayList<>();
							// position counts every message, not only those with a file, so it
							// stays the index in the list. For text, image, text, image, the two
							// entries get positions 1 and 3.
							int position = 0;
							// The path table is read once per scan from the activity's path DAO,
							// on the background thread.
							Map<String, String> filesPaths = activity.getPathDAO().getAll();
							for (int i = 0; i < list.size(); i++) {
								SMessage item = list.get(i);
								Optional<File> opt = Utils.extractPath(item, filesPaths);
								if (opt.isPresent()) {
                                    Map<String, Object> m = new HashMap<>();
                                    m.put(ChatMessagesActivity.ATTRIBUTE_ITEM_NAME_POSITION, position);
                                    m.put(ChatMessagesActivity.ATTRIBUTE_ITEM_PATH_IMAGE, opt.get());
                                    imageList.add(m);
                                }
								position++;
							}
							return imageList;
						}

						@Override
						protected void onPostExecute(ArrayList<Map<String, Object>> imageList) {
							// Runs on the UI thread. The static list is replaced as a whole before
							// FILES_UPDATER_ACTION is broadcast, so receivers see the new content.
							ChatMessagesActivity.imageItemList.clear();
							ChatMessagesActivity.imageItemList.addAll(imageList);
							SUMApplication.app().sendBroadcast(new Intent(GalleryActivity.FILES_UPDATER_ACTION));

							Log.d("MessageComponents", "onPost " + imageList.size());
						}
					}.execute(filesList);
				}
			};
			handler.postDelayed(galleryRunnable, FILES_GALLERY_PARSE_DELAY);
		} else {
			handler.removeCallbacks(galleryRunnable);
			handler.postDelayed(galleryRunnable, FILES_GALLERY_PARSE_DELAY);
		}
	}

	public void setEditFieldEnabled(boolean b) {
		editMessage.setEnabled(b);
	}

	public String getTextFiledString() {
		// Adds anti-aliasing and subpixel text flags to the field on every call, then returns the
		// trimmed text.
		int flags = editMessage.getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG;
		editMessage.setPaintFlags(flags);
		return editMessage.getText().toString().trim();
	}

	public void hideKeyboard() {
		if (editMessage != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
		}
	}

	public void setText(String resendMessage) {
		editMessage.setText(resendMessage);
		int flags = editMessage.getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG;
		editMessage.setPaintFlags(flags);
	}

	public void sendMessageRequest(String message, MessageQueueControl messageQueueControl) {
		// A fixed text sent to a fixed contact login opens DebugDialog instead of being sent.
		if ("debug.mode-".equals(message) && "SafeUM".equals(MainActivity.getContactsLogin())) {
			DebugDialog dilalog = new DebugDialog(activity);
			dilalog.show();
		} else if (checkInput(message)) {
			// group message
			if (MainActivity.isGroupDialog()) {
				// Group sends only clear the field. Direct sends below first drop policy-limited
				// messages for the contact, then clear the field and play the send sound.
				messageQueueControl.sendGroupMessage(message);
				editMessage.setText("");
			} else {
				// simple one message
				activity.chatUpdater.removePolicyLimitedMessages(MainActivity.getContactsLogin(), MainActivity.isCryptoModeEnabled);
				messageQueueControl.sendSimpleMessage(message);
				editMessage.setText("");
				SendMessageNotificationPlayer.getInstance().play();
			}
		}
	}

	/**
	 * Rejects empty text and any text that Utils.formatCheckSpaces flags.
	 */
	private boolean checkInput(String editMessage) {
		return editMessage.length() > 0 && !Utils.formatCheckSpaces(editMessage);
	}

	private class DecryptCallback extends GUICallBack {
		@Override
		public void finish() {
			activity.getAdapter().notifyDataSetChanged();
		}

		@Override
		public void updateChanges(SMessage mess, int currentState) {
			// Progress strictly between 0 and 100 shows the bar at that value, so 40 shows it at
			// 40. A value of 0, 100 or anything outside that range resets the bar to 0 and hides
			// it.
			if (currentState > 0 && currentState < 100) {
				mBarLoadingHistory.setVisibility(View.VISIBLE);
				mBarLoadingHistory.setProgress(currentState);
				mBarLoadingHistory.invalidate();
			} else {
				mBarLoadingHistory.setProgress(0);
				mBarLoadingHistory.invalidate();
				mBarLoadingHistory.setVisibility(View.GONE);
			}
			activity.getAdapter().notifyDataSetChanged();
		}
	}

	private class FilePanelListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touching the input field while the file panel is open hides the panel and toggles
			// the soft keyboard.
			if (activity.fileComponents.isFilePanelVisible()) {
				activity.fileComponents.filePanelGone();
				((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
			// Only when the last row is already visible is the scroll to the end posted, so it
			// runs after the current event. Returning false lets the EditText handle the touch as
			// usual.
			if (mList.getLastVisiblePosition() == mList.getAdapter().getCount() - 1) {
				mList.post(new Runnable() {
					@Override
					public void run() {
						mList.setSelection(mList.getCount() - 1);
					}
				});
			}
			return false;
		}
	}
}
