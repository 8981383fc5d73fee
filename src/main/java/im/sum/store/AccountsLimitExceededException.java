package im.sum.store;

/**
 * Reported when a new account is asked for while every account position is taken.
 */
public class AccountsLimitExceededException extends RuntimeException {

    public AccountsLimitExceededException() {
        super("Accounts limit exceeded");
    }
}
