/*
 * Fills SumPushAccount's dbHelper field from a Provider, fetching a value from the provider on
 * every injectMembers call. A null target throws NullPointerException, and the constructor's null
 * check on the provider runs only with Java assertions enabled.
 */
package im.sum.store;

import dagger.MembersInjector;

import im.sum.notifications.service.pushboot.db.PushDbHelper;

import javax.inject.Provider;

public final class SumPushAccount_MembersInjector implements MembersInjector<SumPushAccount> {
  private final Provider<PushDbHelper> dbHelperProvider;

  public SumPushAccount_MembersInjector(Provider<PushDbHelper> dbHelperProvider) {  
    assert dbHelperProvider != null;
    this.dbHelperProvider = dbHelperProvider;
  }

  @Override
  public void injectMembers(SumPushAccount instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.dbHelper = dbHelperProvider.get();  
  }

  public static MembersInjector<SumPushAccount> create(Provider<PushDbHelper> dbHelperProvider) {  
      return new SumPushAccount_MembersInjector(dbHelperProvider);
  }
}
