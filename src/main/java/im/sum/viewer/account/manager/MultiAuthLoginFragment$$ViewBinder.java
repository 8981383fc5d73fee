/*
 * Binds six widget fields of a MultiAuthLoginFragment to views found in a layout, and clears them
 * again later. bind looks up each view by id, casts it to the field's type and assigns it. It then
 * returns an InnerUnbinder that holds the fragment. Calling unbind on that object sets the same
 * six fields to null and drops the fragment, so the fields are usable only between the two calls.
 */
package im.sum.viewer.account.manager;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

public class MultiAuthLoginFragment$$ViewBinder<T extends MultiAuthLoginFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with the quoted field description when the id is absent, so a layout
    // missing any of these ids stops the binding at that view and leaves the later fields unset.
    view = finder.findRequiredView(source, R.id.multi_et_login, "field 'mEtLogin'");
    target.mEtLogin = finder.castView(view, R.id.multi_et_login, "field 'mEtLogin'");
    view = finder.findRequiredView(source, R.id.multi_et_password, "field 'mEtPassword'");
    target.mEtPassword = finder.castView(view, R.id.multi_et_password, "field 'mEtPassword'");
    view = finder.findRequiredView(source, R.id.iv_login_checker, "field 'mIvLoginChecker'");
    target.mIvLoginChecker = finder.castView(view, R.id.iv_login_checker, "field 'mIvLoginChecker'");
    view = finder.findRequiredView(source, R.id.iv_password_checker, "field 'mIvPasswordChecker'");
    target.mIvPasswordChecker = finder.castView(view, R.id.iv_password_checker, "field 'mIvPasswordChecker'");
    view = finder.findRequiredView(source, R.id.pb_password, "field 'mPbPassword'");
    target.mPbPassword = finder.castView(view, R.id.pb_password, "field 'mPbPassword'");
    view = finder.findRequiredView(source, R.id.pb_login, "field 'mPbLogin'");
    target.mPbLogin = finder.castView(view, R.id.pb_login, "field 'mPbLogin'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends MultiAuthLoginFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target doubles as the bound flag: it is cleared after the first unbind, so a second call
      // throws instead of nulling the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mEtLogin = null;
      target.mEtPassword = null;
      target.mIvLoginChecker = null;
      target.mIvPasswordChecker = null;
      target.mPbPassword = null;
      target.mPbLogin = null;
    }
  }
}
