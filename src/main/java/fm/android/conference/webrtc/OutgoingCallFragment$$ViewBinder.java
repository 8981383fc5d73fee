/*
 * Binds the five views of OutgoingCallFragment's layout into the fragment's package-private fields
 * and clears them again. bind looks up each view by id through the Finder, casts it to the field's
 * type and assigns it, then returns an InnerUnbinder holding the fragment. Calling unbind on that
 * object nulls the same five fields.
 */
package fm.android.conference.webrtc;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class OutgoingCallFragment$$ViewBinder<T extends OutgoingCallFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The quoted text names the target field, so a failed lookup or cast can report which binding
    // broke.
    view = finder.findRequiredView(source, R.id.ivAvaOpponentOut, "field 'mIvAvaOpponentOut'");
    target.mIvAvaOpponentOut = finder.castView(view, R.id.ivAvaOpponentOut, "field 'mIvAvaOpponentOut'");
    view = finder.findRequiredView(source, R.id.ivMyAvatarCallFraze, "field 'mIvMyAvatarCallFraze'");
    target.mIvMyAvatarCallFraze = finder.castView(view, R.id.ivMyAvatarCallFraze, "field 'mIvMyAvatarCallFraze'");
    view = finder.findRequiredView(source, R.id.tvOpponentNickOut, "field 'mTvOpponentNickOut'");
    target.mTvOpponentNickOut = finder.castView(view, R.id.tvOpponentNickOut, "field 'mTvOpponentNickOut'");
    view = finder.findRequiredView(source, R.id.tvMyLoginCall, "field 'mTvMyLoginCall'");
    target.mTvMyLoginCall = finder.castView(view, R.id.tvMyLoginCall, "field 'mTvMyLoginCall'");
    view = finder.findRequiredView(source, R.id.btnCancelCall, "field 'mBtnCancelCall'");
    target.mBtnCancelCall = finder.castView(view, R.id.btnCancelCall, "field 'mBtnCancelCall'");
    return unbinder;
  }

  /**
   * Protected so a subclass can supply its own InnerUnbinder, whose unbind(T) can clear further
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends OutgoingCallFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Target is set to null after the first call, so a second unbind throws; each unbinder must
      // be unbound exactly once.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mIvAvaOpponentOut = null;
      target.mIvMyAvatarCallFraze = null;
      target.mTvOpponentNickOut = null;
      target.mTvMyLoginCall = null;
      target.mBtnCancelCall = null;
    }
  }
}
