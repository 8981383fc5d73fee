/*
 * Displays a success screen and, about one second after its view is created, broadcasts a request
 * to move to step identifier + 1 from a background thread. When destroyed, it fades its view out
 * over 500 ms and then hides it.
 */
package im.sum.viewer.pincodes;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import im.sum.chat.Utils;
import im.sum.store.SUMApplication;
import im.sum.viewer.R;

public class PinSuccessFragment extends Fragment {

    private Handler customHandler = new Handler();

    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    private long startTime = 0L;
    int identifier;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_successpin, null);
        final Intent intent = new Intent();
        intent.setAction("im.sum.viewer.pincode.receiver");
        // identifier is read while the view is created, so setIdentifier must be called before
        // that.
        intent.putExtra("fragment", identifier + 1);
        Thread t = new Thread(){

            @Override
            public void run() {
                try {
                    // An interrupted sleep is logged, and the broadcast is still sent.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Utils.writeLog("error: " + getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
                }
                SUMApplication.app().sendBroadcast(intent);
            }
        };
        t.start();
        return view;
    }


    void setIdentifier(int id) {
        this.identifier = id;
    }

    void animationShow(final View view) {
        // Alpha runs from fully opaque to fully transparent. When the animation ends, the view is
        // set to GONE so it stays hidden.
        AlphaAnimation fade_in = new AlphaAnimation(1f, 0f);
        fade_in.setDuration(500);
        fade_in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(fade_in);
    }


    @Override
    public void onDestroy() {
        // Uses the view stored in onCreateView, so the fade assumes that view was created.
        animationShow(view);
        super.onDestroy();
    }

}
