package im.sum.systemevent.eventhandlers;

import im.sum.store.Account;

/**
 * Enginable.java
 * <p>
 *      Base engine for handling result data.
 * </p>
 * @see AbstractEngine
 */
public interface Enginable<T> {

    /**
     * Key that identifies this engine.
     * @return the engine tag
     */
    Class getTag();

    /**
     * Handles the given data.
     * @param data data to handle
     * @param account account the data belongs to
     */
    void notify(T data, Account account);
}
