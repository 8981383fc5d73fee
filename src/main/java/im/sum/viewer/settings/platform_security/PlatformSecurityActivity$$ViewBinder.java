/*
 * Binds the activity's view fields to layout views looked up by id and sends back-button clicks to
 * the activity's back method. The returned unbinder later clears the same fields. bind fetches
 * each required view from the source, casts it to the field's type and stores it on the target. It
 * keeps the back button view in the unbinder so that the click listener can be removed later. The
 * expected order is one bind followed by one unbind; a second unbind throws.
 */
package im.sum.viewer.settings.platform_security;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class PlatformSecurityActivity$$ViewBinder<T extends PlatformSecurityActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is created before any lookups so the back button view can be stored in it
    // during binding. createUnbinder is protected so a subclass binder can supply its own
    // InnerUnbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.web_btn, "field 'webBtn'");
    target.webBtn = finder.castView(view, R.id.web_btn, "field 'webBtn'");
    view = finder.findRequiredView(source, R.id.win8_tb, "field 'mTbWin8'");
    target.mTbWin8 = finder.castView(view, R.id.win8_tb, "field 'mTbWin8'");
    view = finder.findRequiredView(source, R.id.win_tb, "field 'mTbWin'");
    target.mTbWin = finder.castView(view, R.id.win_tb, "field 'mTbWin'");
    view = finder.findRequiredView(source, R.id.phone_tb, "field 'mTbPhone'");
    target.mTbPhone = finder.castView(view, R.id.phone_tb, "field 'mTbPhone'");
    view = finder.findRequiredView(source, R.id.linux_tb, "field 'mTbLinux'");
    target.mTbLinux = finder.castView(view, R.id.linux_tb, "field 'mTbLinux'");
    view = finder.findRequiredView(source, R.id.android_tb, "field 'mTbAndroid'");
    target.mTbAndroid = finder.castView(view, R.id.android_tb, "field 'mTbAndroid'");
    view = finder.findRequiredView(source, R.id.ios_tb, "field 'mTbIos'");
    target.mTbIos = finder.castView(view, R.id.ios_tb, "field 'mTbIos'");
    view = finder.findRequiredView(source, R.id.macos_tb, "field 'mTbMacOs'");
    target.mTbMacOs = finder.castView(view, R.id.macos_tb, "field 'mTbMacOs'");
    // This single view backs both the backBtn field and the back click method, which is why the
    // description names both.
    view = finder.findRequiredView(source, R.id.back_btn, "field 'backBtn' and method 'back'");
    target.backBtn = finder.castView(view, R.id.back_btn, "field 'backBtn'");
    // Stored in the unbinder so that unbind can detach the click listener directly from the view.
    unbinder.backBtnView = view;
    // DebouncingOnClickListener suppresses a rapid repeat click, so back runs once per burst. It
    // passes the clicked view on to target.back.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sw_all, "field 'mSwAll'");
    target.mSwAll = finder.castView(view, R.id.sw_all, "field 'mSwAll'");
    view = finder.findRequiredView(source, R.id.web_tv, "field 'mTvWeb'");
    target.mTvWeb = finder.castView(view, R.id.web_tv, "field 'mTvWeb'");
    view = finder.findRequiredView(source, R.id.win8_tv, "field 'mTvWin8'");
    target.mTvWin8 = finder.castView(view, R.id.win8_tv, "field 'mTvWin8'");
    view = finder.findRequiredView(source, R.id.win_tv, "field 'mTvWin'");
    target.mTvWin = finder.castView(view, R.id.win_tv, "field 'mTvWin'");
    view = finder.findRequiredView(source, R.id.phone_tv, "field 'mTvWinPhone'");
    target.mTvWinPhone = finder.castView(view, R.id.phone_tv, "field 'mTvWinPhone'");
    view = finder.findRequiredView(source, R.id.linux_tv, "field 'mTvLinux'");
    target.mTvLinux = finder.castView(view, R.id.linux_tv, "field 'mTvLinux'");
    view = finder.findRequiredView(source, R.id.android_tv, "field 'mTvAndroid'");
    target.mTvAndroid = finder.castView(view, R.id.android_tv, "field 'mTvAndroid'");
    view = finder.findRequiredView(source, R.id.ios_tv, "field 'mTvIos'");
    target.mTvIos = finder.castView(view, R.id.ios_tv, "field 'mTvIos'");
    view = finder.findRequiredView(source, R.id.macos_tv, "field 'mTvMacOs'");
    target.mTvMacOs = finder.castView(view, R.id.macos_tv, "field 'mTvMacOs'");
    view = finder.findRequiredView(source, R.id.auto_login_tb, "field 'mSwAutoLogin'");
    target.mSwAutoLogin = finder.castView(view, R.id.auto_login_tb, "field 'mSwAutoLogin'");
    view = finder.findRequiredView(source, R.id.tb_autodetect_enabled, "field 'mTbAutodetectEnabled'");
    target.mTbAutodetectEnabled = finder.castView(view, R.id.tb_autodetect_enabled, "field 'mTbAutodetectEnabled'");
    view = finder.findRequiredView(source, R.id.iv_web, "field 'mIvWeb'");
    target.mIvWeb = finder.castView(view, R.id.iv_web, "field 'mIvWeb'");
    view = finder.findRequiredView(source, R.id.iv_win8, "field 'mIvWin8'");
    target.mIvWin8 = finder.castView(view, R.id.iv_win8, "field 'mIvWin8'");
    view = finder.findRequiredView(source, R.id.iv_win, "field 'mIvWin'");
    target.mIvWin = finder.castView(view, R.id.iv_win, "field 'mIvWin'");
    view = finder.findRequiredView(source, R.id.iv_phone, "field 'mIvWinPhone'");
    target.mIvWinPhone = finder.castView(view, R.id.iv_phone, "field 'mIvWinPhone'");
    view = finder.findRequiredView(source, R.id.iv_linux, "field 'mIvLinux'");
    target.mIvLinux = finder.castView(view, R.id.iv_linux, "field 'mIvLinux'");
    view = finder.findRequiredView(source, R.id.iv_android, "field 'mIvAndroid'");
    target.mIvAndroid = finder.castView(view, R.id.iv_android, "field 'mIvAndroid'");
    view = finder.findRequiredView(source, R.id.iv_ios, "field 'mIvIos'");
    target.mIvIos = finder.castView(view, R.id.iv_ios, "field 'mIvIos'");
    view = finder.findRequiredView(source, R.id.iv_macos, "field 'mIvMacOs'");
    target.mIvMacOs = finder.castView(view, R.id.iv_macos, "field 'mIvMacOs'");
    return unbinder;
  }

  /**
   * Hook that returns a fresh unbinder holding the target; bind calls it once per binding.
   */
  protected InnerUnbinder<T>  createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the bound activity until unbind and records the one view that has a listener attached.
   */
  protected static class InnerUnbinder<T extends PlatformSecurityActivity> implements Unbinder {
    /**
     * Set to null after the first unbind; that null value is the marker checked by the guard in
     * unbind().
     */
    private T target;

    /**
     * Only the back button is stored because it is the only view given a listener in bind.
     */
    View backBtnView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Guards against a second unbind: after the first call target is null, so a repeat call
      // throws instead of touching the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // The fields are cleared before target is dropped, so the overridable unbind(T) always
      // receives the live activity.
      unbind(target);
      target = null;
    }

    /**
     * Clears every field that bind assigned, in the same order, so the activity stops holding
     * layout views. Subclasses can override this and call super to clear extra fields.
     */
    protected void unbind(T target) {
      target.webBtn = null;
      target.mTbWin8 = null;
      target.mTbWin = null;
      target.mTbPhone = null;
      target.mTbLinux = null;
      target.mTbAndroid = null;
      target.mTbIos = null;
      target.mTbMacOs = null;
      // Removing the listener drops the view's reference to the anonymous listener, which captured
      // target.
      backBtnView.setOnClickListener(null);
      target.backBtn = null;
      target.mSwAll = null;
      target.mTvWeb = null;
      target.mTvWin8 = null;
      target.mTvWin = null;
      target.mTvWinPhone = null;
      target.mTvLinux = null;
      target.mTvAndroid = null;
      target.mTvIos = null;
      target.mTvMacOs = null;
      target.mSwAutoLogin = null;
      target.mTbAutodetectEnabled = null;
      target.mIvWeb = null;
      target.mIvWin8 = null;
      target.mIvWin = null;
      target.mIvWinPhone = null;
      target.mIvLinux = null;
      target.mIvAndroid = null;
      target.mIvIos = null;
      target.mIvMacOs = null;
    }
  }
}
