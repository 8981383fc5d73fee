/*
 * Keeps chat messages in a concurrent map of synchronized lists, keyed by opponent login. Sent
 * messages are filed under their receiver and received ones under their sender. Callers can read a
 * whole list, copy the subset with a given encryption flag, or look up one message by id. They can
 * also trim a list to its last sixteen entries, or sort it and drop quick repeats. Operations that
 * may insert or replace lists run under the write lock. Readers that iterate a list synchronize on
 * the list itself, because iterating a synchronized list is not atomic.
 */
package im.sum.data_types.collection;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import im.sum.data_types.SMessage;
import im.sum.store.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.joda.time.Seconds;

/**
 * Per-opponent buffer of chat messages.
 */
public class MessageBuffer {
    /**
     * The add methods, getMessagesBuffer, cutToBorder and filterBuffer take this lock. Other
     * methods rely on the concurrent map and synchronized lists.
     */
    private final ReadWriteLock bufferLocker = new ReentrantReadWriteLock();
    /**
     * Lists are always created with Collections.synchronizedList, so single add and get calls on
     * them need no outer lock.
     */
    private Map<String, List<SMessage>> messageBuffer;
    private Account account;

    public MessageBuffer(Account account) {
        this.messageBuffer = new ConcurrentHashMap<>(128);
        this.account = account;
    }

    /**
     * On first use for a receiver, creates a synchronized list presized to 256. In the else
     * branch, put stores the same list object again, so the entry does not change.
     */
    public void addSended(SMessage congratulation) {
        bufferLocker.writeLock().lock();
        try {
            List<SMessage> messageList = messageBuffer.get(congratulation.getReceiver());

            if (messageList == null) {
                messageList = Collections.synchronizedList(new ArrayList<>(256));
                messageList.add(congratulation);
                messageBuffer.put(congratulation.getReceiver(), messageList);

            } else {
                messageList.add(congratulation);
                messageBuffer.put(congratulation.getReceiver(), messageList);

            }
        } finally {
            bufferLocker.writeLock().unlock();
        }
    }

    /**
     * Same as addSended, but keyed by the sender.
     */
    public void addReceived(SMessage congratulation) {
        bufferLocker.writeLock().lock();
        try {
            List<SMessage> messageList = messageBuffer.get(congratulation.getSender());

            if (messageList == null) {
                messageList = Collections.synchronizedList(new ArrayList<>(256));
                messageList.add(congratulation);
                messageBuffer.put(congratulation.getSender(), messageList);
            } else {
                messageList.add(congratulation);
                messageBuffer.put(congratulation.getSender(), messageList);

            }
        } finally {
            bufferLocker.writeLock().unlock();
        }
    }

    /**
     * Removes every opponent's entry from the map. Lists already handed to callers keep their
     * contents.
     */
    public void clear() {
        messageBuffer.clear();
    }

    /**
     * Never returns null: an unknown opponent gets a new empty list stored in the map, so later
     * adds land in the same list the caller holds. It takes the write lock because it may insert.
     */
    public List<SMessage> getMessagesBuffer(String opponent) {
        bufferLocker.writeLock().lock();
        try {
            List<SMessage> temp = messageBuffer.get(opponent);
            if (temp == null) {
                temp = Collections.synchronizedList(new ArrayList<>(256));
                messageBuffer.put(opponent, temp);

            }
            return temp;
        } finally {
            bufferLocker.writeLock().unlock();
        }
    }

    /**
     * Returns a new LinkedList copy rather than a view. An unknown opponent gives an empty result
     * and, unlike getMessagesBuffer, creates no map entry.
     */
    public List<SMessage> getSomeMessagesBuffer(String opponent, boolean encrypted) {

        List<SMessage> arrayList = new LinkedList<>();
        List<SMessage> messages = messageBuffer.get(opponent);
        if (messages != null) {
            synchronized (messages) {
                for (SMessage word : messages) {
                    if (encrypted == word.isEncrypted()) {
                        arrayList.add(word);
                    }
                }
            }
        }
        return arrayList;
    }

    public Map<String, List<SMessage>> getMap() {
        return messageBuffer;
    }

    public SMessage getByID(Integer id, String opponent) {
        // Going through getMessagesBuffer means an unknown opponent gains an empty entry in the
        // map as a side effect.
        List<SMessage> messages = getMessagesBuffer(opponent);
        SMessage message;
        synchronized (messages) {
            Iterator<SMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                message = iterator.next();
                // Messages with a null id are skipped. The id argument must be non-null, since
                // equals is called on it. The method returns null when nothing matches.
                if (message.getId() != null && id.equals(message.getId())) {
                    return message;
                }
            }
        }
        message = null;
        return message;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("messageBuffer", messageBuffer)
                .toString();
    }

    /**
     * Keeps only the newest sixteen entries by list position. Calling getMessagesBuffer here,
     * while already holding the write lock, works because ReentrantReadWriteLock lets the same
     * thread reacquire it.
     */
    public void cutToBorder(String key) {
        bufferLocker.writeLock().lock();
        try {
            List<SMessage> buffer = Collections.synchronizedList(new ArrayList<>(256));
            List<SMessage> temp = getMessagesBuffer(key);
            int start;
            int last = temp.size() - 1;
            // For a size of 20, last is 19 and start is 4, so indices 4 to 19 are kept, which is
            // sixteen messages. For a size of 5, start is 0 and all five stay. For an empty list,
            // last is -1 and the loop body never runs.
            if ((last - 15) >= 0) {
                start = last - 15;
            } else {
                start = 0;
            }
            for (int i = start; i <= last && i >= 0; i++) {
                buffer.add(temp.get(i));
            }
            // Clears and refills the existing list instead of replacing it, so callers holding
            // that list see the trimmed contents.
            messageBuffer.get(key).clear();
            messageBuffer.get(key).addAll(buffer);
        } finally {
            bufferLocker.writeLock().unlock();
        }

    }

    /**
     * Sorts the stored list in place by SMessage's natural order, then stores a new filtered list
     * under the key. Callers still holding the old list keep it sorted but unfiltered.
     */
    public void filterBuffer(String key) {
        bufferLocker.writeLock().lock();
        try {
            List<SMessage> buffer = getMessagesBuffer(key);
            Collections.sort(buffer);
            // Iterables.filter is lazy. newArrayList walks it once, front to back, which is the
            // order the stateful predicate depends on.
            buffer = Collections.synchronizedList(Lists.newArrayList(Iterables.filter(buffer, newMessagesPredicate())));
            messageBuffer.put(key, buffer);
        } finally {
            bufferLocker.writeLock().unlock();
        }
    }

    // Drops a message that repeats the previous one's text within two seconds
    private Predicate<? super SMessage> newMessagesPredicate() {
        // A new instance per call keeps the previous-message state from carrying over between
        // filterBuffer runs.
        return new Predicate<SMessage>() {
            private SMessage previous;

            @Override
            public boolean apply(SMessage input) {
                // previous is updated even when the input is dropped. So with the same text at
                // gaps of 0s, 1s and 2s, the second message is dropped, and the third is compared
                // with the dropped second (a 1s gap) and is dropped too.
                boolean isValid = isSame(input);
                previous = input;
                return isValid;
            }

            // Despite the name, this returns true when the message should be kept: it is the first
            // one, its time differs, or its text differs.
            private boolean isSame(SMessage input) {
                return previous == null || !isSameDate(input) || !isSameMessage(input);
            }

            private boolean isSameMessage(SMessage input) {
                return previous.getMessage().equals(input.getMessage());
            }

            private boolean isSameDate(SMessage input) {
                // Equal datetimes count as the same time. Otherwise, whole seconds from previous
                // to input below 2 count as the same: a 1s gap matches and a 2s gap does not. A
                // negative gap, where input is earlier, also matches.
                return previous.getDatetime().equals(input.getDatetime()) || Seconds.secondsBetween(previous.getJodaDateTime(), input.getJodaDateTime()).getSeconds() < 2;
            }
        };
    }
}
