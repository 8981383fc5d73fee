/*
 * Binds the two views that AccountManagerActivity reads, the back button and the account list, to
 * its fields, and returns an unbinder that clears them again. bind looks up each view by id in the
 * given source and casts it to the field's type, and unbind sets the same two fields back to null.
 */
package im.sum.viewer.account.manager;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class AccountManagerActivity$$ViewBinder<T extends im.sum.viewer.account.manager.AccountManagerActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.ib_back, "field 'mIbBack'");
    target.mIbBack = finder.castView(view, R.id.ib_back, "field 'mIbBack'");
    view = finder.findRequiredView(source, R.id.lv_accountlist, "field 'mLvAccountlist'");
    target.mLvAccountlist = finder.castView(view, R.id.lv_accountlist, "field 'mLvAccountlist'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends im.sum.viewer.account.manager.AccountManagerActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is set to null after the first unbind, so a second call throws instead of
      // clearing fields on an activity that was already released.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mIbBack = null;
      target.mLvAccountlist = null;
    }
  }
}
