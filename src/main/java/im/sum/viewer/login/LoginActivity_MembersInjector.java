/*
 * Sets the pushDbHelper field of a LoginActivity from a provider, after the BaseActivity injector
 * has run on the same object so inherited fields are filled first. Each injectMembers call asks
 * the provider again, and the static create method only wraps the constructor.
 */
package im.sum.viewer.login;

import dagger.MembersInjector;

import im.sum.chat.BaseActivity;
import im.sum.notifications.service.pushboot.db.PushDbHelper;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<PushDbHelper> pushDbHelperProvider;

  public LoginActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<PushDbHelper> pushDbHelperProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null is stored and
    // surfaces as a NullPointerException at injection time.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert pushDbHelperProvider != null;
    this.pushDbHelperProvider = pushDbHelperProvider;
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.pushDbHelper = pushDbHelperProvider.get();
  }

  public static MembersInjector<LoginActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<PushDbHelper> pushDbHelperProvider) {
    return new LoginActivity_MembersInjector(supertypeInjector, pushDbHelperProvider);
  }
}
