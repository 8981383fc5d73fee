/*
 * Binds the view fields of a ProfileAuthActivity to the views found by their resource ids, and
 * returns an unbinder that sets the same fields back to null. bind works through the fields in a
 * fixed order. For each one it asks the finder for a required view, casts it to the field's type
 * and stores it on the target. With ButterKnife's Finder, a missing view or one of the wrong type
 * throws, so binding stops at the first field that fails. The unbinder holds the target only until
 * its first unbind call.
 */
package im.sum.viewer.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ProfileAuthActivity$$ViewBinder<T extends ProfileAuthActivity> implements ViewBinder<T> {
  /**
   * The unbinder is created before any lookup, so the object returned refers to the same target
   * whose fields were just assigned. Each description string names the field and is used only in
   * the error message the finder raises when that field's view is absent or cannot be cast.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // Scratch variable reused for every lookup; its value only matters between one
    // findRequiredView call and the castView call that follows it.
    View view;
    view = finder.findRequiredView(source, R.id.chat, "field 'mChat'");
    target.mChat = finder.castView(view, R.id.chat, "field 'mChat'");
    view = finder.findRequiredView(source, R.id.audio_call, "field 'mAudioCall'");
    target.mAudioCall = finder.castView(view, R.id.audio_call, "field 'mAudioCall'");
    view = finder.findRequiredView(source, R.id.video_call, "field 'mVideoCall'");
    target.mVideoCall = finder.castView(view, R.id.video_call, "field 'mVideoCall'");
    view = finder.findRequiredView(source, R.id.btn_secure_chat, "field 'mBtnSecureChat'");
    target.mBtnSecureChat = finder.castView(view, R.id.btn_secure_chat, "field 'mBtnSecureChat'");
    view = finder.findRequiredView(source, R.id.block, "field 'mBlock'");
    target.mBlock = finder.castView(view, R.id.block, "field 'mBlock'");
    view = finder.findRequiredView(source, R.id.delete, "field 'mDelete'");
    target.mDelete = finder.castView(view, R.id.delete, "field 'mDelete'");
    view = finder.findRequiredView(source, R.id.send_file, "field 'mSendFile'");
    target.mSendFile = finder.castView(view, R.id.send_file, "field 'mSendFile'");
    view = finder.findRequiredView(source, R.id.btn_rename, "field 'mBtnRename'");
    target.mBtnRename = finder.castView(view, R.id.btn_rename, "field 'mBtnRename'");
    view = finder.findRequiredView(source, R.id.rl_added_for_support, "field 'mRlAddedForSafeUM'");
    target.mRlAddedForSafeUM = finder.castView(view, R.id.rl_added_for_support, "field 'mRlAddedForSafeUM'");
    view = finder.findRequiredView(source, R.id.ll_chat, "field 'mLlChat'");
    target.mLlChat = finder.castView(view, R.id.ll_chat, "field 'mLlChat'");
    view = finder.findRequiredView(source, R.id.ll_secure_chat, "field 'mLlSecureChat'");
    target.mLlSecureChat = finder.castView(view, R.id.ll_secure_chat, "field 'mLlSecureChat'");
    view = finder.findRequiredView(source, R.id.ll_audio_call, "field 'mLlAudioCall'");
    target.mLlAudioCall = finder.castView(view, R.id.ll_audio_call, "field 'mLlAudioCall'");
    view = finder.findRequiredView(source, R.id.ll_video_call, "field 'mLlVideoCall'");
    target.mLlVideoCall = finder.castView(view, R.id.ll_video_call, "field 'mLlVideoCall'");
    view = finder.findRequiredView(source, R.id.ll_all_deleted, "field 'mLlAllDeletedForSafeUM'");
    target.mLlAllDeletedForSafeUM = finder.castView(view, R.id.ll_all_deleted, "field 'mLlAllDeletedForSafeUM'");
    view = finder.findRequiredView(source, R.id.iv_phone_icon, "field 'mIvPhoneIcon'");
    target.mIvPhoneIcon = finder.castView(view, R.id.iv_phone_icon, "field 'mIvPhoneIcon'");
    view = finder.findRequiredView(source, R.id.tv_phone_number, "field 'mTvPhoneNumber'");
    target.mTvPhoneNumber = finder.castView(view, R.id.tv_phone_number, "field 'mTvPhoneNumber'");
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.tv_gprs, "field 'mTvGprs'");
    target.mTvGprs = finder.castView(view, R.id.tv_gprs, "field 'mTvGprs'");
    view = finder.findRequiredView(source, R.id.iv_avatar, "field 'mIvAvatar'");
    target.mIvAvatar = finder.castView(view, R.id.iv_avatar, "field 'mIvAvatar'");
    view = finder.findRequiredView(source, R.id.iv_status, "field 'ivStatus'");
    target.ivStatus = finder.castView(view, R.id.iv_status, "field 'ivStatus'");
    view = finder.findRequiredView(source, R.id.tv_status, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tv_status, "field 'tvStatus'");
    view = finder.findRequiredView(source, R.id.tv_contact_login, "field 'contactLoginTextView'");
    target.contactLoginTextView = finder.castView(view, R.id.tv_contact_login, "field 'contactLoginTextView'");
    view = finder.findRequiredView(source, R.id.tv_audio_call, "field 'mTvAudioCall'");
    target.mTvAudioCall = finder.castView(view, R.id.tv_audio_call, "field 'mTvAudioCall'");
    view = finder.findRequiredView(source, R.id.tv_video_call, "field 'mTvVideoCall'");
    target.mTvVideoCall = finder.castView(view, R.id.tv_video_call, "field 'mTvVideoCall'");
    view = finder.findRequiredView(source, R.id.tv_sum_out_number, "field 'mTvSumOutNumber'");
    target.mTvSumOutNumber = finder.castView(view, R.id.tv_sum_out_number, "field 'mTvSumOutNumber'");
    view = finder.findRequiredView(source, R.id.et_rename, "field 'etRename'");
    target.etRename = finder.castView(view, R.id.et_rename, "field 'etRename'");
    view = finder.findRequiredView(source, R.id.ll_sum_out_view, "field 'mSumOutView'");
    target.mSumOutView = finder.castView(view, R.id.ll_sum_out_view, "field 'mSumOutView'");
    // Reached only if all twenty-seven lookups and casts succeeded, so every bound field is
    // non-null at this point.
    return unbinder;
  }

  /**
   * Protected hook so a subclass binder can return its own InnerUnbinder subclass that also clears
   * extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  /**
   * Single-use unbinder: it keeps the activity reference only until the first unbind call.
   */
  protected static class InnerUnbinder<T extends ProfileAuthActivity> implements Unbinder {
    /**
     * Non-null from construction until the first unbind; null afterwards means the bindings are
     * already cleared.
     */
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * The fields are cleared first and the reference is dropped after. A second call throws
     * IllegalStateException instead of passing null to unbind(T).
     */
    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the reference keeps a retained unbinder from holding on to the finished activity.
      target = null;
    }

    /**
     * Nulls exactly the fields that bind assigns, in the same order. Override this in a subclass,
     * together with createUnbinder, to clear more fields.
     */
    protected void unbind(T target) {
      target.mChat = null;
      target.mAudioCall = null;
      target.mVideoCall = null;
      target.mBtnSecureChat = null;
      target.mBlock = null;
      target.mDelete = null;
      target.mSendFile = null;
      target.mBtnRename = null;
      target.mRlAddedForSafeUM = null;
      target.mLlChat = null;
      target.mLlSecureChat = null;
      target.mLlAudioCall = null;
      target.mLlVideoCall = null;
      target.mLlAllDeletedForSafeUM = null;
      target.mIvPhoneIcon = null;
      target.mTvPhoneNumber = null;
      target.mTitle = null;
      target.mTvGprs = null;
      target.mIvAvatar = null;
      target.ivStatus = null;
      target.tvStatus = null;
      target.contactLoginTextView = null;
      target.mTvAudioCall = null;
      target.mTvVideoCall = null;
      target.mTvSumOutNumber = null;
      target.etRename = null;
      target.mSumOutView = null;
    }
  }
}
