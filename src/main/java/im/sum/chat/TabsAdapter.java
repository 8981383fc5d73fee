/*
 * Keeps a TabHost and a ViewPager in step and supplies one fragment per registered tab. The
 * constructor registers the adapter as the tab host's change listener and as the pager's adapter
 * and page listener. addTab appends a TabInfo, and the order of these calls fixes each tab's
 * position. Choosing a tab moves the pager in onTabChanged, which also restyles the tab
 * indicators. Swiping a page calls onPageSelected, which sets the tab host's current tab and so
 * leads back into onTabChanged. Fragments are built from class names and kept in a position-keyed
 * cache.
 */
package im.sum.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabsAdapter extends FragmentPagerAdapter
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    /**
     * Positions used by the TABS enum; they hold only if tabs are added in the order contacts,
     * messages, calls, settings.
     */
    private static int CONTACTS = 0;
    private static int MESSAGES = 1;
    private static int CALLS = 2;
    private static int SETTINGS = 3;
    /**
     * Index of the last selected page, set only in onPageSelected; it stays 0 until the first page
     * selection.
     */
    private int currentPossition;
    private final Context mContext;
    private final ArrayList<TabInfo> mTabs = new ArrayList<>();
    /**
     * One shared intent is reused for every broadcast, so each send overwrites its previous extra.
     */
    Intent intent = new Intent("reset.contact.content");
    private TabHost mTabHost;
    private ViewPager mViewPager;
    /**
     * Maps a position to its fragment; instantiateItem and getItem fill it, and destroyItem
     * removes the entry.
     */
    private Map<Integer, Fragment> cache = new HashMap<>(4);

    public TabsAdapter(Activity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getFragmentManager());
        mContext = activity;
        mTabHost = tabHost;
        mViewPager = pager;
        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // TabHost needs content for each tab, so an empty view is supplied while the pager shows
        // the real fragments.
        tabSpec.setContent(new DummyTabFactory(mContext));
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, clss, args);
        mTabs.add(info);
        mTabHost.addTab(tabSpec);
        // Tells the pager that getCount has grown, so the new page becomes reachable.
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a fragment the FragmentManager already holds without
        // calling getItem, so caching here keeps the map matched to what the pager shows.
        Object item = super.instantiateItem(container, position);
        cache.put(position, (Fragment) item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        cache.remove(position);
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("TabsAdapter2", "getItem");
        Fragment currentfragment;
        // getActiveFragment also calls getItem; the cache returns the live fragment instead of
        // building a second instance.
        if (cache.get(position) != null) {
            Log.d("TabsAdapter2", "get from cache=" + position);
            currentfragment = cache.get(position);
        } else {
            TabInfo info = mTabs.get(position);
            currentfragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            Log.d("TabsAdapter2", "cese PUT=" + position);
            cache.put(position, currentfragment);
        }
        return currentfragment;
    }

    @Override
    public void onTabChanged(String tabId) {
        int position = mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(position, true);
        // Every tab except the first broadcasts the llButton flag set to true.
        if (position != 0) {
            Intent intent = new Intent("BROADCAST_ACTION_ACCOUNT_LL_ENABLED");
            intent.putExtra("llButton", true);
            mContext.sendBroadcast(intent);
        }
        // MainActivity.tab supplies the active and passive images; styling is skipped while it is
        // empty. The loop visits indices 0 to 3, so it expects four indicators and four entries.
        if (MainActivity.tab.size() > 0) {
            ImageView currentIcon = (ImageView) mTabHost.getTabWidget()
                    .getChildAt(position).findViewById(R.id.tab_icon);
            TextView currentText = (TextView) mTabHost.getTabWidget()
                    .getChildAt(position).findViewById(R.id.tab_text);
            ImageView currentLine = (ImageView) mTabHost.getTabWidget()
                    .getChildAt(position).findViewById(R.id.tab_line);

            // The active tab gets its active image, orange text and a visible underline; each
            // other tab gets its passive image, white text and a hidden underline.
            currentIcon.setImageResource(MainActivity.tab.get(position).getCurrentTabImageActive());
            currentText.setTextColor(Color.parseColor("#ff831e"));
            currentLine.setVisibility(View.VISIBLE);

            for (int i = 0; i < 4; i += 1) {
                if (i != position) {
                    if (mTabHost.getTabWidget() != null) {
                        Log.d("TabsAdapter", "The position of the tab caret=" + position);

                        ImageView prevIcon = (ImageView) mTabHost.getTabWidget()
                                .getChildAt(i).findViewById(R.id.tab_icon);
                        Log.d("TabsAdapter", "Child at tabicon=" + prevIcon.getId());
                        TextView prevText = (TextView) mTabHost.getTabWidget()
                                .getChildAt(i).findViewById(R.id.tab_text);
                        ImageView prevLine = (ImageView) mTabHost.getTabWidget()
                                .getChildAt(i).findViewById(R.id.tab_line);
                        Log.d("TabsAdapter", "Child at tabicon=" + prevLine.getId());
                        prevIcon.setImageResource(MainActivity.tab.get(i).getCurrentTabImagePassive());
                        prevText.setTextColor(Color.parseColor("#FFFFFF"));
                        prevLine.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPossition = position;
        TabWidget widget = mTabHost.getTabWidget();
        // Blocking descendant focus while the tab changes keeps the tab widget from taking focus
        // from the pager; the old setting is restored right afterwards.
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // This triggers onTabChanged, whose setCurrentItem targets the page already selected, so
        // the two listeners do not loop.
        mTabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        // Only page 1 sends the reset broadcast, whose value is the contacts position: swiping to
        // page 1 sends "reset.contact.content" with hide.contact.profile = 0. Afterwards the
        // context is cast to MainActivity, so the adapter must be built with that activity.
        switch (position) {
            case 1:
                intent.putExtra("hide.contact.profile", TABS.CONTACTS.getPosition());
                mContext.sendBroadcast(intent);
                Log.d("TabsAdapter", "change contacts tab content sended (broadcast)");
                break;
        }
        ((MainActivity) mContext).mHideAccountsStripe();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public int getActiveTab() {
        return currentPossition;
    }

    /**
     * Names each tab's pager position so callers do not use raw indices.
     */
    public enum TABS {
        CONTACTS(TabsAdapter.CONTACTS),
        MESSAGES(TabsAdapter.MESSAGES),
        CALLS(TabsAdapter.CALLS),
        SETTINGS(TabsAdapter.SETTINGS);

        private final int position;

        TABS(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Goes through getItem, so it returns the cached fragment for currentPossition or builds and
     * caches a new one.
     */
    public Fragment getActiveFragment() {
        return getItem(currentPossition);
    }

    /**
     * Goes through the tab host so that onTabChanged moves the pager and restyles the indicators.
     */
    public void selectTab(TABS position) {
        mTabHost.setCurrentTab(position.getPosition());
    }

    /**
     * Holds the class name and arguments used later by Fragment.instantiate; the tag is stored but
     * not read by the shown code.
     */
    static final class TabInfo {
        private final String tag;
        private final Class<?> clss;
        private final Bundle args;

        TabInfo(String _tag, Class<?> _class, Bundle _args) {
            tag = _tag;
            clss = _class;
            args = _args;
        }
    }

    /**
     * Each call creates a fresh empty view with zero minimum size as placeholder content for a
     * tab.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
