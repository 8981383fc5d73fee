/*
 * Binds the views of a SynchronizeActivity to its fields by resource id and wires four of them to
 * the activity's click methods. bind looks each view up with findRequiredView, casts it to the
 * field's type, and for the back, search-clear, select-all and send views also keeps the view in
 * the unbinder and attaches a DebouncingOnClickListener that forwards to the matching activity
 * method. The returned unbinder later nulls every field and detaches those four listeners, and it
 * can be used only once.
 */
package im.sum.viewer.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import im.sum.viewer.custom.EmptyRecyclerView;

public class SynchronizeActivity$$ViewBinder<T extends SynchronizeActivity> implements ViewBinder<T> {
  /**
   * The description strings name the field and method so that a missing id or wrong view type
   * fails with a message naming them; every listed id must therefore exist in the layout reached
   * through source.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.fl_synchronize_perm_not_granted, "field 'mFlAccessDenied'");
    target.mFlAccessDenied = (FrameLayout) finder.castView(view, R.id.fl_synchronize_perm_not_granted, "field 'mFlAccessDenied'");
    view = finder.findRequiredView(source, R.id.ib_synchronize_back, "field 'mIbBack' and method 'onBack'");
    target.mIbBack = (ImageButton) finder.castView(view, R.id.ib_synchronize_back, "field 'mIbBack'");
    // The view is kept in the unbinder so its listener can still be detached in unbind after the
    // target's field has been nulled.
    unbinder.ibBackView = view;
    // DebouncingOnClickListener from ButterKnife swallows a repeat click that arrives before the
    // previous one has been handled, so onBack runs once per burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onBack(view);
      }
    });
    view = finder.findRequiredView(source, R.id.ib_synchronize_search_clear, "field 'mIbSearchClear' and method 'onClick'");
    target.mIbSearchClear = (ImageButton) finder.castView(view, R.id.ib_synchronize_search_clear, "field 'mIbSearchClear'");
    unbinder.ibSearchClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = finder.findRequiredView(source, R.id.lv_synchronize_phone_contacts, "field 'mLvPhoneContacts'");
    target.mLvPhoneContacts = (EmptyRecyclerView) finder.castView(view, R.id.lv_synchronize_phone_contacts, "field 'mLvPhoneContacts'");
    view = finder.findRequiredView(source, R.id.btn_synchronize_select_all, "field 'mBtnSelectAll' and method 'onSelectAll'");
    target.mBtnSelectAll = (Button) finder.castView(view, R.id.btn_synchronize_select_all, "field 'mBtnSelectAll'");
    unbinder.btnSelectAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onSelectAll(view);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_synchronize_send_contacts, "field 'mBtnSendContacts' and method 'onSendContacts'");
    target.mBtnSendContacts = (Button) finder.castView(view, R.id.btn_synchronize_send_contacts, "field 'mBtnSendContacts'");
    unbinder.btnSendContactsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onSendContacts(view);
      }
    });
    view = finder.findRequiredView(source, R.id.synchronize_tv_no_perm, "field 'mTvAccessDenied'");
    target.mTvAccessDenied = (TextView) finder.castView(view, R.id.synchronize_tv_no_perm, "field 'mTvAccessDenied'");
    view = finder.findRequiredView(source, R.id.ll_synchronize_search, "field 'mLlSearch'");
    target.mLlSearch = (LinearLayout) finder.castView(view, R.id.ll_synchronize_search, "field 'mLlSearch'");
    view = finder.findRequiredView(source, R.id.et_synchronize_search, "field 'mEtSearch'");
    target.mEtSearch = (EditText) finder.castView(view, R.id.et_synchronize_search, "field 'mEtSearch'");
    // These two fields are declared as plain View, so the found view is assigned without a cast.
    view = finder.findRequiredView(source, R.id.synchronize_recycler_layout, "field 'mRecyclerLayout'");
    target.mRecyclerLayout = view;
    view = finder.findRequiredView(source, R.id.synchronize_below_layout, "field 'mBelowLayout'");
    target.mBelowLayout = view;
    return unbinder;
  }

  /**
   * Protected so a subclass binder can return its own InnerUnbinder subclass that also clears
   * extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target and the four clickable views captured during bind, so that listeners and
   * fields can be released together.
   */
  protected static class InnerUnbinder<T extends SynchronizeActivity> implements Unbinder {
    private T target;

    View ibBackView;

    View ibSearchClearView;

    View btnSelectAllView;

    View btnSendContactsView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second call finds target null and throws instead of silently doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the reference releases the activity and arms the guard above for any later call.
      target = null;
    }

    /**
     * Clears every field that bind set and removes the four click listeners through the views
     * captured in bind, so it relies on bind having completed.
     */
    protected void unbind(T target) {
      target.mFlAccessDenied = null;
      ibBackView.setOnClickListener(null);
      target.mIbBack = null;
      ibSearchClearView.setOnClickListener(null);
      target.mIbSearchClear = null;
      target.mLvPhoneContacts = null;
      btnSelectAllView.setOnClickListener(null);
      target.mBtnSelectAll = null;
      btnSendContactsView.setOnClickListener(null);
      target.mBtnSendContacts = null;
      target.mTvAccessDenied = null;
      target.mLlSearch = null;
      target.mEtSearch = null;
      target.mRecyclerLayout = null;
      target.mBelowLayout = null;
    }
  }
}
