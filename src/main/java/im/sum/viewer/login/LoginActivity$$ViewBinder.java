/*
 * Wires the login screen's views into a LoginActivity and undoes that wiring later. bind looks up
 * every required view in source through the Finder, casts it into the matching target field, and
 * gives five of those views click listeners that call onAutoLogin, onLogin or multi on the target.
 * Those five views are also kept in the returned InnerUnbinder, whose single allowed unbind call
 * detaches the listeners and nulls every field.
 */
package im.sum.viewer.login;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import im.sum.chat.R;

/**
 * Implements ButterKnife's ViewBinder contract for any LoginActivity subtype; bind must run after
 * the layout holding all these ids is in place, or the first required lookup fails.
 */
public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // Built through an overridable factory so a subclass binder can return its own InnerUnbinder
    // subclass and extend what unbind clears.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView raises an error when the id is absent from source; the description string
    // names the field and method in that error message.
    view = finder.findRequiredView(source, R.id.fl_multi, "field 'mFlMulti'");
    target.mFlMulti = finder.castView(view, R.id.fl_multi, "field 'mFlMulti'");
    // ll_checker, cb_autologin and tv_autologin all forward to the same onAutoLogin, so tapping
    // the row, the box or its label has one handler.
    view = finder.findRequiredView(source, R.id.ll_checker, "field 'mLlChecker' and method 'onAutoLogin'");
    target.mLlChecker = finder.castView(view, R.id.ll_checker, "field 'mLlChecker'");
    // The view is kept separately because unbind nulls target.mLlChecker and still needs this
    // reference to remove the listener.
    unbinder.llCheckerView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so one quick double tap calls
    // onAutoLogin once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAutoLogin(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btnSignIn, "field 'loginButton' and method 'onLogin'");
    target.loginButton = finder.castView(view, R.id.btnSignIn, "field 'loginButton'");
    unbinder.loginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogin(p0);
      }
    });
    // signUpBtn gets only a field here, no click listener; LoginActivity attaches its own touch
    // listener to it in onCreate.
    view = finder.findRequiredView(source, R.id.btnSignUp, "field 'signUpBtn'");
    target.signUpBtn = finder.castView(view, R.id.btnSignUp, "field 'signUpBtn'");
    view = finder.findRequiredView(source, R.id.btnMulti, "field 'mBtnMulti' and method 'multi'");
    target.mBtnMulti = finder.castView(view, R.id.btnMulti, "field 'mBtnMulti'");
    unbinder.mBtnMultiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.multi(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.main_view, "field 'mainView'");
    target.mainView = finder.castView(view, R.id.main_view, "field 'mainView'");
    view = finder.findRequiredView(source, R.id.switchAuthImageView, "field 'switchAuthImageView'");
    target.switchAuthImageView = finder.castView(view, R.id.switchAuthImageView, "field 'switchAuthImageView'");
    view = finder.findRequiredView(source, R.id.iv_informer, "field 'mIvInformer'");
    target.mIvInformer = finder.castView(view, R.id.iv_informer, "field 'mIvInformer'");
    view = finder.findRequiredView(source, R.id.arrowDown, "field 'arrowDownIm'");
    target.arrowDownIm = finder.castView(view, R.id.arrowDown, "field 'arrowDownIm'");
    view = finder.findRequiredView(source, R.id.cb_autologin, "field 'mCbAutologin' and method 'onAutoLogin'");
    target.mCbAutologin = finder.castView(view, R.id.cb_autologin, "field 'mCbAutologin'");
    unbinder.cbAutologinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAutoLogin(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_autologin, "field 'mTvAutologin' and method 'onAutoLogin'");
    target.mTvAutologin = finder.castView(view, R.id.tv_autologin, "field 'mTvAutologin'");
    unbinder.tvAutologinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAutoLogin(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sv_main, "field 'mScrollView'");
    target.mScrollView = finder.castView(view, R.id.sv_main, "field 'mScrollView'");
    view = finder.findRequiredView(source, R.id.ll_informer, "field 'mLlInformer'");
    target.mLlInformer = finder.castView(view, R.id.ll_informer, "field 'mLlInformer'");
    view = finder.findRequiredView(source, R.id.fl_main, "field 'mFlMain'");
    target.mFlMain = finder.castView(view, R.id.fl_main, "field 'mFlMain'");
    view = finder.findRequiredView(source, R.id.tv_informer, "field 'mTvInformer'");
    target.mTvInformer = finder.castView(view, R.id.tv_informer, "field 'mTvInformer'");
    view = finder.findRequiredView(source, R.id.iv_login_progress, "field 'mIvLoginProgress'");
    target.mIvLoginProgress = finder.castView(view, R.id.iv_login_progress, "field 'mIvLoginProgress'");
    view = finder.findRequiredView(source, R.id.pb_login_progress, "field 'mPbLoginProgress'");
    target.mPbLoginProgress = finder.castView(view, R.id.pb_login_progress, "field 'mPbLoginProgress'");
    // The caller keeps this unbinder and calls unbind once when the views are no longer needed.
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the target and the five views that carry click listeners; all are set during bind before
   * it is returned.
   */
  protected static class InnerUnbinder<T extends LoginActivity> implements Unbinder {
    private T target;

    /**
     * Package-private so bind, in the enclosing class, can assign it directly.
     */
    View llCheckerView;

    View loginButtonView;

    View mBtnMultiView;

    View cbAutologinView;

    View tvAutologinView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Clearing target marks the unbinder as used, so a second unbind call throws instead of
      // clearing again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Removes each listener before nulling its field. The other views never got a listener, so
     * nulling their fields is enough. Overrides should call this to keep these fields cleared.
     */
    protected void unbind(T target) {
      target.mFlMulti = null;
      llCheckerView.setOnClickListener(null);
      target.mLlChecker = null;
      loginButtonView.setOnClickListener(null);
      target.loginButton = null;
      target.signUpBtn = null;
      mBtnMultiView.setOnClickListener(null);
      target.mBtnMulti = null;
      target.mainView = null;
      target.switchAuthImageView = null;
      target.mIvInformer = null;
      target.arrowDownIm = null;
      cbAutologinView.setOnClickListener(null);
      target.mCbAutologin = null;
      tvAutologinView.setOnClickListener(null);
      target.mTvAutologin = null;
      target.mScrollView = null;
      target.mLlInformer = null;
      target.mFlMain = null;
      target.mTvInformer = null;
      target.mIvLoginProgress = null;
      target.mPbLoginProgress = null;
    }
  }
}
