package im.sum.store;

import dagger.Module;
import dagger.Provides;

/**
 * Gives AccountManager the account for position 1. Each call builds a new, empty account.
 */
@Module
public class AccountModule {

    @Provides
    Account provideAccount() {
        return new Account();
    }
}
