package im.sum.store;

import javax.inject.Singleton;

@Singleton
public interface AccountComponents {

    Account provideAccount();

}
