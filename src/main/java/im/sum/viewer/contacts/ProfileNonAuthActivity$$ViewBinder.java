/*
 * Binds the eleven annotated view fields of ProfileNonAuthActivity to their layout views and
 * clears them again on unbind, following ButterKnife's ViewBinder and Unbinder contracts. bind
 * looks up each id through the Finder, casts the view to the field's type, and returns an
 * InnerUnbinder that holds the target. unbind nulls the same eleven fields and then drops the
 * target, so the unbinder works only once. createUnbinder is a protected hook that lets a subclass
 * supply its own unbinder.
 */
package im.sum.viewer.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import im.sum.chat.R;

public class ProfileNonAuthActivity$$ViewBinder<T extends ProfileNonAuthActivity> implements ViewBinder<T> {
  /**
   * source is whatever the Finder searches; for ButterKnife.bind(activity) that is the activity
   * itself. findRequiredView throws when an id is absent, so the layout must contain all eleven
   * ids before this is called.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The quoted field description is used only to build the error message when the view is
    // missing or has the wrong type.
    view = finder.findRequiredView(source, R.id.auth_agree_button, "field 'authAgreeButton'");
    target.authAgreeButton = finder.castView(view, R.id.auth_agree_button, "field 'authAgreeButton'");
    view = finder.findRequiredView(source, R.id.block_button, "field 'blockButton'");
    target.blockButton = finder.castView(view, R.id.block_button, "field 'blockButton'");
    view = finder.findRequiredView(source, R.id.delete_button, "field 'deleteButton'");
    target.deleteButton = finder.castView(view, R.id.delete_button, "field 'deleteButton'");
    view = finder.findRequiredView(source, R.id.iv_phone_icon, "field 'mIvPhoneIcon'");
    target.mIvPhoneIcon = finder.castView(view, R.id.iv_phone_icon, "field 'mIvPhoneIcon'");
    view = finder.findRequiredView(source, R.id.tv_phone_number, "field 'mTvPhoneNumber'");
    target.mTvPhoneNumber = finder.castView(view, R.id.tv_phone_number, "field 'mTvPhoneNumber'");
    view = finder.findRequiredView(source, R.id.sip_out_view, "field 'mSumOut'");
    target.mSumOut = finder.castView(view, R.id.sip_out_view, "field 'mSumOut'");
    view = finder.findRequiredView(source, R.id.back_btn, "field 'backButton'");
    target.backButton = finder.castView(view, R.id.back_btn, "field 'backButton'");
    view = finder.findRequiredView(source, R.id.tv_login, "field 'tvLogin'");
    target.tvLogin = finder.castView(view, R.id.tv_login, "field 'tvLogin'");
    view = finder.findRequiredView(source, R.id.iv_avatar, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, R.id.iv_avatar, "field 'ivAvatar'");
    view = finder.findRequiredView(source, R.id.iv_status, "field 'ivStatus'");
    target.ivStatus = finder.castView(view, R.id.iv_status, "field 'ivStatus'");
    view = finder.findRequiredView(source, R.id.status, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.status, "field 'tvStatus'");
    return unbinder;
  }

  /**
   * Protected so a subclass can return an InnerUnbinder subclass that clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the bound target until unbind. Its field set must match the one assigned in bind.
   */
  protected static class InnerUnbinder<T extends ProfileNonAuthActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target is set to null after the first unbind, so a second call lands here and throws
      // instead of touching the activity again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Protected so a subclass can null more fields. The order is irrelevant because each field is
     * only set to null.
     */
    protected void unbind(T target) {
      target.authAgreeButton = null;
      target.blockButton = null;
      target.deleteButton = null;
      target.mIvPhoneIcon = null;
      target.mTvPhoneNumber = null;
      target.mSumOut = null;
      target.backButton = null;
      target.tvLogin = null;
      target.ivAvatar = null;
      target.ivStatus = null;
      target.tvStatus = null;
    }
  }
}
