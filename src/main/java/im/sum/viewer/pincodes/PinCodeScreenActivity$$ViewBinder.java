/*
 * Connects the PIN screen's widgets to the activity's fields and later disconnects them. bind
 * looks up 19 view ids in the given source through the Finder, casts each result to its field's
 * widget type and stores it on the target. It then returns an InnerUnbinder holding that target.
 * Calling unbind on that object nulls the same 19 fields, and a second call throws because the
 * first one clears the held target.
 */
package im.sum.viewer.pincodes;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class PinCodeScreenActivity$$ViewBinder<T extends PinCodeScreenActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is made first, through the overridable createUnbinder hook, so a subclass can
    // return its own InnerUnbinder that also clears extra fields.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findOptionalView gets null as its description, so an id that is absent from the layout is
    // not rejected at this step. castView receives whatever came back, and the quoted label names
    // the field in any error it reports.
    view = (View) finder.findOptionalView(source, R.id.number_1, null);
    target.number_1 = (LinearLayout) finder.castView(view, R.id.number_1, "field 'number_1'");
    view = (View) finder.findOptionalView(source, R.id.number_2, null);
    target.number_2 = (LinearLayout) finder.castView(view, R.id.number_2, "field 'number_2'");
    view = (View) finder.findOptionalView(source, R.id.number_3, null);
    target.number_3 = (LinearLayout) finder.castView(view, R.id.number_3, "field 'number_3'");
    view = (View) finder.findOptionalView(source, R.id.number_4, null);
    target.number_4 = (LinearLayout) finder.castView(view, R.id.number_4, "field 'number_4'");
    view = (View) finder.findOptionalView(source, R.id.number_5, null);
    target.number_5 = (LinearLayout) finder.castView(view, R.id.number_5, "field 'number_5'");
    view = (View) finder.findOptionalView(source, R.id.number_6, null);
    target.number_6 = (LinearLayout) finder.castView(view, R.id.number_6, "field 'number_6'");
    view = (View) finder.findOptionalView(source, R.id.number_7, null);
    target.number_7 = (LinearLayout) finder.castView(view, R.id.number_7, "field 'number_7'");
    view = (View) finder.findOptionalView(source, R.id.number_8, null);
    target.number_8 = (LinearLayout) finder.castView(view, R.id.number_8, "field 'number_8'");
    view = (View) finder.findOptionalView(source, R.id.number_9, null);
    target.number_9 = (LinearLayout) finder.castView(view, R.id.number_9, "field 'number_9'");
    view = (View) finder.findOptionalView(source, R.id.number_0, null);
    target.number_0 = (LinearLayout) finder.castView(view, R.id.number_0, "field 'number_0'");
    view = (View) finder.findOptionalView(source, R.id.number_delete, null);
    target.number_delete = (LinearLayout) finder.castView(view, R.id.number_delete, "field 'number_delete'");
    view = (View) finder.findOptionalView(source, R.id.number_clear, null);
    target.number_clear = (LinearLayout) finder.castView(view, R.id.number_clear, "field 'number_clear'");
    view = (View) finder.findOptionalView(source, R.id.et_picode, null);
    target.etPincode = (EditText) finder.castView(view, R.id.et_picode, "field 'etPincode'");
    view = (View) finder.findOptionalView(source, R.id.get_in_btn, null);
    target.getInBtn = (Button) finder.castView(view, R.id.get_in_btn, "field 'getInBtn'");
    view = (View) finder.findOptionalView(source, R.id.get_in_line, null);
    target.ivGetInLine = (ImageView) finder.castView(view, R.id.get_in_line, "field 'ivGetInLine'");
    view = (View) finder.findOptionalView(source, R.id.iv_invalid_pin_code, null);
    target.ivInvalidPinCode = (ImageView) finder.castView(view, R.id.iv_invalid_pin_code, "field 'ivInvalidPinCode'");
    view = (View) finder.findOptionalView(source, R.id.tv_nickname_text, null);
    target.mTvNick = (TextView) finder.castView(view, R.id.tv_nickname_text, "field 'mTvNick'");
    view = (View) finder.findOptionalView(source, R.id.topBackground, null);
    // mTvLetter is filled from R.id.topBackground, so the view with that id must be a TextView for
    // this cast to hold.
    target.mTvLetter = (TextView) finder.castView(view, R.id.topBackground, "field 'mTvLetter'");
    view = (View) finder.findOptionalView(source, R.id.btn_back_pincode, null);
    target.mBtnBack = (ImageButton) finder.castView(view, R.id.btn_back_pincode, "field 'mBtnBack'");
    return unbinder;
  }

  /**
   * This is the only place bind obtains its unbinder; overriding it changes the object every
   * caller gets back.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Keeps the target between bind and unbind; a null target means the bindings are already
   * cleared.
   */
  protected static class InnerUnbinder<T extends PinCodeScreenActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Makes unbind one-shot: a repeated call finds target null and throws instead of touching
      // the activity again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Cleared only after the fields are nulled, so a throw from the field reset leaves target
      // set.
      target = null;
    }

    /**
     * Resets exactly the fields bind assigned. A subclass that binds more fields should override
     * this and still call it, or the base fields stay set.
     */
    protected void unbind(T target) {
      target.number_1 = null;
      target.number_2 = null;
      target.number_3 = null;
      target.number_4 = null;
      target.number_5 = null;
      target.number_6 = null;
      target.number_7 = null;
      target.number_8 = null;
      target.number_9 = null;
      target.number_0 = null;
      target.number_delete = null;
      target.number_clear = null;
      target.etPincode = null;
      target.getInBtn = null;
      target.ivGetInLine = null;
      target.ivInvalidPinCode = null;
      target.mTvNick = null;
      target.mTvLetter = null;
      target.mBtnBack = null;
    }
  }
}
