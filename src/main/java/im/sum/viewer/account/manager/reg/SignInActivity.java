/*
 * Hosts the add-account sign-in screen. On creation it records which account is current, creates a
 * new empty account slot when fewer than three exist, makes that slot current and connects it,
 * then shows a login or phone sign-in fragment in a shared container, switched by two buttons.
 * Leaving by Back restores the recorded account and removes the added slot. onClickLogin also
 * restores the recorded account, purges accounts that have no login, and returns to
 * AccountManagerActivity.
 */
package im.sum.viewer.account.manager.reg;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import im.sum.chat.BaseActivity;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.account.manager.AccountManagerActivity;
import im.sum.viewer.login.SignLoginFragment;
import im.sum.viewer.login.SignPhoneFragment;

public class SignInActivity extends BaseActivity {

    String SENDER_ID = "YOUR_SENDER_ID";

    FragmentTransaction fragmentTransaction;

    ImageView ivSignChecker;
    Button btnLoadSignInLogin, btnLoadSignPhone;
    ScrollView signinScrollView;

    /**
     * Account number that was current before this screen opened; it starts at 1, is overwritten in
     * onCreate, and is restored on Back or in onClickLogin.
     */
    int previousCurrentAccount = 1;
    /**
     * Number given to the slot made by createEmptyAccount; account numbers start at 1, so with two
     * existing accounts this becomes 3. Back removes the account with this number.
     */
    int addedAccountsNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_signin);


        // for StatusBar Color Change
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.bgSaveNext));
        }


        ivSignChecker = (ImageView) findViewById(R.id.ivSignChecker);
        btnLoadSignInLogin = (Button) findViewById(R.id.btnLoadSignLogin);
        btnLoadSignPhone = (Button) findViewById(R.id.btnLoadSignPhone);
        signinScrollView = (ScrollView) findViewById(R.id.signinScrollView);

        // The login fragment is shown by default, and the scroll view is reset to the top.
        loadLoginSignFragment();
        signinScrollView.scrollTo(0, 0);


        btnLoadSignInLogin.setOnClickListener(signLoginListener);
        btnLoadSignPhone.setOnClickListener(signPhoneListener);

        // Must be read before createEmptyAccount, because that call switches the current account
        // to the new slot.
        previousCurrentAccount = SUMApplication.app().getAccountManager().getCurrentAccountNum();
        createEmptyAccount();
    }

    /**
     * Creates a slot only while fewer than three accounts exist; for example, 2 accounts gives
     * addedAccountsNum 3 and createNewAccount(3). Otherwise addedAccountsNum keeps its previous
     * value. Either way, that number is made current, and the account's connections are asked to
     * connect with the account itself.
     */
    private void createEmptyAccount() {
        int totalAccountsNum = SUMApplication.app().getAccountManager().getCurrentAccountsListSize();
        if (totalAccountsNum < 3) {
            addedAccountsNum = totalAccountsNum + 1;
            SUMApplication.app().getAccountManager().createNewAccount(addedAccountsNum);
            Log.d("AccManagerLoginScreeen", "totalAccountsNum: " + totalAccountsNum + " created acc #: " + addedAccountsNum);
        }
        SUMApplication.app().getAccountManager().setCurrentAccount(addedAccountsNum);
        SUMApplication.app().getAccountManager().getCurrentAccount().connections.connect(
                SUMApplication.app().getAccountManager().getCurrentAccount());
    }

    View.OnClickListener signLoginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadLoginSignFragment();

        }
    };


    View.OnClickListener signPhoneListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadPhoneSignFragment();
        }
    };

    /**
     * Shows the login step in the header image and replaces whatever fragment sits in
     * R.id.container with a fresh SignLoginFragment; the phone variant below does the same with
     * SignPhoneFragment.
     */
    private void loadLoginSignFragment() {

        ivSignChecker.setImageResource(R.drawable.login_prev_step);

        fragmentTransaction = getFragmentManager().
                beginTransaction();

        SignLoginFragment signinLoginFormFragment = new SignLoginFragment();

        // fill Fragment in activity
        fragmentTransaction.replace(R.id.container,
                signinLoginFormFragment);

        // commit transaction
        fragmentTransaction.commit();
    }

    private void loadPhoneSignFragment() {

        ivSignChecker.setImageResource(R.drawable.phone_camera);

        fragmentTransaction = getFragmentManager().
                beginTransaction();

        SignPhoneFragment signInPhone = new SignPhoneFragment();

        // fill Fragment in activity
        fragmentTransaction.replace(R.id.container,
                signInPhone);

        // commit transaction
        fragmentTransaction.commit();
    }

    /**
     * super.onBackPressed runs first. The account manager then goes back to the account that was
     * current before this screen, and the slot this screen added is removed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SUMApplication.app().getAccountManager().setCurrentAccount(previousCurrentAccount);
        SUMApplication.app().getAccountManager().removeAccount(addedAccountsNum);
        finish();
    }

    /**
     * Click handler for the login action. It restores the earlier current account, then walks
     * account numbers 1 to the list size, re-reading the size on each pass. It removes any account
     * whose login is null, such as the empty slot created here.
     */
    public void onClickLogin(View v) {
        StaticData.isGoToLogin = true;
        SUMApplication.app().getAccountManager().setCurrentAccount(previousCurrentAccount);
        for(int i = 1; i <= SUMApplication.app().getAccountManager().getCurrentAccountsListSize(); i++)
        {
            if(SUMApplication.app().getAccountManager().getAccount(i) != null && SUMApplication.app().getAccountManager().getAccount(i).getLogin() == null) {
                SUMApplication.app().getAccountManager().removeAccount(i);
            }
        }
        // CLEAR_TOP brings an existing AccountManagerActivity to the top, and the "activity" extra
        // tells it which screen sent the user.
        Intent intent = new Intent(SignInActivity.this, AccountManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("activity", "SigninActivity");
        startActivity(intent);

        finish();
    }
}
