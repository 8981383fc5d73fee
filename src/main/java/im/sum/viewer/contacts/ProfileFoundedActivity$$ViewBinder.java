/*
 * Wires the activity's view fields to views found in a source by resource id, and returns an
 * object that later clears those fields. bind looks up each view, casts it to the field's type and
 * assigns it, then hands back an InnerUnbinder holding the target. Calling unbind on that object
 * once nulls the same seven fields and drops the target.
 */
package im.sum.viewer.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ProfileFoundedActivity$$ViewBinder<T extends ProfileFoundedActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.btn_auth_request, "field 'btnAuthRequest'");
    target.btnAuthRequest = finder.castView(view, R.id.btn_auth_request, "field 'btnAuthRequest'");
    view = finder.findRequiredView(source, R.id.ll_sum_out_view, "field 'mSumOutView'");
    target.mSumOutView = finder.castView(view, R.id.ll_sum_out_view, "field 'mSumOutView'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tv_title, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.tv_phone, "field 'tvPhone'");
    target.tvPhone = finder.castView(view, R.id.tv_phone, "field 'tvPhone'");
    view = finder.findRequiredView(source, R.id.iv_avatar, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, R.id.iv_avatar, "field 'ivAvatar'");
    view = finder.findRequiredView(source, R.id.iv_status_founded, "field 'ivStatus'");
    target.ivStatus = finder.castView(view, R.id.iv_status_founded, "field 'ivStatus'");
    view = finder.findRequiredView(source, R.id.tv_status_founded, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tv_status_founded, "field 'tvStatus'");
    return unbinder;
  }

  /**
   * Overridable hook so a subclass binder can supply its own unbinder type.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ProfileFoundedActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call fails here, because target is set to null after the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls exactly the fields bind assigned, so the activity keeps no references to its views.
     */
    protected void unbind(T target) {
      target.btnAuthRequest = null;
      target.mSumOutView = null;
      target.tvTitle = null;
      target.tvPhone = null;
      target.ivAvatar = null;
      target.ivStatus = null;
      target.tvStatus = null;
    }
  }
}
