/*
 * Shows the chat's images as a swipeable full-screen gallery backed by the static
 * ChatMessagesActivity.imageItemList. onCreate builds a pager over that list, turns the intent's
 * "position" extra into a list index with getCurrentItemPosition and stores it as initialPageNum;
 * onResume then moves the pager to that page. Each page selection updates currentPageNum and
 * initialPageNum, the current page travels through the instance-state bundle, and a broadcast
 * receiver registered in onCreate and unregistered in onDestroy refreshes the adapter when the
 * file list changes.
 */
package im.sum.viewer.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.R;
import im.sum.utils.Log;

import java.io.File;
import java.util.Map;

public class GalleryActivity extends BaseActivity {

    /**
     * Action a sender must broadcast to make the gallery reload its pages.
     */
    public static String FILES_UPDATER_ACTION = "files_updater_gallary";
    protected static final String TAG = GalleryActivity.class.getSimpleName();

    TouchImageAdapter mAdapter;

    /**
     * Set from the list size in onCreate; the adapter's getCount reads the list itself.
     */
    private static int NUM_PAGES = 0;
    ExtendedViewPager mViewPager;
    private BroadcastReceiver brUpdater;

    View.OnClickListener backBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { go_back(); }
    };

    private int initialPageNum = 0;
    private int currentPageNum = 0;
    private boolean state = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ImageButton backBtn = (ImageButton) findViewById(R.id.backBtn);
        TextView tvContactName = (TextView) findViewById(R.id.tvContactName);

        mViewPager = (ExtendedViewPager) findViewById(R.id.pager);
        mAdapter = new TouchImageAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }
            public void onPageSelected(int position) {
                Log.d("GalleryPage", "81: " + position);

                // Tracked so it can be saved in onSaveInstanceState and shown again on resume.
                currentPageNum = position;
                setInitialPageNum(position);

            }
            public void onPageScrollStateChanged(int state) {

            }
        });
        Log.d("GalleryPage", "88: " + currentPageNum);

        // Names of 12 or more characters scroll as a single-line marquee; setSelected(true) is
        // what lets the marquee run.
        if (MainActivity.getContactsNick().length() >= 12) {
            tvContactName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tvContactName.setSelected(true);
            tvContactName.setSingleLine(true);
        }

        tvContactName.setText(MainActivity.getContactsNick() + " ");
        backBtn.setOnClickListener(backBtnListener);

        NUM_PAGES = ChatMessagesActivity.imageItemList.size();
        Log.d("GalleryPage", "105: " + getIntent().getIntExtra("position",0));

        // The extra is a message position, not a pager index; for example, extra 42 found in the
        // third list entry gives page 2.
        setInitialPageNum(getCurrentItemPosition(getIntent().getIntExtra("position",0)));

            Log.d("GalleryPage", "107: " + currentPageNum);

        createBroadcast();

    }


    private void createBroadcast() {
        brUpdater = new BroadcastReceiver() {

            @Override
                public void onReceive(Context context, Intent intent) {
                    // Refreshes the pager so it reads the shared list again after files are added
                    // or changed.
                    if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                }
            };

            IntentFilter filter = new IntentFilter(FILES_UPDATER_ACTION);
            this.registerReceiver(brUpdater, filter);
        }


    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the last selected page; before any swipe this is still 0, not the page opened from
        // the intent.
        savedInstanceState.putInt("pageNum",currentPageNum);
        Log.d("GalleryPage", "112 onSave: " + currentPageNum);

        // Call superclass to save any view hierarchy.
        super.onSaveInstanceState(savedInstanceState);
    }


    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call superclass to restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("GalleryPage", "120 onRestore: " + savedInstanceState.getInt("pageNum"));
        // The restored page replaces the one computed from the intent in onCreate; onResume, which
        // runs after restore, moves the pager to it.
        setInitialPageNum(savedInstanceState.getInt("pageNum"));
    }
    @Override
    protected void onResume() {
        Log.d(TAG, "Activity " + String.valueOf(this.getClass()) + " resumed");
        super.onResume();

    Log.d("GalleryPage", "130 onResume: " + currentPageNum);

            // Every resume shows the last page viewed, or the initial page before any selection.
            mViewPager.setCurrentItem(getInitialPageNum());

    }

    /**
     * Scans for the first entry whose position attribute equals initialPosition; equals compares
     * the stored object with the boxed int, so only an Integer value can match. If nothing
     * matches, the list size is returned, e.g. 5 for a five-item list.
     */
    int getCurrentItemPosition(int initialPosition){
        int i = 0;
            for (Map m : ChatMessagesActivity.imageItemList) {
                if (m.get(ChatMessagesActivity.ATTRIBUTE_ITEM_NAME_POSITION).equals(initialPosition)) {
                    Log.d("GalleryPage", "the position of the selected item in the list=" + i + " initialPosition:"+initialPosition);
                    break;
            }
           i++;
        }
        return i;
    }


    public int getInitialPageNum() {
        return initialPageNum;
    }

    public void setInitialPageNum(int initialPageNum) {
        this.initialPageNum = initialPageNum;
    }



    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in createBroadcast.
        unregisterReceiver(brUpdater);
        super.onDestroy();
    }
    void go_back() {
        onBackPressed();
    }

    /**
     * Reads the shared list on every call instead of keeping a copy, so notifyDataSetChanged picks
     * up new items.
     */
    static class TouchImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
          return ChatMessagesActivity.imageItemList.size();

        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page is a TouchImageView loaded from the file path stored under
            // ATTRIBUTE_ITEM_PATH_IMAGE and sized to fill the pager.
            TouchImageView img = new TouchImageView(container.getContext());
            img.setImageURI(Uri.fromFile(new File(ChatMessagesActivity.imageItemList.get(position).get(ChatMessagesActivity.ATTRIBUTE_ITEM_PATH_IMAGE).toString())));
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so comparing identities is
            // enough.
            return view == object;
        }
    }
}
