/*
 * Hosts the audio call screen as a two-page ViewPager: page 0 is an InnerAudioFragment and page 1
 * an AudioParticipantsFragment, and both get this fragment's own arguments. Call events from
 * outside are passed on to those two page instances through the adapter's list. A broadcast
 * receiver, registered in onCreateView and unregistered in onDestroy, lets other code reset or
 * toggle the visible page. The pager, adapter and stream manager are only assigned in
 * onCreateView, so the page and call methods rely on the view having been created first.
 */
package fm.android.conference.webrtc;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class AudioCallFragment extends Fragment {
    public static final String TAG = AudioCallFragment.class.getSimpleName();
    /**
     * Key of the int extra read by StateSliderReceiver; a broadcast reaches the receiver only if
     * its action equals TAG, because the filter is built from TAG.
     */
    public static final String SLIDER_ACTION = TAG + ".SLIDER_ACTION";

    /* 0 - inner call screen
     * 1 - participants list
     */
    private int INNER_FRAGMENT = 0;
    /**
     * These indexes must match the order in which the pages are added to the list below: the inner
     * screen first, then the participants page.
     */
    private int PARTICIPANTS_FRAGMENT = 1;

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private StateSliderReceiver stateSliderReceiver;

    private AudioStreamManager audioStreamManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.audiocall_pager, null);
        audioStreamManager = AudioStreamManager.getInstance();

        List<Fragment> list = new ArrayList<>();
        stateSliderReceiver = new StateSliderReceiver();
        // Registered for the action TAG on the hosting activity; onDestroy unregisters it from the
        // same activity.
        getActivity().registerReceiver(stateSliderReceiver, new IntentFilter(TAG));

        InnerAudioFragment innerAudioFragment = new InnerAudioFragment();
        // Both pages share the same arguments Bundle, from which AudioParticipantsFragment reads
        // its CallArgument.
        innerAudioFragment.setArguments(getArguments());

        AudioParticipantsFragment participantsFragment = new AudioParticipantsFragment();
        participantsFragment.setArguments(getArguments());

        list.add(innerAudioFragment);
        list.add(participantsFragment);

        pager = (ViewPager) root.findViewById(R.id.audiocallPager);
        pagerAdapter = new PagerAdapter (getFragmentManager(), list);
        pager.setAdapter(pagerAdapter);

        return root;
    }

    public InnerAudioFragment getInnerAudioFragment() {
        // getItem hands back the stored instance rather than a new one, so callers reach the same
        // fragment objects that the pager shows.
        return (InnerAudioFragment) pagerAdapter.getItem(INNER_FRAGMENT);
    }

    public AudioParticipantsFragment getAudioParticipantsFragment() {
        return (AudioParticipantsFragment) pagerAdapter.getItem(PARTICIPANTS_FRAGMENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(stateSliderReceiver);
    }

    public void stop() {
        if (getInnerAudioFragment() != null) getInnerAudioFragment().stop();
    }

    public void onStartConversationX() {
        Log.d(TAG, "onStartConversationX");
        // Routes call audio to the earpiece as soon as the conversation starts.
        getAudioStreamManager().setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
    }

    public void onReady(final String contact) {
        Log.d(TAG, "onReady");

        /* update participant status and start the chronometer after a short delay */
        if (getAudioParticipantsFragment() != null) {
            // The handler posts to the main thread, because the participant row and the
            // chronometer are view updates; the two tasks are posted separately and each runs
            // after 400 ms.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getAudioParticipantsFragment().onParticipantConnected(contact);
                }
            }, 400);
        }

        if (getInnerAudioFragment() != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getInnerAudioFragment().startCallChronometer();
                }
            }, 400);
        }
    }

    public void stopReconnectWaiter() {
        if (getInnerAudioFragment() != null) getInnerAudioFragment().stopReconnectWaiter();
    }

    public void breakCommunication() {
        if (getInnerAudioFragment() != null) getInnerAudioFragment().breakCommunication();
    }

    public String getCallTime() {
        // Returns an empty string when there is no inner page, so callers always get a non-null
        // time.
        return getInnerAudioFragment() != null ? getInnerAudioFragment().getCallTime() : "";
    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    public void setCurrentPage(int pos) {
        pager.setCurrentItem(pos);
    }

    public AudioStreamManager getAudioStreamManager() {
        return audioStreamManager;
    }

    class StateSliderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reads as 0 and returns the pager to the inner page;
            // values other than 0 and 1 change nothing.
            int state = intent.getIntExtra(SLIDER_ACTION, 0);
            switch (state) {
                case 0:
                    setCurrentPage(0);
                    break;
                case 1:
                    // Toggles the page: from 0 it shows 1, and from 1 it shows 0.
                    setCurrentPage(getCurrentPage() == 0 ? 1 : 0);
            }
        }
    }

    class PagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> list;

        public PagerAdapter(FragmentManager fragmentManager, List list) {
            super(fragmentManager);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page whenever
            // notifyDataSetChanged is called on this adapter.
            return POSITION_NONE;
        }

        @Override
        public float getPageWidth(int position) {
            // Page 0 fills the pager's width, while page 1 takes 72 percent of it, so part of the
            // inner screen stays visible beside the participants list.
            return position == 0 ? 1f : 0.72f;
        }
    }
}
