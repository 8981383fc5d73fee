/*
 * Pairs an account with a status string. Instances are made through build, which returns the
 * argument wrapped in a present Optional for listeners such as ChangeStatusListner.
 */
package im.sum.event.argument;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import im.sum.store.Account;

public final class StatusChaneArgument {

    private String status;
    private Account account;

    private StatusChaneArgument() {}

    public static Optional<StatusChaneArgument> build(Account account, String status){
        StatusChaneArgument arg = new StatusChaneArgument();
        arg.account = account;
        arg.status = status;
        return Optional.of(arg);
    }

    /**
     * Only the exact lowercase string "offline" matches, and a null status is not offline.
     */
    public boolean isOffline(){
        return status != null && status.equals("offline");
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("status", status)
                .add("account", account)
                .omitNullValues()
                .toString();
    }

}
