/*
 * Connects SignLoginFragment's annotated fields and click handlers to the views of an inflated
 * layout, and later undoes that link. bind looks up each view by id through the Finder and casts
 * it into the matching field on the target. For each clickable view it attaches a debouncing
 * listener that forwards to the fragment's handler. It returns an InnerUnbinder that holds those
 * clickable views; calling unbind on it detaches the listeners and nulls the fields, and that call
 * works once per bind.
 */
package im.sum.viewer.login;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class SignLoginFragment$$ViewBinder<T extends SignLoginFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so each clickable view can be recorded in it as soon as its
    // listener is set.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names both the field and the handler, so a missing view can be
    // reported against them; a required lookup fails instead of leaving the field null.
    view = finder.findRequiredView(source, R.id.moreAboutSuperpass, "field 'mMoreAboutSuperpass' and method 'onMoreInfo'");
    target.mMoreAboutSuperpass = finder.castView(view, R.id.moreAboutSuperpass, "field 'mMoreAboutSuperpass'");
    unbinder.moreAboutView = view;
    // The debouncing listener collapses rapid repeated taps, so a quick double tap reaches
    // onMoreInfo once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreInfo(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.recommended, "field 'mRecommended' and method 'onRecommended'");
    target.mRecommended = finder.castView(view, R.id.recommended, "field 'mRecommended'");
    unbinder.recommendedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecommended(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.submit, "field 'mSubmit' and method 'onSubmit'");
    target.mSubmit = finder.castView(view, R.id.submit, "field 'mSubmit'");
    unbinder.submitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmit(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.et_login, "field 'mEtLogin'");
    target.mEtLogin = finder.castView(view, R.id.et_login, "field 'mEtLogin'");
    view = finder.findRequiredView(source, R.id.et_password, "field 'mEtPassword'");
    target.mEtPassword = finder.castView(view, R.id.et_password, "field 'mEtPassword'");
    view = finder.findRequiredView(source, R.id.et_pass_retype, "field 'mEtPassRetype'");
    target.mEtPassRetype = finder.castView(view, R.id.et_pass_retype, "field 'mEtPassRetype'");
    view = finder.findRequiredView(source, R.id.system_message_icon, "field 'systemMessageIcon'");
    target.systemMessageIcon = finder.castView(view, R.id.system_message_icon, "field 'systemMessageIcon'");
    view = finder.findRequiredView(source, R.id.iv_login_informer, "field 'mIvLoginInformer'");
    target.mIvLoginInformer = finder.castView(view, R.id.iv_login_informer, "field 'mIvLoginInformer'");
    view = finder.findRequiredView(source, R.id.iv_pass_first, "field 'mIvPassFirstInfromer'");
    target.mIvPassFirstInfromer = finder.castView(view, R.id.iv_pass_first, "field 'mIvPassFirstInfromer'");
    view = finder.findRequiredView(source, R.id.iv_pass_second, "field 'mIvPassSecondInformer'");
    target.mIvPassSecondInformer = finder.castView(view, R.id.iv_pass_second, "field 'mIvPassSecondInformer'");
    view = finder.findRequiredView(source, R.id.system_message, "field 'systemMessage'");
    target.systemMessage = finder.castView(view, R.id.system_message, "field 'systemMessage'");
    view = finder.findRequiredView(source, R.id.progress_login, "field 'mProgressLogin'");
    target.mProgressLogin = finder.castView(view, R.id.progress_login, "field 'mProgressLogin'");
    view = finder.findRequiredView(source, R.id.magic_word, "field 'mMagicWordView'");
    target.mMagicWordView = finder.castView(view, R.id.magic_word, "field 'mMagicWordView'");
    // The row has no field of its own, so only its click is bound. It shares onRecommended with
    // the check box, and that handler tells the two apart by the view's type.
    view = finder.findRequiredView(source, R.id.row_recommended, "method 'onRecommended'");
    unbinder.recommendedRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecommended(p0);
      }
    });
    return unbinder;
  }

  /**
   * Kept as a separate protected step so a subclass can supply its own unbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the target and the four views that got click listeners, because those listeners must be
   * removed from the views themselves and not only from the fields.
   */
  protected static class InnerUnbinder<T extends SignLoginFragment> implements Unbinder {
    private T target;

    View moreAboutView;

    View recommendedView;

    View submitView;

    View recommendedRowView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target marks an unbinder that has already been used, so a second call fails loudly
      // instead of touching a fragment whose fields are already cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Removes the listener from each clickable view and nulls every field that bind set, so the
     * fragment keeps no view references after its view is gone.
     */
    protected void unbind(T target) {
      moreAboutView.setOnClickListener(null);
      target.mMoreAboutSuperpass = null;

      recommendedView.setOnClickListener(null);
      target.mRecommended = null;

      submitView.setOnClickListener(null);
      target.mSubmit = null;
      target.mEtLogin = null;
      target.mEtPassword = null;
      target.mEtPassRetype = null;
      target.systemMessageIcon = null;
      target.mIvLoginInformer = null;
      target.mIvPassFirstInfromer = null;
      target.mIvPassSecondInformer = null;
      target.systemMessage = null;
      target.mProgressLogin = null;
      target.mMagicWordView = null;

      recommendedRowView.setOnClickListener(null);
    }
  }
}
