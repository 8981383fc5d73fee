/*
 * Looks up each view the invite screen needs in the source and casts it into the matching field of
 * the target activity. For the back button and the three section headers it also attaches a click
 * listener, and every such listener forwards to the activity's onMakeVisible. bind returns an
 * InnerUnbinder that keeps those four clickable views, so a later unbind can detach their
 * listeners and set every bound field back to null. Each lookup passes a description naming the
 * field and method, which the finder uses when it reports that a required view is missing.
 */
package im.sum.viewer.invites;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Binds the views for InviteActivity or a subclass of it.
 */
public class InviteActivity$$ViewBinder<T extends InviteActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        // The unbinder is created first so that each clickable view can be stored in it as soon as
        // that view is bound.
        InviteActivity$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // The description names both a field and a method because this one view fills the field
        // and also receives the click handler.
        view = finder.findRequiredView(source, R.id.ib_back, "field \'mIbBack\' and method \'onMakeVisible\'");
        target.mIbBack = finder.castView(view, R.id.ib_back, "field \'mIbBack\'");
        // This view is kept so that unbind can clear its listener later; views without listeners
        // are not stored.
        unbinder.view2131821243 = view;
        // ButterKnife's debouncing listener ignores a click that arrives before the previous click
        // has finished being handled, so onMakeVisible is not called twice by a double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onMakeVisible(p0);
            }
        });
        // This view only fills a field and gets no listener, so the unbinder does not record it.
        view = finder.findRequiredView(source, R.id.free_sms_extended_ll, "field \'freeSmsExtendedll\'");
        target.freeSmsExtendedll = finder.castView(view, R.id.free_sms_extended_ll, "field \'freeSmsExtendedll\'");
        view = finder.findRequiredView(source, R.id.ll_email, "field \'mLlEmail\' and method \'onMakeVisible\'");
        target.mLlEmail = finder.castView(view, R.id.ll_email, "field \'mLlEmail\'");
        unbinder.view2131821256 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onMakeVisible(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.ll_free_messages, "field \'mLlFreeMessages\' and method \'onMakeVisible\'");
        target.mLlFreeMessages = finder.castView(view, R.id.ll_free_messages, "field \'mLlFreeMessages\'");
        unbinder.view2131821244 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onMakeVisible(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.ll_gsm_messages, "field \'mLlGsmMessages\' and method \'onMakeVisible\'");
        target.mLlGsmMessages = finder.castView(view, R.id.ll_gsm_messages, "field \'mLlGsmMessages\'");
        unbinder.view2131821250 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onMakeVisible(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.ll_gsm_below, "field \'mLlGsmBelow\'");
        target.mLlGsmBelow = finder.castView(view, R.id.ll_gsm_below, "field \'mLlGsmBelow\'");
        view = finder.findRequiredView(source, R.id.ll_email_below, "field \'mLlEmailBelow\'");
        target.mLlEmailBelow = finder.castView(view, R.id.ll_email_below, "field \'mLlEmailBelow\'");
        view = finder.findRequiredView(source, R.id.frm_email, "field \'mFlEmail\'");
        target.mFlEmail = finder.castView(view, R.id.frm_email, "field \'mFlEmail\'");
        view = finder.findRequiredView(source, R.id.iv_free_messages, "field \'mIvFreeMessages\'");
        target.mIvFreeMessages = finder.castView(view, R.id.iv_free_messages, "field \'mIvFreeMessages\'");
        view = finder.findRequiredView(source, R.id.iv_arrow_gsm, "field \'mIvArrowGsm\'");
        target.mIvArrowGsm = finder.castView(view, R.id.iv_arrow_gsm, "field \'mIvArrowGsm\'");
        view = finder.findRequiredView(source, R.id.tv_free_messages, "field \'mTvFreeMessages\'");
        target.mTvFreeMessages = finder.castView(view, R.id.tv_free_messages, "field \'mTvFreeMessages\'");
        view = finder.findRequiredView(source, R.id.tv_count_free_contacts, "field \'mTvCount\'");
        target.mTvCount = finder.castView(view, R.id.tv_count_free_contacts, "field \'mTvCount\'");
        // The caller must keep this unbinder and call unbind on it to release the views and
        // listeners.
        return unbinder;
    }

    /**
     * An overridable factory, so a subclass can return its own unbinder type.
     */
    protected InviteActivity$$ViewBinder.InnerUnbinder<T> createUnbinder(T target) {
        return new InviteActivity$$ViewBinder.InnerUnbinder<T>(target);
    }

    /**
     * Holds the target activity and the four views that have listeners, so that all of them can be
     * released together.
     */
    protected static class InnerUnbinder<T extends InviteActivity> implements Unbinder {
        private T target;
        /**
         * Each of these four fields holds the one clickable view that bind stored in it.
         */
        View view2131821243;
        View view2131821256;
        View view2131821244;
        View view2131821250;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // target is null only after an earlier unbind, so a second call throws instead of
            // clearing everything again.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            // Setting target to null marks the bindings as cleared and drops the reference to the
            // activity.
            target = null;
        }

        /**
         * Releases in the same order as bind. Each listener is removed before its field is set to
         * null, and the fields that had no listener are simply set to null.
         */
        protected void unbind(T target) {
            view2131821243.setOnClickListener(null);
            target.mIbBack = null;
            target.freeSmsExtendedll = null;
            view2131821256.setOnClickListener(null);
            target.mLlEmail = null;
            view2131821244.setOnClickListener(null);
            target.mLlFreeMessages = null;
            view2131821250.setOnClickListener(null);
            target.mLlGsmMessages = null;
            target.mLlGsmBelow = null;
            target.mLlEmailBelow = null;
            target.mFlEmail = null;
            target.mIvFreeMessages = null;
            target.mIvArrowGsm = null;
            target.mTvFreeMessages = null;
            target.mTvCount = null;
        }
    }
}
