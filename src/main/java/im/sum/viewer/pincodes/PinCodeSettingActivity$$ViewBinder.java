/*
 * Binds the pin settings screen's views into a PinCodeSettingActivity and returns an unbinder that
 * undoes the binding. bind looks up each required view by id, casts it and stores it in the
 * matching field of the target. The back button and the three row layouts also get a click
 * listener that forwards to the target's onShow. Those four views are kept in the InnerUnbinder,
 * so that unbind can detach their listeners before it nulls every bound field.
 */
package im.sum.viewer.pincodes;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class PinCodeSettingActivity$$ViewBinder<T extends PinCodeSettingActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.mBack, "field 'mBack' and method 'onShow'");
    target.mBack = finder.<ImageButton>castView(view, R.id.mBack, "field 'mBack'");
    // The view is kept here because the target field is cleared on unbind, while the listener
    // still has to be removed from this view.
    unbinder.backView = view;
    // A debouncing listener drops rapid repeated clicks, so one tap calls onShow once; it passes
    // the clicked view, and onShow uses its id to tell the rows apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShow(p0);
      }
    });
    // The toggles and frames are bound without listeners here; the activity attaches its own
    // checked-change listener to the toggles after it sets their start state.
    view = finder.findRequiredView(source, R.id.mToggleButton, "field 'mTbPin'");
    target.mTbPin = finder.<ToggleButton>castView(view, R.id.mToggleButton, "field 'mTbPin'");
    view = finder.findRequiredView(source, R.id.mToggleFake, "field 'mTbFake'");
    target.mTbFake = finder.<ToggleButton>castView(view, R.id.mToggleFake, "field 'mTbFake'");
    view = finder.findRequiredView(source, R.id.mToggleDestroy, "field 'mTbDestroy'");
    target.mTbDestroy = finder.<ToggleButton>castView(view, R.id.mToggleDestroy, "field 'mTbDestroy'");
    view = finder.findRequiredView(source, R.id.mLlPin, "field 'mLlPin' and method 'onShow'");
    target.mLlPin = finder.<LinearLayout>castView(view, R.id.mLlPin, "field 'mLlPin'");
    unbinder.pinLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShow(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.mLlFake, "field 'mLlFake' and method 'onShow'");
    target.mLlFake = finder.<LinearLayout>castView(view, R.id.mLlFake, "field 'mLlFake'");
    unbinder.fakeLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShow(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.mLlDestroy, "field 'mLlDestroy' and method 'onShow'");
    target.mLlDestroy = finder.<LinearLayout>castView(view, R.id.mLlDestroy, "field 'mLlDestroy'");
    unbinder.destroyLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShow(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.flPin, "field 'mFlPin'");
    target.mFlPin = finder.<FrameLayout>castView(view, R.id.flPin, "field 'mFlPin'");
    view = finder.findRequiredView(source, R.id.flFake, "field 'mFlFake'");
    target.mFlFake = finder.<FrameLayout>castView(view, R.id.flFake, "field 'mFlFake'");
    view = finder.findRequiredView(source, R.id.flDestroy, "field 'mFlDestroy'");
    target.mFlDestroy = finder.<FrameLayout>castView(view, R.id.flDestroy, "field 'mFlDestroy'");
    return unbinder;
  }

  /**
   * Subclasses can override this to return their own unbinder type; bind always stores views into
   * whatever this returns.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the target and the four clickable views until unbind; it is usable once.
   */
  protected static class InnerUnbinder<T extends PinCodeSettingActivity> implements Unbinder {
    private T target;
    View backView;

    View pinLayoutView;

    View fakeLayoutView;

    View destroyLayoutView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second call finds target null and throws, so bindings are never cleared twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Nulling the target makes later calls fail fast and drops the reference to the activity.
      target = null;
    }

    protected void unbind(T target) {
      // Listeners are detached from the stored views first, because the views themselves are not
      // reachable once the fields are null.
      backView.setOnClickListener(null);
      target.mBack = null;

      target.mTbPin = null;
      target.mTbFake = null;
      target.mTbDestroy = null;

      pinLayoutView.setOnClickListener(null);
      target.mLlPin = null;

      fakeLayoutView.setOnClickListener(null);
      target.mLlFake = null;

      destroyLayoutView.setOnClickListener(null);
      target.mLlDestroy = null;
      target.mFlPin = null;
      target.mFlFake = null;
      target.mFlDestroy = null;
    }
  }
}
