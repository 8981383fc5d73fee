/*
 * Keeps the account's call history list, fills it from a server history request followed by a
 * voice mail request, and feeds it to a list view adapter. updateHistory sends a request only in
 * the NOT_DOWNLOADED state and marks the state DOWNLOADING meanwhile. On success it replaces the
 * list with the response, then fetches voice mail, whose items are added one at a time on the main
 * thread. Each insertion re-sorts the list by CallItem's natural order. A small informer holds a
 * missed-call count and an unheard voice mail count, which getInformCount sums.
 */
package im.sum.controllers.calls;

import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.Utils;
import im.sum.data_types.VoiceMessage;
import im.sum.data_types.api.calls.CallsHistoryRequest;
import im.sum.data_types.api.calls.CallsHistoryResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.voiceMail.VoiceMailGetRequest;
import im.sum.p2p.CallItem;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.EmptyListView;
import im.sum.viewer.list_adapters.CallsViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallsController {

	/**
	 * Static, so these are shared by every CallsController. Each initiateCallAdapter call
	 * overwrites them, and notifyAdapter uses the latest ones.
	 */
	private static EmptyListView listView;
	private static CallsViewAdapter callAdapter;
	private static final String TAG = CallsController.class.getSimpleName();
	/**
	 * A CopyOnWriteArrayList lets the adapter iterate while items are added. Each add copies the
	 * backing array.
	 */
	private List<CallItem> calls;
	/**
	 * Gates updateHistory. NOT_DOWNLOADED allows a request, while DOWNLOADING and DOWNLOADED block
	 * new ones. onError sets it back, so a later updateHistory call tries again.
	 */
	private CallHistoryState callState = CallHistoryState.NOT_DOWNLOADED;
	private CallsInformer callsInformer;
	private Account account;
	/**
	 * Bound to the main looper, so work posted by addItemCall runs on the UI thread.
	 */
	private Handler h = new Handler(Looper.getMainLooper());


	public CallsController(Account account) {
		this.account = account;
		callsInformer	= new CallsInformer();
		calls			= new CopyOnWriteArrayList<>();
		sortingLocker	= new ReentrantLock();
	}

	public List<CallItem> getCallItems() {
		return calls;
	}

	public void clear() {
		calls.clear();
	}

	/**
	 * Returns at once. The item appears only when the main thread runs the posted task, so a
	 * getCallItems call made right after may not include it yet.
	 */
	public void addItemCall(final CallItem call) {
		h.post(new Runnable() {
			@Override
			public void run() {
				calls.add(call);
				sort();
				notifyAdapter();
			}
		});
	}

	private ReentrantLock sortingLocker;
	/**
	 * Copies the list to an array, sorts it, then clears the list and refills it. Arrays.sort uses
	 * CallItem's compareTo and is stable, so equal items keep their order. The lock keeps two
	 * sorts from interleaving their clear and addAll steps.
	 */
	private void sort() {
		sortingLocker.lock();
		try {
			CallItem[] array = new CallItem[calls.size()];
			calls.toArray(array);
			Arrays.sort(array);
			calls.clear();
			calls.addAll(Arrays.asList(array));
		} finally {
			sortingLocker.unlock();
		}
	}

	/**
	 * Unlike addItemCall, this runs on the caller's thread and does not notify the adapter.
	 * updateHistory calls notifyAdapter afterwards.
	 */
	public void addAll(List<CallItem> callItems) {
		calls.addAll(callItems);
		sort();
	}

	/**
	 * Wraps the live calls list in a new adapter, so later changes to the list reach it through
	 * notifyAdapter.
	 */
	public void initiateCallAdapter(EmptyListView listView, Context context, Fragment emptyTextView) {
		this.listView = listView;
		this.callAdapter = new CallsViewAdapter(calls, emptyTextView);
		listView.setAdapter(callAdapter);
		listView.setDividerHeight(0);
		// A history that came before this view was made ends the view's progress at once.
		if (callState == CallHistoryState.DOWNLOADED) {
			listView.setProgress(false);
		}
		Log.d(TAG, "list size:" + calls.size());
	}

	/**
	 * Does nothing until initiateCallAdapter has run. That method sets both the adapter and
	 * listView, so listView is non-null whenever the adapter is.
	 */
	public void notifyAdapter() {
		if (callAdapter != null) {
			callAdapter.updateContains(calls);
			Log.d("NewFragment" , "calls=" + calls.size() + " notifyDataSetChanged=" + callAdapter.getCount() + "list=" + listView.getCount() + " " + listView.hashCode());
		}
	}

	public void setCallState(CallHistoryState state) {
		this.callState = state;
	}

	public void updateHistory() {
		if (callState == CallHistoryState.NOT_DOWNLOADED) {
			CallsHistoryRequest callsRequest = new CallsHistoryRequest(account.getLogin());
			callsRequest.setCallBack(new AbstractInvoker<CallsHistoryResponse>() {
				@Override
				public void onSuccess(CallsHistoryResponse response) {
					Log.d("CallsHistory", "onSuccess " + response.toString());
					setCallState(CallHistoryState.DOWNLOADED);
					// The fetched history replaces the list on the UI thread, and the adapter learns
					// of it before the list lays out again. Voice mail items are fetched next and
					// appended one at a time through addItemCall.
					account.getCallsController().clear();
					// The list is cleared before the history is added, so a repeated download does
					// not duplicate entries.
					account.getCallsController().addAll(response.getCallsList());
					// Voice mail arrives asynchronously, usually after the notifyAdapter call
					// below. Each of its items posts its own notify through addItemCall.
					getVoiceMailMessages();
					account.getCallsController().notifyAdapter();
					if (callAdapter != null) {
						callAdapter.notifyDataSetChanged();
					}
					if (listView != null) {
						listView.setProgress(false);
					}
				}

				@Override
				public void onError(CallsHistoryResponse response) {
					setCallState(CallHistoryState.NOT_DOWNLOADED);
				}

				@Override
				public void onResponseTimeOut(AbstractJMessage object) {
					// Each timeout resends the same request object. The state stays DOWNLOADING
					// meanwhile, so updateHistory does not start a second request.
					Log.d("CallsHistory", "onResponseTimeOut " + object.toString());
					object.execute(account.getConnections().getMessagesClient());
				}
			});
			Log.d("CallsHistory", "CallHistoryState.DOWNLOADING ");
			setCallState(CallHistoryState.DOWNLOADING);
			// Set before execute, on the request object that onResponseTimeOut resends.
			callsRequest.setWaitingTime(5000L);
			callsRequest.execute(account.getConnections().getMessagesClient());
		}
	}

	private void getVoiceMailMessages() {
		Log.d(TAG, "getVoiceMail entry point");
		VoiceMailGetRequest getVoiceMailGetRequest = new VoiceMailGetRequest(SUMApplication.app().getCurrentAccount().toString());
		getVoiceMailGetRequest.setCallBack(new AbstractInvoker<AbstractJMessage>() {
			@Override
			public void onSuccess(AbstractJMessage object) {
				// Expects data to be a JSON object keyed by numeric message id, each value
				// carrying from, to, size, heard, duration and calldate. For example,
				// {"17":{"from":"123","heard":0,...}} yields id 17, sender "+123", and one unheard
				// message.
				int unHearedMessages = 0;
				Log.d(TAG, "getVoiceMail success");
				Log.d(TAG, "response: " + object.getParameter("data"));
				String data = object.getParameter("data");
				try {
					Log.d("CallsTaf", "Request Success");
					JSONObject voiceMessagesData = new JSONObject(data);
					int nMessages = voiceMessagesData.length();
					if (nMessages > 0) {
						JSONArray names = voiceMessagesData.names();
						Log.d("VoiceMail", "names: " + names.toString());
						List<String> voiceMessages = new ArrayList<>(names.length());
						for (int i = 0; i < names.length(); i++) {
							voiceMessages.add(names.getString(i));
						}
						for (String voiceMessageId : voiceMessages) {
							Log.d("VoiceMail", "ID_inp: " + voiceMessageId.toString());
							JSONObject currentMsgObj = voiceMessagesData.getJSONObject(voiceMessageId);
							Log.d("VoiceMail", "currentObj: " + currentMsgObj.toString());
							VoiceMessage currVoiceMessage = new VoiceMessage();
							// A non-numeric key throws NumberFormatException, which the
							// JSONException catch below does not handle.
							int id = Integer.parseInt(voiceMessageId);
							currVoiceMessage.setId(id);
							Log.d("VoiceMail", "ID: " + currVoiceMessage.getId());
							currVoiceMessage.setFrom("+" + currentMsgObj.getString("from"));
							Log.d("VoiceMail", "from: " + currVoiceMessage.getFrom());
							currVoiceMessage.setTo(currentMsgObj.getString("to"));
							Log.d("VoiceMail", "to: " + currVoiceMessage.getTo());
							currVoiceMessage.setSize(currentMsgObj.getInt("size"));
							Log.d("VoiceMail", "size: " + currVoiceMessage.getSize());
							currVoiceMessage.setHeard(currentMsgObj.getInt("heard"));
							Log.d("VoiceMail", "heard: " + currVoiceMessage.getHeard());
							currVoiceMessage.setDuration(currentMsgObj.getInt("duration"));
							Log.d("VoiceMail", "duration: " + currVoiceMessage.getDuration());
							currVoiceMessage.setCallDate(currentMsgObj.getInt("calldate"));
							Log.d("VoiceMail", "calldate: " + Utils.convertDate(currVoiceMessage.getCallDate()));
							// Any heard value other than 1 counts as unheard, so both 0 and 2 add
							// one.
							if (currVoiceMessage.getHeard() != 1) {
								Log.d("CallsTaf", "item founded");
								unHearedMessages++;
							}
							currVoiceMessage.setDateConverted(Utils.convertDate(currVoiceMessage.getCallDate()).toString());
							account.getCallsController().addItemCall(currVoiceMessage.getCallItem());
						}
					}
					// Replaces the count instead of adding to it, so repeated fetches do not
					// double-count. After a JSONException this line is skipped and the old count
					// remains, while items added before the error stay in the list.
					setMailCount(unHearedMessages);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		getVoiceMailGetRequest.execute(account.getConnections().getMessagesClient());
	}


	public int getInformCount() {
		return callsInformer.getTotal();
	}

	/**
	 * Clears only the missed-call count; the voice mail count is kept.
	 */
	public void eraseNotification() {
		callsInformer.callsCount = 0;
	}

	public void incrementMailCount() {
		callsInformer.mailCount++;
	}

	public void setMailCount(int count)
	{
		callsInformer.mailCount = count;
	}

	/**
	 * Stops at zero, so extra decrements never make the count negative.
	 */
	public void decrementVoiceMail()
	{
		if (callsInformer.mailCount > 0) {
			callsInformer.mailCount--;
		}
	}

	public void incrementCallsCount() {
		callsInformer.callsCount++;
	}






	private boolean isInCall;

	public void setInCall(boolean isInCall){

		this.isInCall = isInCall;
	}


	/**
	 * getTotal adds both counters; for example, 2 missed calls and 3 unheard voice mails give 5.
	 */
	class CallsInformer {
		public int callsCount;
		public int mailCount;

		public int getTotal() {
			return callsCount + mailCount;
		}
	}
}
