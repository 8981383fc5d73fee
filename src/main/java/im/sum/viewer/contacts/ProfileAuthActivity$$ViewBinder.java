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
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each lookup is required. findRequiredView throws if the layout lacks the id, and castView
    // throws if the view has a different type. The description string names the field in the
    // error.
    view = finder.findRequiredView(source, 2131820940, "field 'mChat'");
    target.mChat = finder.castView(view, 2131820940, "field 'mChat'");
    view = finder.findRequiredView(source, 2131820933, "field 'mAudioCall'");
    target.mAudioCall = finder.castView(view, 2131820933, "field 'mAudioCall'");
    view = finder.findRequiredView(source, 2131820936, "field 'mVideoCall'");
    target.mVideoCall = finder.castView(view, 2131820936, "field 'mVideoCall'");
    view = finder.findRequiredView(source, 2131820930, "field 'mBtnSecureChat'");
    target.mBtnSecureChat = finder.castView(view, 2131820930, "field 'mBtnSecureChat'");
    view = finder.findRequiredView(source, 2131820943, "field 'mBlock'");
    target.mBlock = finder.castView(view, 2131820943, "field 'mBlock'");
    view = finder.findRequiredView(source, 2131820944, "field 'mDelete'");
    target.mDelete = finder.castView(view, 2131820944, "field 'mDelete'");
    view = finder.findRequiredView(source, 2131820945, "field 'mSendFile'");
    target.mSendFile = finder.castView(view, 2131820945, "field 'mSendFile'");
    view = finder.findRequiredView(source, 2131820947, "field 'mBtnRename'");
    target.mBtnRename = finder.castView(view, 2131820947, "field 'mBtnRename'");
    view = finder.findRequiredView(source, 2131820948, "field 'mRlAddedForSafeUM'");
    target.mRlAddedForSafeUM = finder.castView(view, 2131820948, "field 'mRlAddedForSafeUM'");
    view = finder.findRequiredView(source, 2131820939, "field 'mLlChat'");
    target.mLlChat = finder.castView(view, 2131820939, "field 'mLlChat'");
    view = finder.findRequiredView(source, 2131820929, "field 'mLlSecureChat'");
    target.mLlSecureChat = finder.castView(view, 2131820929, "field 'mLlSecureChat'");
    view = finder.findRequiredView(source, 2131820932, "field 'mLlAudioCall'");
    target.mLlAudioCall = finder.castView(view, 2131820932, "field 'mLlAudioCall'");
    view = finder.findRequiredView(source, 2131820935, "field 'mLlVideoCall'");
    target.mLlVideoCall = finder.castView(view, 2131820935, "field 'mLlVideoCall'");
    view = finder.findRequiredView(source, 2131820942, "field 'mLlAllDeletedForSafeUM'");
    target.mLlAllDeletedForSafeUM = finder.castView(view, 2131820942, "field 'mLlAllDeletedForSafeUM'");
    view = finder.findRequiredView(source, 2131820924, "field 'mIvPhoneIcon'");
    target.mIvPhoneIcon = finder.castView(view, 2131820924, "field 'mIvPhoneIcon'");
    view = finder.findRequiredView(source, 2131820925, "field 'mTvPhoneNumber'");
    target.mTvPhoneNumber = finder.castView(view, 2131820925, "field 'mTvPhoneNumber'");
    view = finder.findRequiredView(source, 2131820921, "field 'mTitle'");
    target.mTitle = finder.castView(view, 2131820921, "field 'mTitle'");
    view = finder.findRequiredView(source, 2131820937, "field 'mTvGprs'");
    target.mTvGprs = finder.castView(view, 2131820937, "field 'mTvGprs'");
    view = finder.findRequiredView(source, 2131820920, "field 'mIvAvatar'");
    target.mIvAvatar = finder.castView(view, 2131820920, "field 'mIvAvatar'");
    view = finder.findRequiredView(source, 2131820926, "field 'ivStatus'");
    target.ivStatus = finder.castView(view, 2131820926, "field 'ivStatus'");
    view = finder.findRequiredView(source, 2131820923, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, 2131820923, "field 'tvStatus'");
    view = finder.findRequiredView(source, 2131820922, "field 'contactLoginTextView'");
    target.contactLoginTextView = finder.castView(view, 2131820922, "field 'contactLoginTextView'");
    view = finder.findRequiredView(source, 2131820934, "field 'mTvAudioCall'");
    target.mTvAudioCall = finder.castView(view, 2131820934, "field 'mTvAudioCall'");
    view = finder.findRequiredView(source, 2131820938, "field 'mTvVideoCall'");
    target.mTvVideoCall = finder.castView(view, 2131820938, "field 'mTvVideoCall'");
    view = finder.findRequiredView(source, 2131821037, "field 'mTvSumOutNumber'");
    target.mTvSumOutNumber = finder.castView(view, 2131821037, "field 'mTvSumOutNumber'");
    view = finder.findRequiredView(source, 2131820946, "field 'etRename'");
    target.etRename = finder.castView(view, 2131820946, "field 'etRename'");
    // mSumOutView is bound like the rest, so the layout must hold a SumOutView under this id.
    view = finder.findRequiredView(source, 2131820941, "field 'mSumOutView'");
    target.mSumOutView = finder.castView(view, 2131820941, "field 'mSumOutView'");
    return unbinder;
  }

  /**
   * Subclasses can override this to return an unbinder that clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends ProfileAuthActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Unbinding is allowed once. A second call throws, because target is nulled below.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Must null exactly the fields set in bind. A field added there but left out here stays
     * referenced after unbinding.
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
