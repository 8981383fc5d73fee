/*
 * Connects SettingActivity's layout to its fields. bind looks up each required view in the source,
 * casts it into the matching field on the target, and gives the tone row and back button click
 * listeners that forward to onGeneral. The returned InnerUnbinder keeps only those two clickable
 * views so it can later remove their listeners, then nulls every bound field. bind must run before
 * unbind, and unbind may run only once.
 */
package im.sum.viewer.settings;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class SettingActivity$$ViewBinder<T extends SettingActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so each view that gets a listener can be recorded on it as
    // binding proceeds; a subclass can supply its own through createUnbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with an error naming this field and method if the id is absent, so a
    // layout without this view stops binding here instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.lv_SmsSound, "field 'mLvSmsSound' and method 'onGeneral'");
    target.mLvSmsSound = finder.castView(view, R.id.lv_SmsSound, "field 'mLvSmsSound'");
    unbinder.mLvSmsSoundView = view;
    // Both click listeners call the same onGeneral method, which tells the two views apart by id;
    // the debouncing base class suppresses rapid repeated clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGeneral(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.back_btn, "field 'mBack' and method 'onGeneral'");
    target.mBack = finder.castView(view, R.id.back_btn, "field 'mBack'");
    unbinder.mBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGeneral(p0);
      }
    });
    // The remaining views get no listener here, so the unbinder does not need to keep them; the
    // toggles get their check listeners in SettingActivity.onCreate.
    view = finder.findRequiredView(source, R.id.tvSoundSetting, "field 'mTvSoundSetting'");
    target.mTvSoundSetting = finder.castView(view, R.id.tvSoundSetting, "field 'mTvSoundSetting'");
    view = finder.findRequiredView(source, R.id.tvSounds, "field 'mTvSounds'");
    target.mTvSounds = finder.castView(view, R.id.tvSounds, "field 'mTvSounds'");
    view = finder.findRequiredView(source, R.id.tvVibration, "field 'mTvVibration'");
    target.mTvVibration = finder.castView(view, R.id.tvVibration, "field 'mTvVibration'");
    view = finder.findRequiredView(source, R.id.tvSoundMessages, "field 'mTvSoundMessages'");
    target.mTvSoundMessages = finder.castView(view, R.id.tvSoundMessages, "field 'mTvSoundMessages'");
    view = finder.findRequiredView(source, R.id.tvNotifications, "field 'mTvNotifications'");
    target.mTvNotifications = finder.castView(view, R.id.tvNotifications, "field 'mTvNotifications'");
    view = finder.findRequiredView(source, R.id.tvNotifySmall, "field 'mTvNotifySmall'");
    target.mTvNotifySmall = finder.castView(view, R.id.tvNotifySmall, "field 'mTvNotifySmall'");
    view = finder.findRequiredView(source, R.id.tvAnother, "field 'mTvAnother'");
    target.mTvAnother = finder.castView(view, R.id.tvAnother, "field 'mTvAnother'");
    view = finder.findRequiredView(source, R.id.tvSystemLanguage, "field 'mTvSystemLanguage'");
    target.mTvSystemLanguage = finder.castView(view, R.id.tvSystemLanguage, "field 'mTvSystemLanguage'");
    view = finder.findRequiredView(source, R.id.swSounds, "field 'mSwSounds'");
    target.mSwSounds = finder.castView(view, R.id.swSounds, "field 'mSwSounds'");
    view = finder.findRequiredView(source, R.id.swVibrations, "field 'mSwVibrations'");
    target.mSwVibrations = finder.castView(view, R.id.swVibrations, "field 'mSwVibrations'");
    view = finder.findRequiredView(source, R.id.swExif, "field 'mSwExif'");
    target.mSwExif = finder.castView(view, R.id.swExif, "field 'mSwExif'");
    view = finder.findRequiredView(source, R.id.swNotifications, "field 'mSwNotifications'");
    target.mSwNotifications = finder.castView(view, R.id.swNotifications, "field 'mSwNotifications'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SettingActivity> implements Unbinder {
    private T target;

    /**
     * Kept only so unbind can clear the click listener set on this view in bind.
     */
    View mLvSmsSoundView;

    View mBackView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target marks the bindings as already cleared, so a second call fails instead of
      // touching stale views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Listeners are removed through the saved view references rather than the target's fields. The
     * check listeners that the activity sets on the toggles are not cleared here.
     */
    protected void unbind(T target) {
      mLvSmsSoundView.setOnClickListener(null);
      target.mLvSmsSound = null;
      mBackView.setOnClickListener(null);
      target.mBack = null;
      target.mTvSoundSetting = null;
      target.mTvSounds = null;
      target.mTvVibration = null;
      target.mTvSoundMessages = null;
      target.mTvNotifications = null;
      target.mTvNotifySmall = null;
      target.mTvAnother = null;
      target.mTvSystemLanguage = null;
      target.mSwSounds = null;
      target.mSwVibrations = null;
      target.mSwExif = null;
      target.mSwNotifications = null;
    }
  }
}
