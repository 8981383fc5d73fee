/*
 * Runs the invite screen, which has three sections: free messages, GSM SMS and email. Each section
 * hosts a fragment in its own frame, and onCreate starts every frame with the no-contacts
 * fragment. A broadcast receiver registered in onCreate reads an int state from the
 * "im.sum.chat.invite" broadcast, and contactsFragmentLoad turns that state into a fragment swap.
 * Each swap hands the same list object to the new fragment, so contacts added before the swap
 * remain. Clicks forwarded by the view binder reach onMakeVisible, which either goes back or
 * expands or collapses a section.
 */
package im.sum.viewer.invites;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.sum.chat.BaseActivity;
import im.sum.data_types.InviteItem;

import java.util.ArrayList;

public class InviteActivity extends BaseActivity {

    /**
     * Holds only the most recent transaction; each load begins and commits a new one.
     */
    private FragmentTransaction frTransaction;

    @BindView(R.id.ll_free_messages)
    LinearLayout mLlFreeMessages;

    @BindView(R.id.ll_gsm_messages)
    LinearLayout mLlGsmMessages;

    @BindView(R.id.iv_free_messages)
    ImageView mIvFreeMessages;

    @BindView(R.id.tv_free_messages)
    TextView mTvFreeMessages;

    @BindView(R.id.tv_count_free_contacts)
    TextView mTvCount;

    @BindView(R.id.free_sms_extended_ll)
    LinearLayout freeSmsExtendedll;

    @BindView(R.id.iv_arrow_gsm)
    ImageView mIvArrowGsm;

    @BindView(R.id.ll_gsm_below)
    LinearLayout mLlGsmBelow;

    @BindView(R.id.ll_email)
    LinearLayout mLlEmail;

    @BindView(R.id.ll_email_below)
    LinearLayout mLlEmailBelow;

    @BindView(R.id.frm_email)
    FrameLayout mFlEmail;

    @BindView(R.id.ib_back)
    ImageButton mIbBack;

    /**
     * These strings select the fragment's mode. CONTACT is also the extra key read from the invite
     * broadcast.
     */
    private static String EMAIL = "email";
    private static String CONTACT = "contact";

    /**
     * These lists are passed by reference to whichever fragment occupies a frame, so they are the
     * shared store of chosen invitees for each section.
     */
    private ArrayList<InviteItem> contactsListGsm = new ArrayList<>();
    private ArrayList<InviteItem> contactsListFree = new ArrayList<>();
    private ArrayList<InviteItem> contactsListEmail = new ArrayList<>();
    private BroadcastReceiver brAdapter;

    /**
     * These colors are resolved in onCreate and stay 0 until then.
     */
    int GREY, DARK;

    /**
     * Despite its name, this returns an Intent that starts this activity, not an instance of it.
     */
    public static Intent getInstance(Context context) {
        return new Intent(context, InviteActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite);

        // Binding has to follow setContentView, because the views only exist once the layout is
        // inflated.
        ButterKnife.bind(this);

        GREY = getResources().getColor(R.color.invite_section_grey);
        DARK = getResources().getColor(R.color.invite_text_dark);

        overridePendingTransition(R.anim.screen_fade_enter, R.anim.screen_fade_exit);

        // The positions 1, 5 and 8 are the states that the no-contacts fragment broadcasts back
        // after its first contact, and contactsFragmentLoad maps them to list fragments.
        loadEmptyFragment(R.id.frm_free_messages, contactsListFree, 1, CONTACT);
        loadEmptyFragment(R.id.frm_gsm_messages, contactsListGsm, 5, CONTACT);
        loadEmptyFragment(R.id.frm_email, contactsListEmail, 8, EMAIL);

        brAdapter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default of 10 matches no case in contactsFragmentLoad, so a broadcast
                // without this extra changes nothing.
                int task = intent.getIntExtra(CONTACT, 10);
                contactsFragmentLoad(task);
            }
        };
        IntentFilter filter = new IntentFilter("im.sum.chat.invite");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(brAdapter, filter);
    }

    /**
     * Expands or collapses the free-messages section. Both branches set the same grey background;
     * only the icon and the text colors of the title and count change.
     */
    void makeVisibleFreeSms(LinearLayout layoutChild, LinearLayout layout) {
        if (layoutChild.getVisibility() == View.GONE) {
            layoutChild.setVisibility(View.VISIBLE);
            layout.setBackgroundColor(GREY);
            mIvFreeMessages.setImageResource(R.drawable.ic_invite_free_open);
            mTvFreeMessages.setTextColor(Color.BLACK);
            mTvCount.setTextColor(Color.BLACK);
        } else {
            layoutChild.setVisibility(View.GONE);
            mIvFreeMessages.setImageResource(R.drawable.ic_invite_free_closed);
            layout.setBackgroundColor(GREY);
            mTvFreeMessages.setTextColor(DARK);
            mTvCount.setTextColor(DARK);
        }
    }

    void makeVisibleGsm(LinearLayout layoutChild, LinearLayout layout) {

        // The code expects the header layout to have the arrow ImageView as its third child.
        ImageView mImage = (ImageView) layout.getChildAt(2);

        if (layoutChild.getVisibility() == View.GONE) {
            layoutChild.setVisibility(View.VISIBLE);
            mImage.setImageResource(R.drawable.ic_invite_section_open);
        } else {
            layoutChild.setVisibility(View.GONE);
            mImage.setImageResource(R.drawable.ic_invite_section_closed);
        }
    }

    /**
     * Differs from loadEmptyFragment only in the fragment class and in the animators it uses.
     */
    void loadListContactsFragment(int frameLayout, ArrayList<InviteItem> list, int fragmentPosition, String address) {
        InviteListFragment fragment = new InviteListFragment();
        fragment.setfreeContactsList(list, fragmentPosition, address);
        frTransaction = getFragmentManager().beginTransaction();
        frTransaction.setCustomAnimations(R.animator.invite_list_enter, R.animator.invite_list_exit);
        // replace removes whatever fragment the frame held before, so each frame holds one
        // fragment at a time.
        frTransaction.replace(frameLayout, fragment);
        frTransaction.commit();
    }

    void loadEmptyFragment(int frameLayout, ArrayList<InviteItem> list, int fragmentPosition, String address) {

        InviteNoContactsFragment fragment = new InviteNoContactsFragment();
        fragment.setFreeContactsList(list, fragmentPosition, address);
        frTransaction = getFragmentManager().beginTransaction();
        frTransaction.setCustomAnimations(R.animator.invite_no_contacts_enter, R.animator.invite_no_contacts_exit);
        frTransaction.replace(frameLayout, fragment);
        frTransaction.commit();
    }

    /**
     * Even states 0, 4 and 7 reload the empty fragment, and 1, 5 and 8 show the list. For example,
     * state 5 puts a list fragment over contactsListGsm with position 5 into the GSM frame. Any
     * other value does nothing.
     */
    void contactsFragmentLoad(int state) {

        switch (state) {
            case 0:
                loadEmptyFragment(R.id.frm_free_messages, contactsListFree, 1, CONTACT);
                break;
            case 1:
                loadListContactsFragment(R.id.frm_free_messages, contactsListFree, state, CONTACT);
                break;

            case 4:
                loadEmptyFragment(R.id.frm_gsm_messages, contactsListGsm, 5, CONTACT);
                break;

            case 5:
                loadListContactsFragment(R.id.frm_gsm_messages, contactsListGsm, state, CONTACT);
                break;

            case 7:
                loadEmptyFragment(R.id.frm_email, contactsListEmail, 8, EMAIL);
                break;

            case 8:
                loadListContactsFragment(R.id.frm_email, contactsListEmail, state, EMAIL);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fragments set this flag to true just before they launch an external picker or sender,
        // and returning to this screen sets it back to false.
        IS_STILL_IN_APPLICATION = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(brAdapter);
    }

    /**
     * One handler serves all four clickable views and switches on the view id. The email header
     * reuses makeVisibleGsm because it has the same arrow-and-child structure.
     */
    @OnClick({R.id.ll_email, R.id.ll_gsm_messages, R.id.ll_free_messages, R.id.ib_back})
    public void onMakeVisible(View view) {
        switch (view.getId()) {

            case R.id.ib_back:
                onBackPressed();
                break;

            case R.id.ll_free_messages:
                makeVisibleFreeSms(freeSmsExtendedll, mLlFreeMessages);
                break;

            case R.id.ll_gsm_messages:
                makeVisibleGsm(mLlGsmBelow, mLlGsmMessages);
                break;

            case R.id.ll_email:
                makeVisibleGsm(mLlEmailBelow, mLlEmail);
                break;

        }
    }
}
