/*
 * Binds the profile screen's views to the fields of a ProfileBlockedActivity and later clears
 * them. bind looks up each view by its layout id, casts it to the field's type and stores it on
 * the target, then returns an InnerUnbinder that holds that same target. Calling unbind on it sets
 * every bound field back to null and drops the target, so it can run only once.
 */
package im.sum.viewer.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import im.sum.chat.R;

public class ProfileBlockedActivity$$ViewBinder<T extends ProfileBlockedActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup, so it refers to the same target whose fields are
    // filled below.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each view is looked up as required and then cast; the trailing string names the field for
    // the lookup's failure message.
    view = finder.findRequiredView(source, R.id.contact_profile_sum_out, "field 'mSumOut'");
    target.mSumOut = (SumOutView) finder.castView(view, R.id.contact_profile_sum_out, "field 'mSumOut'");
    view = finder.findRequiredView(source, R.id.contact_profile_auth_agree_button, "field 'authAgreeButton'");
    target.authAgreeButton = (Button) finder.castView(view, R.id.contact_profile_auth_agree_button, "field 'authAgreeButton'");
    view = finder.findRequiredView(source, R.id.contact_profile_block_button, "field 'blockButton'");
    target.blockButton = (Button) finder.castView(view, R.id.contact_profile_block_button, "field 'blockButton'");
    view = finder.findRequiredView(source, R.id.contact_profile_delete_button, "field 'deleteButton'");
    target.deleteButton = (Button) finder.castView(view, R.id.contact_profile_delete_button, "field 'deleteButton'");
    view = finder.findRequiredView(source, R.id.iv_phone_icon, "field 'mIvPhoneIcon'");
    target.mIvPhoneIcon = (ImageView) finder.castView(view, R.id.iv_phone_icon, "field 'mIvPhoneIcon'");
    view = finder.findRequiredView(source, R.id.tv_phone_number, "field 'mTvPhoneNumber'");
    target.mTvPhoneNumber = (TextView) finder.castView(view, R.id.tv_phone_number, "field 'mTvPhoneNumber'");
    view = finder.findRequiredView(source, R.id.contact_profile_name_text_view, "field 'contactNameTextView'");
    target.contactNameTextView = (TextView) finder.castView(view, R.id.contact_profile_name_text_view, "field 'contactNameTextView'");
    view = finder.findRequiredView(source, R.id.contact_profile_avatar_image_view, "field 'contactAvatarImageView'");
    target.contactAvatarImageView = (ImageView) finder.castView(view, R.id.contact_profile_avatar_image_view, "field 'contactAvatarImageView'");
    view = finder.findRequiredView(source, R.id.iv_status, "field 'ivStatus'");
    target.ivStatus = (ImageView) finder.castView(view, R.id.iv_status, "field 'ivStatus'");
    view = finder.findRequiredView(source, R.id.iv_status_text, "field 'tvStatus'");
    target.tvStatus = (TextView) finder.castView(view, R.id.iv_status_text, "field 'tvStatus'");
    return unbinder;
  }

  /**
   * createUnbinder is protected, so a subclass can return its own InnerUnbinder that clears more
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target until unbind runs; a null target marks bindings that are already cleared.
   */
  protected static class InnerUnbinder<T extends ProfileBlockedActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second call finds target already null and throws instead of clearing fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the ten fields that bind sets, so the activity keeps no views after
     * unbinding.
     */
    protected void unbind(T target) {
      target.mSumOut = null;
      target.authAgreeButton = null;
      target.blockButton = null;
      target.deleteButton = null;
      target.mIvPhoneIcon = null;
      target.mTvPhoneNumber = null;
      target.contactNameTextView = null;
      target.contactAvatarImageView = null;
      target.ivStatus = null;
      target.tvStatus = null;
    }
  }
}
