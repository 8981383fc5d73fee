/*
 * Wires the views of a calls-history fragment's layout into that fragment's fields and attaches
 * click handlers, then returns an unbinder that later reverses the wiring. bind looks up each
 * required view in the source and casts it into the matching target field. For the three switching
 * controls it also keeps the view in the unbinder and routes debounced clicks to callsClick,
 * emailsClick and keyboardClick. The unbinder holds the target and those three views, so unbind
 * must follow bind and run only once; it detaches the listeners and nulls every bound field.
 */
package im.sum.viewer.calls;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import im.sum.viewer.EmptyListView;

public class CallsHistoryFragment$$ViewBinder<T extends CallsHistoryFragment>
    implements ViewBinder<T> {
  /**
   * The description strings passed to findRequiredView and castView only name the field and method
   * for the error ButterKnife raises when an id is missing or has the wrong type, and such an
   * error ends binding at that view.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.tbtnCallsHistory, "field 'tbtnCallsHistory' and method 'callsClick'");
    target.tbtnCallsHistory = finder.castView(view, R.id.tbtnCallsHistory, "field 'tbtnCallsHistory'");
    unbinder.tbtnCallsHistoryView = view;
    // DebouncingOnClickListener drops rapid repeated clicks, so a quick double tap reaches
    // callsClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.callsClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tbnEmailHistory, "field 'tbnEmailHistory' and method 'emailsClick'");
    target.tbnEmailHistory = finder.castView(view, R.id.tbnEmailHistory, "field 'tbnEmailHistory'");
    unbinder.tbnEmailHistoryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.emailsClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tbtnKeyboard, "field 'tbtnKeyboard' and method 'keyboardClick'");
    target.tbtnKeyboard = finder.castView(view, R.id.tbtnKeyboard, "field 'tbtnKeyboard'");
    unbinder.tbtnKeyboardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    // These views get no listener, so they are only cast and assigned and are not kept in the
    // unbinder.
    view = finder.findRequiredView(source, R.id.flKeyboard, "field 'flKeyboard'");
    target.flKeyboard = finder.castView(view, R.id.flKeyboard, "field 'flKeyboard'");
    view = finder.findRequiredView(source, R.id.flCallsHistory, "field 'flCallsHistory'");
    target.flCallsHistory = finder.castView(view, R.id.flCallsHistory, "field 'flCallsHistory'");
    view = finder.findRequiredView(source, R.id.lvCalls, "field 'mLvCalls'");
    target.mLvCalls = finder.castView(view, R.id.lvCalls, "field 'mLvCalls'");
    view = finder.findRequiredView(source, R.id.balance, "field 'mBalance'");
    target.mBalance = finder.castView(view, R.id.balance, "field 'mBalance'");
    view = finder.findRequiredView(source, R.id.buttonDel, "field 'mDelete'");
    target.mDelete = finder.castView(view, R.id.buttonDel, "field 'mDelete'");
    view = finder.findRequiredView(source, R.id.addCotact, "field 'mAddContact'");
    target.mAddContact = finder.castView(view, R.id.addCotact, "field 'mAddContact'");
    view = finder.findRequiredView(source, R.id.tv_number, "field 'mTvNumber'");
    target.mTvNumber = finder.castView(view, R.id.tv_number, "field 'mTvNumber'");
    return unbinder;
  }

  /**
   * Protected so a subclass binder can supply its own unbinder that clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends CallsHistoryFragment> implements Unbinder {
    private T target;

    /**
     * Each of these views is kept only so unbind can detach the click listener that bind installed
     * on it.
     */
    View tbtnCallsHistoryView;

    View tbnEmailHistoryView;

    View tbtnKeyboardView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so a second call fails at once instead of
      // touching a fragment whose views are gone.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Listeners are cleared as well as fields, so the views no longer hold anonymous listeners
     * that reference the fragment.
     */
    protected void unbind(T target) {
      tbtnCallsHistoryView.setOnClickListener(null);
      target.tbtnCallsHistory = null;
      tbnEmailHistoryView.setOnClickListener(null);
      target.tbnEmailHistory = null;
      tbtnKeyboardView.setOnClickListener(null);
      target.tbtnKeyboard = null;
      target.flKeyboard = null;
      target.flCallsHistory = null;
      target.mLvCalls = null;
      target.mBalance = null;
      target.mDelete = null;
      target.mAddContact = null;
      target.mTvNumber = null;
    }
  }
}
