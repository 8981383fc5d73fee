package im.sum.viewer.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ProfileFoundedActivity$$ViewBinder<T extends ProfileFoundedActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each field takes a lookup and then a cast. The quoted field name is used only in error
    // messages.
    view = finder.findRequiredView(source, 2131821041, "field 'btnAuthRequest'");
    target.btnAuthRequest = finder.castView(view, 2131821041, "field 'btnAuthRequest'");
    view = finder.findRequiredView(source, 2131820941, "field 'mSumOutView'");
    target.mSumOutView = finder.castView(view, 2131820941, "field 'mSumOutView'");
    view = finder.findRequiredView(source, 2131820967, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, 2131820967, "field 'tvTitle'");
    view = finder.findRequiredView(source, 2131821038, "field 'tvPhone'");
    target.tvPhone = finder.castView(view, 2131821038, "field 'tvPhone'");
    view = finder.findRequiredView(source, 2131820920, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, 2131820920, "field 'ivAvatar'");
    view = finder.findRequiredView(source, 2131821039, "field 'ivStatus'");
    target.ivStatus = finder.castView(view, 2131821039, "field 'ivStatus'");
    view = finder.findRequiredView(source, 2131821040, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, 2131821040, "field 'tvStatus'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ProfileFoundedActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind throws, because target is cleared after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Must clear the same fields bind assigns, so both lists change together.
     */
    protected void unbind(T target) {
      target.btnAuthRequest = null;
      target.mSumOutView = null;
      target.tvTitle = null;
      target.tvPhone = null;
      target.ivAvatar = null;
      target.ivStatus = null;
      target.tvStatus = null;
    }
  }
}
