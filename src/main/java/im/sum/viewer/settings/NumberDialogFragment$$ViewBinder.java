/*
 * Connects NumberDialogFragment's annotated fields and its click handler to views in an inflated
 * layout, and later undoes that connection. bind looks up each required view by id and stores it
 * on the target. It also attaches debounced listeners to the save and reset buttons, and both
 * listeners forward to the target's onClick. The returned InnerUnbinder keeps those two views so
 * unbind can clear both listeners and null the target's view fields.
 */
package im.sum.viewer.settings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class NumberDialogFragment$$ViewBinder<T extends im.sum.viewer.settings.NumberDialogFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws when the id is absent from the source, so the layout must contain
    // every one of these ids.
    view = finder.findRequiredView(source, R.id.frame_layout, "field 'mFrameLayout'");
    target.mFrameLayout = view;
    view = finder.findRequiredView(source, R.id.ring_bg, "field 'mLinearLayout'");
    target.mLinearLayout = view;
    view = finder.findRequiredView(source, R.id.save_to_gallery, "field 'mSaveGallery'");
    target.mSaveGallery = finder.castView(view, R.id.save_to_gallery, "field 'mSaveGallery'");
    view = finder.findRequiredView(source, R.id.login, "field 'mLogin'");
    target.mLogin = finder.castView(view, R.id.login, "field 'mLogin'");
    view = finder.findRequiredView(source, R.id.number, "field 'mNumber'");
    target.mNumber = finder.castView(view, R.id.number, "field 'mNumber'");
    view = finder.findRequiredView(source, R.id.save, "method 'onClick'");
    // Kept on the unbinder because the target has no field for the save button, yet its listener
    // must still be removed on unbind.
    unbinder.saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.reset, "method 'onClick'");
    unbinder.resetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends im.sum.viewer.settings.NumberDialogFragment> implements Unbinder {
    private T target;

    View saveView;

    View resetView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call finds target already null and throws, so callers must unbind exactly
      // once.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mFrameLayout = null;
      target.mLinearLayout = null;
      target.mSaveGallery = null;
      target.mLogin = null;
      target.mNumber = null;

      saveView.setOnClickListener(null);

      resetView.setOnClickListener(null);
    }
  }
}
