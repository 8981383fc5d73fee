/*
 * Dagger members injector for Notifier. After checking that the target is not null, it takes a
 * Context from the provider and passes it to the static Notifier.inject, which stores it on the
 * singleton held by Notifier rather than on the passed instance.
 */
package im.sum.event;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Notifier_MembersInjector implements MembersInjector<Notifier> {
  private final Provider<Context> contextProvider;

  public Notifier_MembersInjector(Provider<Context> contextProvider) {
    // The assert runs only when JVM assertions are enabled.
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(Notifier instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
        Notifier.inject(contextProvider.get());
  }

  /**
   * Factory that wraps a Context provider in a new injector.
   */
  public static MembersInjector<Notifier> create(Provider<Context> contextProvider) {
    return new Notifier_MembersInjector(contextProvider);
  }
}
