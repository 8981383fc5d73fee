/*
 * Binds the incoming-call fragment's views and click handlers from a layout source, and returns an
 * unbinder that undoes the binding. bind looks up each required view by id, casts it into the
 * matching fragment field, and wires the accept and decline buttons to acceptCall and declineCall
 * through debouncing click listeners. The two button views are also stored in the unbinder so
 * their listeners can be removed later. The unbinder works once: it clears every field and
 * listener, then drops its target, so a second unbind throws IllegalStateException.
 */
package fm.android.conference.webrtc;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class IncomingCallFragment$$ViewBinder<T extends IncomingCallFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // findRequiredView fails when the id is absent from the source, and the description string
    // names the field in that error.
    target.mSenderAvatar = finder.castView(finder.findRequiredView(source, R.id.sender_avatar, "field 'mSenderAvatar'"), R.id.sender_avatar, "field 'mSenderAvatar'");
    target.mReceiverAvatar = finder.castView(finder.findRequiredView(source, R.id.receiver_avatar, "field 'mReceiverAvatar'"), R.id.receiver_avatar, "field 'mReceiverAvatar'");
    target.mIvCall = finder.castView(finder.findRequiredView(source, R.id.iv_call, "field 'mIvCall'"), R.id.iv_call, "field 'mIvCall'");
    target.mReceiverOwnerLogin = finder.castView(finder.findRequiredView(source, R.id.tv_receiver_owner_login, "field 'mReceiverOwnerLogin'"), R.id.tv_receiver_owner_login, "field 'mReceiverOwnerLogin'");
    target.mSenderLogin = finder.castView(finder.findRequiredView(source, R.id.tv_sender_login, "field 'mSenderLogin'"), R.id.tv_sender_login, "field 'mSenderLogin'");
    View view;
    view = finder.findRequiredView(source, R.id.btn_accept, "field 'mAcceptButton' and method 'acceptCall'");
    target.mAcceptButton = finder.castView(view, R.id.btn_accept, "field 'mAcceptButton'");
    // Kept so unbind can clear this button's listener even though the fragment field is nulled
    // there.
    unbinder.acceptButtonView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive before the first has been handled
    // on the main thread, so a double tap does not accept twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.acceptCall();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_decline, "field 'mDeclineButton' and method 'declineCall'");
    target.mDeclineButton = finder.castView(view, R.id.btn_decline, "field 'mDeclineButton'");
    unbinder.declineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.declineCall();
      }
    });
    return unbinder;
  }

  /**
   * Protected factory so a subclass can supply its own unbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends IncomingCallFragment> implements Unbinder {
    private T target;

    View acceptButtonView;
    View declineButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target doubles as the bound flag: null means unbind already ran.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mSenderAvatar = null;
      target.mReceiverAvatar = null;
      target.mIvCall = null;
      target.mReceiverOwnerLogin = null;
      target.mSenderLogin = null;
      acceptButtonView.setOnClickListener(null);
      target.mAcceptButton = null;
      declineButtonView.setOnClickListener(null);
      target.mDeclineButton = null;
    }
  }
}
