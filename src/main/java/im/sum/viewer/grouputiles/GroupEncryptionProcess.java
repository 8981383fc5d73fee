/*
 * Builds an encrypted group send request for one room: process stores a text message or a file
 * uploader, the embedded GroupChecker resolves the group's members to contacts, and its completion
 * hook starts a background task. That task encrypts one AES key with each member's public key and
 * with the account's own key, puts the encrypted keys and the payload into the request, then
 * either hands the request to an encryption callback or sends it itself.
 */
package im.sum.viewer.grouputiles;

import android.os.AsyncTask;

import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCipher;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.data_types.SMessage;
import im.sum.data_types.api.groups.request.SendDataGroups;
import im.sum.data_types.api.groups.request.SendDataGroupsRequest;
import im.sum.loaders.uploaders.CryptoUploadSupporter;
import im.sum.store.Account;
import im.sum.utils.Log;
import im.sum.viewer.guiprocessing.GUICallBack;
import im.sum.viewer.messages.chatcomponents.messages.MessageQueueControl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GroupEncryptionProcess {

	private Account account;
	private SendDataGroups groupData;
	private Map<String, JSONObject> membersKeys;
	private GUICallBack callBack;
	private SendDataGroupsRequest request;
	private GroupChecker checker;
	private SMessage messItem;
	private CryptoUploadSupporter uploader;

	public GroupEncryptionProcess(Account account, GroupData group) {
		this.account = account;

		groupData = new SendDataGroups();
		setRequest(new SendDataGroupsRequest());
		getRequest().setRoomId(group.getRoomID());

		membersKeys = new HashMap<>();

		// The checker's hook runs after the member lookups answer, so encryption starts only with
		// the full opponents list.
		checker = new GroupChecker(account, group) {

			@Override
			void fillListComplete() {
				Log.d("GroupDev", "fillListComplete " + opponents);
				encryptionProcess(opponents);
			}
		};
	}

	public void process(SMessage messItem) {
		this.messItem = messItem;
		checker.fillList();
	}
	
	public void process(CryptoUploadSupporter uploader) {
		this.uploader = uploader;
		checker.fillList();
	}

	private void encryptionProcess(List<Contact> opponents) {
		
		// A stored uploader selects file mode; otherwise the stored text message is encrypted.
		if(uploader == null){
			new GroupEncryptionAsyncTask(opponents).execute();
		}else {
			new FileEncryptionAsyncTask(opponents).execute();
		}
	}
	
	private class GroupEncryptionAsyncTask extends AsyncTask<Void, Void, Void> {
		
		protected final List<Contact> opponents;
		private boolean failed;

		public GroupEncryptionAsyncTask(List<Contact> opponents) {
			this.opponents = opponents;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				backgroundEncryption();
				// Any exception here, including one from sending, is caught and marks the task
				// failed, so onPostExecute skips the callback.
				finishEncryption(request);
		    } catch (Exception e) {
		    	Log.d("GroupDev", "encryptionProcess Exception " + e);
		    	failed = true;
		    }
			return null;
		}
		
		protected void backgroundEncryption() throws Exception {
			
			CryptoParameters cp = new CryptoParameters();
			// The message is encrypted once with the AES key of a new CryptoParameters; only that
			// key is encrypted per recipient.
			byte[] plain = messItem.getMessage().getBytes("utf-8");
			String message = Crypto.bytesToHex(Crypto.encrypt(plain, cp.getAESKey(), cp.getStaticIV()));

			// Encrypt the AES key for every member with their public key
			for (Contact contact : opponents) {
				cp.setPublicJSONKey(contact.getPublickey());

				JCipher cypherKey = cp.getFormatedEncrypAESKey();

				// CLEN is the plaintext length in UTF-8 bytes, e.g. "héllo" gives 6, and SLEN is
				// the character length of the encoded ciphertext string.
				cypherKey.setCLEN(plain.length);
				cypherKey.setSLEN(message.length());

				membersKeys.put(contact.getUserName(), cypherKey.getJSONObject());
			}
			
			// The account's own key gets an entry under its login as well; if that login equals a
			// member name, this put replaces the member's entry.
			cp.setPublicJSONKey(account.getCryptParams().getPublicJSONKey());
			JCipher cypherKey = cp.getFormatedEncrypAESKey();

			cypherKey.setCLEN(plain.length);
			cypherKey.setSLEN(message.length());

			membersKeys.put(account.getLogin(), cypherKey.getJSONObject());
			
			Log.d("GroupDev", "membersKeys " + membersKeys);
			Log.d("GroupDev", "ciphertext " + message);

			groupData.setData(membersKeys, message);
			
			Log.d("GroupDev", "groupData " + groupData.getJSONObject());

			request.setEncrypted(true);
			request.setData(groupData);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Runs on the UI thread after doInBackground; finish is skipped when no callback is
			// set or encryption failed.
			if (callBack != null && !failed) {
				callBack.finish();
			}
		}
	}
	
	private class FileEncryptionAsyncTask extends GroupEncryptionAsyncTask {

		public FileEncryptionAsyncTask(List<Contact> opponents) {
			super(opponents);
		}
		
		@Override
		protected void backgroundEncryption() throws Exception {
			
			// Reuses the uploader's crypto parameters, so members receive the key the file was
			// encrypted with, and the lengths come from the uploader instead of a message.
			CryptoParameters cp = uploader.getCryptoParams();
			
			for (Contact contact : opponents) {
				cp.setPublicJSONKey(contact.getPublickey());
				
				JCipher cypherKey = cp.getFormatedEncrypAESKey();
				
				cypherKey.setCLEN(uploader.getClen());
				cypherKey.setSLEN(uploader.getSlen());
				
				membersKeys.put(contact.getUserName(), cypherKey.getJSONObject());
			}
			
			
			cp.setPublicJSONKey(account.getCryptParams().getPublicJSONKey());
			JCipher cypherKey = cp.getFormatedEncrypAESKey();
			
			cypherKey.setCLEN(uploader.getClen());
			cypherKey.setSLEN(uploader.getSlen());
			
			membersKeys.put(account.getLogin(), cypherKey.getJSONObject());
			
			// The payload is the uploader's hash value instead of ciphertext.
			groupData.setData(membersKeys, uploader.getHashValue());
			
			Log.d("GroupDev", "groupData " + groupData.getJSONObject());
			
			request.setEncrypted(true);
			request.setData(groupData);
		}
		
	}

	public void setCallBack(GUICallBack callBack) {
		this.callBack = callBack;
	}

	public SendDataGroupsRequest getRequest() {
		return request;
	}

	public void setRequest(SendDataGroupsRequest request) {
		this.request = request;
	}

	/**
	 * An EncryptionGUICallBack receives the request to send later; any other or null callback
	 * makes this method send it directly on the messages client.
	 */
	protected void finishEncryption(SendDataGroupsRequest request) {
		if (callBack instanceof MessageQueueControl.EncryptionGUICallBack) {
			((MessageQueueControl.EncryptionGUICallBack) callBack).finish(request);
		} else {
			request.execute(account.getConnections().getMessagesClient());
		}
	}

}
