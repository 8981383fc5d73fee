/*
 * Resolves each member name of a group to a Contact, taking it from the account's contacts buffer
 * when present and otherwise asking the server with a SearchRequest, then calls the subclass hook
 * fillListComplete once the opponents list is filled. Requests are sent one step behind their
 * creation, and a pending counter that starts at one holds completion back until the last request
 * has gone out.
 */
package im.sum.viewer.grouputiles;

import im.sum.apihandler.AbstractInvoker;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.contact.contactlist.SearchRequest;
import im.sum.data_types.api.contact.contactlist.SearchResponse;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class GroupChecker {
	private Account account;
	private GroupData group;
	private SearchRequest previousRequest;
	/**
	 * Counts unanswered searches plus one guard unit, which fillList spends after sending the
	 * final request.
	 */
	private int pendingSearches;

	protected List<Contact> opponents;

	public GroupChecker(Account account, GroupData groupData) {
		this.account = account;
		this.group = groupData;
		opponents = new LinkedList<>();
	}

	public void fillList() {
		List<Contact> contactsBuffer = new ArrayList<>(account.getContactsController().getContactsBuffer().values());
		
		Log.d("GroupDev", "ContactsBuffer " + contactsBuffer);
		
		List<String> groupMembers = group.getMembers();
		
		Log.d("GroupDev", "groupMembers " + groupMembers);
		
		// Worked example with members A (buffered), B and C (unknown): B and C raise this to 3; at
		// C, B's request is sent; after the loop C's request is sent and the guard drops it to 2;
		// the two answers bring it to 1 and then 0, so fillListComplete runs once.
		pendingSearches = 1;
		
		for(String user : groupMembers){
			Contact contact = contains(user, contactsBuffer);
			if (contact != null){
				opponents.add(contact);
			}else{
				// Each new lookup first sends the request made for the previous unknown member, so
				// only the last one is still unsent after the loop.
				if(previousRequest != null){
					previousRequest.execute(account.getConnections().getContactsClient());
				}
				getContactsFromServer(user, opponents);
			}
		}
		
		// The list is complete once every pending search has answered
		if(previousRequest != null){
			previousRequest.setCallBack(new AbstractInvoker<SearchResponse>() {
				@Override
				public void onSuccess(SearchResponse returnedObj) {
					opponents.add(returnedObj.getContact());
					if (searchFinished()) {
						fillListComplete();
					}
				}
			});
			
			// Sending the last request and then spending the guard unit lets completion fire here
			// only if every answer already arrived.
			previousRequest.execute(account.getConnections().getContactsClient());
			if (searchFinished()) {
				fillListComplete();
			}
		}else {
			fillListComplete();
		}
	}
	
	abstract void fillListComplete();
	
	private boolean searchFinished() {
		// Pre-decrement, so this is true only on the step that reaches exactly zero.
		return --pendingSearches == 0;
	}
	
	private void getContactsFromServer(String username, final List<Contact> opponentList) {
		SearchRequest request = new SearchRequest();
		
		request.setSearchLogin(username);
		
		request.setCallBack(new AbstractInvoker<SearchResponse>() {
			@Override
			public void onSuccess(SearchResponse returnedObj) {
				opponentList.add(returnedObj.getContact());
				if (searchFinished()) {
					fillListComplete();
				}
			}
		});
		
		pendingSearches++;
		previousRequest = request;
	}

	/**
	 * Linear scan by exact username, returning the first match or null when the member is not
	 * buffered.
	 */
	private Contact contains(String memberOfGroup, List<Contact> buffer) {
		Contact contact = null;

		for (Contact contactOfBuffer : buffer) {
			if (contactOfBuffer.username.equals(memberOfGroup)) {
				contact = contactOfBuffer;
				break;
			}
		}

		return contact;
	}

}
