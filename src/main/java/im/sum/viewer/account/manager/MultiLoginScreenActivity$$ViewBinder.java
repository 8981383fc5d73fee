/*
 * Connects the ten views that MultiLoginScreenActivity uses to its fields by id, and returns an
 * unbinder that later clears them. For each id, findRequiredView throws if the view is missing
 * from the source, and castView converts the view to the field's declared type; the quoted field
 * name is used in their error messages. The unbinder keeps a reference to the activity until
 * unbind is called, and unbind sets the same ten fields back to null.
 */
package im.sum.viewer.account.manager;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class MultiLoginScreenActivity$$ViewBinder<T extends im.sum.viewer.account.manager.MultiLoginScreenActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup so that it already holds the target.
    // createUnbinder is protected, so a subclass can supply its own InnerUnbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.mBtnMulti, "field 'mBtnMulti'");
    target.mBtnMulti = finder.castView(view, R.id.mBtnMulti, "field 'mBtnMulti'");
    view = finder.findRequiredView(source, R.id.mFlMulti, "field 'mFlMulti'");
    target.mFlMulti = finder.castView(view, R.id.mFlMulti, "field 'mFlMulti'");
    view = finder.findRequiredView(source, R.id.loginButton, "field 'loginButton'");
    target.loginButton = finder.castView(view, R.id.loginButton, "field 'loginButton'");
    view = finder.findRequiredView(source, R.id.mScrollView, "field 'mScrollView'");
    target.mScrollView = finder.castView(view, R.id.mScrollView, "field 'mScrollView'");
    view = finder.findRequiredView(source, R.id.mPbLoginProgress, "field 'mPbLoginProgress'");
    target.mPbLoginProgress = finder.castView(view, R.id.mPbLoginProgress, "field 'mPbLoginProgress'");
    view = finder.findRequiredView(source, R.id.mIvLoginProgress, "field 'mIvLoginProgress'");
    target.mIvLoginProgress = finder.castView(view, R.id.mIvLoginProgress, "field 'mIvLoginProgress'");
    view = finder.findRequiredView(source, R.id.mLlInternerLostStripe, "field 'mLlInternerLostStripe'");
    target.mLlInternerLostStripe = finder.castView(view, R.id.mLlInternerLostStripe, "field 'mLlInternerLostStripe'");
    view = finder.findRequiredView(source, R.id.mTvInformer, "field 'mTvInformer'");
    target.mTvInformer = finder.castView(view, R.id.mTvInformer, "field 'mTvInformer'");
    view = finder.findRequiredView(source, R.id.switchAuthImageView, "field 'switchAuthImageView'");
    target.switchAuthImageView = finder.castView(view, R.id.switchAuthImageView, "field 'switchAuthImageView'");
    view = finder.findRequiredView(source, R.id.mIvInformer, "field 'mIvInformer'");
    target.mIvInformer = finder.castView(view, R.id.mIvInformer, "field 'mIvInformer'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the bound activity until unbind is called and then drops it.
   */
  protected static class InnerUnbinder<T extends im.sum.viewer.account.manager.MultiLoginScreenActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // After the first call the stored target is null, so a repeated unbind throws
      // IllegalStateException instead of touching an activity that was already cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * This method must clear every field that bind assigns. A field added to bind but left out
     * here would keep its view reference after unbind.
     */
    protected void unbind(T target) {
      target.mBtnMulti = null;
      target.mFlMulti = null;
      target.loginButton = null;
      target.mScrollView = null;
      target.mPbLoginProgress = null;
      target.mIvLoginProgress = null;
      target.mLlInternerLostStripe = null;
      target.mTvInformer = null;
      target.switchAuthImageView = null;
      target.mIvInformer = null;
    }
  }
}
