/*
 * Holds one group chat room's settings and its member list. The member list can be queried,
 * extended and trimmed, and the current account's stored messages for the room can be looked up.
 * The messages come from the encrypted or the plain buffer according to the encryption flag. The
 * policy flags have setters only, and outside their setters they are read only by toString.
 */
package im.sum.data_types;

import com.google.common.base.MoreObjects;

import im.sum.store.Account;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unused")
public class GroupData {
	private String dateTime;
    private int policyDisplayMessages;
	private String owner;
	private String roomID;
	private String roomName;
	private boolean enabled;
	private boolean isEncrypted;
	private boolean policyHistoryDisabled;
	private boolean policyReplaceNickname;
    private boolean policyForceP2PMessages;
    private boolean policyForceP2PFiles;
	
	/**
	 * Member usernames in insertion order; duplicates are not rejected by addGroupUser, and
	 * getMembers filters out entries equal to the literal string "null".
	 */
	private ArrayList<String> usersList = new ArrayList<String>();

	public String getRoomID() {
		return roomID;
	}

	public void setRoomID(String iD) {
		roomID = iD;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public void setPolicyDisplayMessages(int policyDisplayMessages) {
		this.policyDisplayMessages = policyDisplayMessages;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	public void setEncrypted(boolean encrypted) {
		isEncrypted = encrypted;
	}

	public void setPolicyHistoryDisabled(boolean policyHistoryDisabled) {
		this.policyHistoryDisabled = policyHistoryDisabled;
	}

	public void setPolicyReplaceNickname(boolean policyReplaceNickname) {
		this.policyReplaceNickname = policyReplaceNickname;
	}

	public void setPolicyForceP2PMessages(boolean policyForceP2PMessages) {
		this.policyForceP2PMessages = policyForceP2PMessages;
	}

	public void setPolicyForceP2PFiles(boolean policyForceP2PFiles) {
		this.policyForceP2PFiles = policyForceP2PFiles;
	}

	/**
	 * Returns the live list, so callers that modify it change this group's membership directly;
	 * setGroupUsers likewise stores the caller's list reference.
	 */
	public ArrayList<String> getGroupUsers() {
		return usersList;
	}

	public void setGroupUsers(ArrayList<String> groupUsers) {
		this.usersList = groupUsers;
	}

	/**
	 * Linear scan with contentEquals; a null username or a null element in the list makes
	 * contentEquals throw, so both must be non-null.
	 */
	public boolean isContainMember(String username) {
        for (int i=0; i<usersList.size(); i++) {
            if (usersList.get(i).contentEquals(username)) {
                return true;
            }
        }
		return false;
	}

	public void addGroupUser(String user) {
		usersList.add(user);
	}

	/**
	 * Works on a LinkedList copy, so the stored list is untouched. Example: users ["a","null","b"]
	 * with owner "o" gives ["a","b","o"]. The owner is appended even if already listed, and is
	 * appended as null when unset.
	 */
	public List<String> getMembers(){
        List<String> result = new LinkedList<String>(this.usersList);
        Iterator<String> each = result.iterator();
        String none_user = "null";
        while (each.hasNext()) {
            if (each.next().equals(none_user)) {
                each.remove();
            }
        }
        result.add(this.owner);
        return result;
	}

	/**
	 * The room id keys both buffers; the flag only chooses which buffer the account returns.
	 */
	public List<SMessage> getMessageBuffer(Account account) {
		return !isEncrypted ? account.getMessagesBuffer(roomID) : account.getMessagesCryptoBuffer(roomID);
	}

	/**
	 * The membership check uses contentEquals, and the removal then drops only the first element
	 * equal to the name, so one call removes one duplicate.
	 */
	public boolean removeUser(String username) {
		if (isContainMember(username)) {
			usersList.remove(username);
			return true;
		}
		return false;
	}

	/**
	 * omitNullValues drops unset string fields such as a missing owner; primitives and the list
	 * always appear.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("roomID", roomID)
                .add("roomName", roomName)
				.add("dateTime", dateTime)
				.add("owner", owner)
				.add("policyDisplayMessages", policyDisplayMessages)
				.add("enabled", enabled)
                .add("isEncrypted", isEncrypted)
				.add("policyHistoryDisabled", policyHistoryDisabled)
				.add("policyReplaceNickname", policyReplaceNickname)
				.add("policyForceP2PMessages", policyForceP2PMessages)
				.add("policyForceP2PFiles", policyForceP2PFiles)
				.add("usersList", usersList)
				.omitNullValues()
				.toString();
	}
}
