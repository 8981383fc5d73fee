/*
 * Binds HistoryDeviceActivity's listView field to the view with id lv_history_devices and clears
 * it again on unbind. bind fails through findRequiredView if that view is absent. The returned
 * unbinder holds the activity until unbind is called.
 */
package im.sum.viewer.settings.platform_security.device_manager;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class HistoryDeviceActivity$$ViewBinder<T extends HistoryDeviceActivity> implements ViewBinder<T> {
    @Override public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        view = (View) finder.findRequiredView(source, R.id.lv_history_devices, "field 'listView'");
        target.listView = (ListView) finder.castView(view, R.id.lv_history_devices, "field 'listView'");
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends HistoryDeviceActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override public final void unbind() {
            // A second unbind throws, because the first call drops the target reference.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }

        protected void unbind(T target) {
            target.listView = null;
        }
    }
}
