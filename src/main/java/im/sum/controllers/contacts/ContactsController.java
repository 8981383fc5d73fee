/*
 * Keeps an account's server contacts and phone contacts in maps keyed by user name, and keeps
 * sorted ContactsItem lists built from them for display. The phone map should be filled through
 * addPhoneContacts before addContacts or updateContact runs. parsePhoneContact copies a phone
 * nickname onto each contact only at the moment that contact is added, so a phone entry that
 * arrives later does not reach contacts already listed. Every change to displayList is followed by
 * a recount of items in the GETAUTH or SETAUTH state. updateContact, addContact and both remove
 * methods then fire the "UpdateContacts" event.
 */
package im.sum.controllers.contacts;

import im.sum.data_types.Contact;
import im.sum.data_types.ContactsItem;
import im.sum.event.NotifyArgument;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContactsController {

    private static final String TAG = ContactsController.class.getSimpleName();

    /**
     * Server contacts keyed by user name. addContacts replaces the whole map, while updateContact
     * and addContact put single entries into it.
     */
    private ConcurrentHashMap<String, Contact> contactsBuffer = new ConcurrentHashMap<>();
    /**
     * Source of nicknames for parsePhoneContact. Only addPhoneContacts adds to it, and only
     * clearBuffers empties it.
     */
    private ConcurrentHashMap<String, Contact> phoneBuffer = new ConcurrentHashMap<>();
    /**
     * Kept sorted by ContactsItem's natural order. getDisplayList returns this same list, so
     * callers see every later change made here.
     */
    private List<ContactsItem> displayList = new ArrayList<>(36);
    private List<ContactsItem> phoneList = new ArrayList<>();
    /**
     * Number of displayList items in GETAUTH or SETAUTH state, as of the last countUnAuthorized
     * call.
     */
    private int nonAuthorizedContacts;

    public ConcurrentHashMap<String, Contact> getContactsBuffer() {
        return contactsBuffer;
    }

    public ConcurrentHashMap<String, Contact> getPhoneBuffer() {
        return phoneBuffer;
    }

    /**
     * Replaces rather than merges. An empty map leaves both the buffer and displayList empty and
     * the count at 0. The list is built and sorted in temp first, so displayList is cleared and
     * refilled in two quick steps.
     */
    public void addContacts(Map<String, Contact> contacts) {
        contactsBuffer.clear();
        contactsBuffer.putAll(contacts);
        ArrayList<ContactsItem> temp = new ArrayList<>();
        for (Contact contact : contacts.values()) {
            // Runs before the item is taken, so each contact already carries its phone nickname,
            // if one exists.
            parsePhoneContact(contact);
            ContactsItem contactItem = contact.getContactItem();
            temp.add(contactItem);
        }
        Collections.sort(temp);
        displayList.clear();
        displayList.addAll(temp);
        countUnAuthorized(displayList);
    }



    public void parsePhoneContact(Contact contact){

        // The lookup key is the user name. When nothing matches, the contact keeps its own
        // nickname.
        if (phoneBuffer.containsKey(contact.getUserName())) {
            Contact phoneContact = phoneBuffer.get(contact.getUserName());
            contact.setNickname(phoneContact.getNickname());
            Log.d(TAG, "parsePhoneContact : " + phoneContact.getNickname());
        }
    }

    /**
     * Acts as an upsert keyed by user name. Only the first item with that name is removed, and the
     * loop breaks right after remove, so the for-each iterator is never advanced over a changed
     * list. With no match, the contact is simply appended. The list is re-sorted after the add.
     */
    public void updateContact(Contact contact) {
        parsePhoneContact(contact);
        contactsBuffer.put(contact.getUserName(), contact);
        for (ContactsItem item : displayList) {
            if (item.getUserName().equals(contact.getUserName())) {
                Log.d(TAG, "removed:" + item.getUserName());
                displayList.remove(item);
                countUnAuthorized(displayList);
                break;
            }
        }
        displayList.add(contact.getContactItem());
        countUnAuthorized(displayList);
        Collections.sort(displayList);

        NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.UpdateContacts").build().notifying();
    }

    @Deprecated
    public void addContact(Contact contact) {
        parsePhoneContact(contact);
        contactsBuffer.put(contact.getUserName(), contact);
        displayList.add(contact.getContactItem());
        countUnAuthorized(displayList);
        Collections.sort(displayList);
        NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.UpdateContacts").build().notifying();
    }

    @Deprecated
    public void remove(Contact contact) {
        Log.d(TAG, "remove contact:[" + contact + "]");
        Iterator<ContactsItem> iterator = displayList.iterator();
        while (iterator.hasNext()) {
            ContactsItem item = iterator.next();
            Log.d(TAG, "remove iterator:[" + item.getUserName() + "]+ contact:" + contact.getUserName());
            if (item.getUserName().equals(contact.getUserName())) {
                contactsBuffer.remove(contact.getUserName());
                iterator.remove();
                countUnAuthorized(displayList);
                NotifyArgument
                        .newBuilder()
                        .event("im.sum.chat.MainActivity.UpdateContacts")
                        .build()
                        .notifying();
                Log.d(TAG, "remove adapter notify");
                return;
            }
        }
        NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.UpdateContacts").build().notifying();
    }

    @Deprecated
    public void remove(String username) {
        Iterator<ContactsItem> iterator = displayList.iterator();
        while (iterator.hasNext()) {
            ContactsItem item = iterator.next();
            if (item.getUserName().equals(username)) {
                contactsBuffer.remove(username);
                iterator.remove();
                countUnAuthorized(displayList);
                NotifyArgument
                        .newBuilder()
                        .event("im.sum.chat.MainActivity.UpdateContacts")
                        .build()
                        .notifying();
                break;
            }
        }
    }

    /**
     * Leaves displayList, phoneList and the unauthorized count as they are.
     */
    public void clearBuffers() {
        contactsBuffer.clear();
        phoneBuffer.clear();
    }

    public List<ContactsItem> getDisplayList() {
        return displayList;
    }

    /**
     * Merges into phoneBuffer, but rebuilds phoneList from this map alone, sorted.
     */
    public void addPhoneContacts(Map<String, Contact> phoneMap) {
        phoneBuffer.putAll(phoneMap);
        ArrayList<ContactsItem> temp = new ArrayList<>();
        for (Contact item : phoneMap.values()) {
            temp.add(item.getContactItem());
            Log.d(TAG, "addPhoneContacts:[" + item.getUserName() + "]");
        }
        Collections.sort(temp);
        phoneList.clear();
        phoneList.addAll(temp);
    }

    /**
     * Example: items in states GETAUTH, SETAUTH and any other state give a count of 2. The
     * parameter shadows the field of the same name.
     */
    private void countUnAuthorized(List<ContactsItem> displayList) {
        int count = 0;
        for(int i = 0; i < displayList.size(); i++) {
            ContactsItem item = displayList.get(i);
            if (ContactsItem.ContactState.GETAUTH == item.getContactState() ||
                    ContactsItem.ContactState.SETAUTH ==item.getContactState()) {
                count++;
            }
            Log.d(TAG,"sum count=" + count);
        }
        nonAuthorizedContacts = count;
    }

    public int getNonAuthorizedContacts() {
        return nonAuthorizedContacts;
    }
}
