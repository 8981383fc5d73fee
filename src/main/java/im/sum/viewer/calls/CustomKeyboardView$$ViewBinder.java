/*
 * Connects a CustomKeyboardView to the views of its layout and later disconnects it again. bind
 * looks up each required view by id in the source, casts it into the matching target field, and
 * installs listeners that forward clicks, touches, the long click on the zero key and number-field
 * text changes to the target's handler methods. Every view that gets a listener is also kept in an
 * InnerUnbinder, which bind returns. Calling unbind on it once removes those listeners and nulls
 * the target's fields; a second call throws.
 */
package im.sum.viewer.calls;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import im.sum.viewer.R;

/**
 * Binder for CustomKeyboardView and its subclasses; it keeps no state of its own, so one instance
 * can bind any number of targets.
 */
public class CustomKeyboardView$$ViewBinder<T extends CustomKeyboardView> implements ViewBinder<T> {
  /**
   * findRequiredView fails when an id is missing from the source, and castView fails when the view
   * has the wrong type; the quoted description names the field and methods in that error. Each key
   * follows the same three steps in a fixed order: find, store in the target field, remember in
   * the unbinder so the listener can be removed later.
   */
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.number_1, "field 'number_1', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_1 = finder.castView(view, R.id.number_1, "field 'number_1'");
    unbinder.number1View = view;
    // The debouncing listener filters rapid repeat clicks before forwarding the view to
    // keyboardClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    // The touch handler's return value is passed straight back to Android; keyboardTouch returns
    // false, so the click listener above still fires.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.number_2, "field 'number_2', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_2 = finder.castView(view, R.id.number_2, "field 'number_2'");
    unbinder.number2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.number_3, "field 'number_3', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_3 = finder.castView(view, R.id.number_3, "field 'number_3'");
    unbinder.number3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.number_4, "field 'number_4', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_4 = finder.castView(view, R.id.number_4, "field 'number_4'");
    unbinder.number4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.number_5, "field 'number_5', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_5 = finder.castView(view, R.id.number_5, "field 'number_5'");
    unbinder.number5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.number_6, "field 'number_6', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_6 = finder.castView(view, R.id.number_6, "field 'number_6'");
    unbinder.number6View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.number_7, "field 'number_7', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_7 = finder.castView(view, R.id.number_7, "field 'number_7'");
    unbinder.number7View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.number_8, "field 'number_8', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_8 = finder.castView(view, R.id.number_8, "field 'number_8'");
    unbinder.number8View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.number_9, "field 'number_9', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_9 = finder.castView(view, R.id.number_9, "field 'number_9'");
    unbinder.number9View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    // The star key is handled like the digit keys, and keyboardClick tells it apart by comparing
    // view ids.
    view = finder.findRequiredView(source, R.id.number_star, "field 'number_star', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_star = finder.castView(view, R.id.number_star, "field 'number_star'");
    unbinder.numberStarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    // The zero key is the only key with three listeners. A plain click types 0, and a long click
    // goes to the target's onClick, which inserts a plus sign.
    view = finder.findRequiredView(source, R.id.number_0, "field 'number_0', method 'keyboardClick', method 'onClick', and method 'keyboardTouch'");
    target.number_0 = finder.castView(view, R.id.number_0, "field 'number_0'");
    unbinder.number0View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    // The boolean from onClick is returned to Android; true consumes the long press, so the
    // debounced click does not also type a 0 on release.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View p0) {
        return target.onClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.number_diez, "field 'number_diez', method 'keyboardClick', and method 'keyboardTouch'");
    target.number_diez = finder.castView(view, R.id.number_diez, "field 'number_diez'");
    unbinder.numberDiezView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.keyboardClick(p0);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.keyboardTouch(p0, p1);
      }
    });
    // linearPrice gets no listener, so the unbinder keeps no reference to it and only the target
    // field is cleared on unbind.
    view = finder.findRequiredView(source, R.id.linear_price, "field 'linearPrice'");
    target.linearPrice = finder.castView(view, R.id.linear_price, "field 'linearPrice'");
    // The number field is stored under a different field name, mNumber, than its id, makeNumber.
    view = finder.findRequiredView(source, R.id.makeNumber, "field 'mNumber' and method 'onTextChanged'");
    target.mNumber = finder.castView(view, R.id.makeNumber, "field 'mNumber'");
    unbinder.mNumberView = view;
    // The watcher is kept in the unbinder so the same instance can be removed later; removing a
    // different instance would leave this one attached. Only onTextChanged is forwarded, and the
    // other two callbacks are left empty.
    unbinder.mNumberViewTextWatcher = new TextWatcher() {
      @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0, p1, p2, p3);
      }

      @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(unbinder.mNumberViewTextWatcher);
    // Balance, rate and country are display-only fields, bound without listeners.
    view = finder.findRequiredView(source, R.id.mBalance, "field 'mBalance'");
    target.mBalance = finder.castView(view, R.id.mBalance, "field 'mBalance'");
    view = finder.findRequiredView(source, R.id.rate, "field 'mRate'");
    target.mRate = finder.castView(view, R.id.rate, "field 'mRate'");
    view = finder.findRequiredView(source, R.id.country, "field 'mCountry'");
    target.mCountry = finder.castView(view, R.id.country, "field 'mCountry'");
    // The add-contact button is bound as a field only; its visibility is changed by the target,
    // but no click handler is attached here.
    view = finder.findRequiredView(source, R.id.addContactBtn, "field 'addContactBtn'");
    target.addContactBtn = finder.castView(view, R.id.addContactBtn, "field 'addContactBtn'");
    // The delete button's click calls clickDelete with no arguments, so the clicked view is
    // dropped.
    view = finder.findRequiredView(source, R.id.delNumberBtn, "field 'delNumberBtn' and method 'clickDelete'");
    target.delNumberBtn = finder.castView(view, R.id.delNumberBtn, "field 'delNumberBtn'");
    unbinder.delNumberBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickDelete();
      }
    });
    // The call button forwards the clicked view to outgoingCallClick, which checks the typed
    // number before starting a call.
    view = finder.findRequiredView(source, R.id.callBtn, "field 'callBtn' and method 'outgoingCallClick'");
    target.callBtn = finder.castView(view, R.id.callBtn, "field 'callBtn'");
    unbinder.callBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.outgoingCallClick(p0);
      }
    });
    // The caller must keep this unbinder to detach the listeners later; nothing else holds a
    // reference to it.
    return unbinder;
  }

  /**
   * Protected factory hook, so a subclass binder can return its own InnerUnbinder that clears
   * extra bindings.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target and every view that received a listener during bind, so unbind can detach
   * them without looking the views up again.
   */
  protected static class InnerUnbinder<T extends CustomKeyboardView> implements Unbinder {
    /**
     * Set to null after the first unbind, which is how a repeated unbind is detected.
     */
    private T target;

    /**
     * The number views below are assigned once in bind and read only in unbind(T).
     */
    View number1View;

    View number2View;

    View number3View;

    View number4View;

    View number5View;

    View number6View;

    View number7View;

    View number8View;

    View number9View;

    View number0View;

    View numberStarView;

    View numberDiezView;

    View mNumberView;

    /**
     * The exact watcher instance added to mNumberView, needed for removeTextChangedListener.
     */
    TextWatcher mNumberViewTextWatcher;

    View delNumberBtnView;

    View callBtnView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Final so the guard cannot be bypassed: a second call throws IllegalStateException, and the
     * target is cleared only after unbind(T) has finished.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Removes every listener added in bind and nulls the matching target fields, so neither the
     * views nor the target keep references to each other. It assumes bind completed, because every
     * stored view field is dereferenced.
     */
    protected void unbind(T target) {
      number1View.setOnClickListener(null);
      number1View.setOnTouchListener(null);
      target.number_1 = null;

      number2View.setOnClickListener(null);
      number2View.setOnTouchListener(null);
      target.number_2 = null;

      number3View.setOnClickListener(null);
      number3View.setOnTouchListener(null);
      target.number_3 = null;

      number4View.setOnClickListener(null);
      number4View.setOnTouchListener(null);
      target.number_4 = null;

      number5View.setOnClickListener(null);
      number5View.setOnTouchListener(null);
      target.number_5 = null;

      number6View.setOnClickListener(null);
      number6View.setOnTouchListener(null);
      target.number_6 = null;

      number7View.setOnClickListener(null);
      number7View.setOnTouchListener(null);
      target.number_7 = null;

      number8View.setOnClickListener(null);
      number8View.setOnTouchListener(null);
      target.number_8 = null;

      number9View.setOnClickListener(null);
      number9View.setOnTouchListener(null);
      target.number_9 = null;

      numberStarView.setOnClickListener(null);
      numberStarView.setOnTouchListener(null);
      target.number_star = null;

      // The zero key also has its long-click listener removed, matching the extra listener it
      // received in bind.
      number0View.setOnClickListener(null);
      number0View.setOnLongClickListener(null);
      number0View.setOnTouchListener(null);
      target.number_0 = null;

      numberDiezView.setOnClickListener(null);
      numberDiezView.setOnTouchListener(null);
      target.number_diez = null;

      // linearPrice had no listener, so only its field is cleared.
      target.linearPrice = null;

      ((TextView) mNumberView).removeTextChangedListener(mNumberViewTextWatcher);
      // The watcher is removed before the reference is dropped, since removal needs the same
      // instance.
      mNumberViewTextWatcher = null;
      target.mNumber = null;

      // The display-only fields only need their references cleared.
      target.mBalance = null;

      target.mRate = null;

      target.mCountry = null;

      target.addContactBtn = null;

      // The delete and call buttons each had a single click listener to remove.
      delNumberBtnView.setOnClickListener(null);
      target.delNumberBtn = null;

      callBtnView.setOnClickListener(null);
      target.callBtn = null;
    }
  }
}
