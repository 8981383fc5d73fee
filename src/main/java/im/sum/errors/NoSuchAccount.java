package im.sum.errors;

/**
 * Reported when the current account position holds no account.
 */
public class NoSuchAccount extends Exception {

    public NoSuchAccount() {
        super("No account at the current position");
    }
}
