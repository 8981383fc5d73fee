/*
 * Hosts a sign-in screen with two tabs, a login form and a phone form, that share one container.
 * Each tab button builds a new fragment, replaces the container contents with it and moves the
 * checker image left or right. onClickLogin leaves this screen for LoginActivity and finishes it.
 */
package im.sum.viewer.login;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import im.sum.static_data.StaticData;
import im.sum.viewer.account.manager.reg.SignInActivity;

public class SignActivity extends Activity {
    Button btnLoadSignInLogin, btnLoadSignPhone;
    ImageView ivSignChecker;
    ScrollView signinScrollView;
    FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate so the entry animation applies to this activity's
        // arrival.
        overridePendingTransition(R.anim.right_to_left, R.anim.go_in_splash);
        setContentView(R.layout.activity_signin);
        ivSignChecker = (ImageView) findViewById(R.id.ivSignChecker);
        btnLoadSignInLogin = (Button) findViewById(R.id.btnLoadSignLogin);
        btnLoadSignPhone = (Button) findViewById(R.id.btnLoadSignPhone);
        signinScrollView = (ScrollView) findViewById(R.id.signinScrollView);

        // The login form is loaded by default on every creation, including after a configuration
        // change, replacing any restored fragment.
        loadLoginSignFragment();

        // Resets the scroll to the top after the initial fragment is placed.
        signinScrollView.scrollTo(0, 0);

        btnLoadSignInLogin.setOnClickListener(signLoginListener);
        btnLoadSignPhone.setOnClickListener(signPhoneListener);

    }

    View.OnClickListener signLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadLoginSignFragment();
        }
    };

    View.OnClickListener signPhoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadPhoneSignFragment();
        }
    };

    /**
     * A fresh fragment is created on every call, so switching tabs discards the previous form's
     * state; the fragmentTransaction field only ever holds the most recent transaction.
     */
    private void loadLoginSignFragment() {
        ivSignChecker.setImageResource(R.drawable.sign_checker_left);
        SignLoginFragment signinLoginFormFragment = new SignLoginFragment();
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, signinLoginFormFragment);
        fragmentTransaction.commit();
    }

    private void loadPhoneSignFragment() {
        ivSignChecker.setImageResource(R.drawable.sign_checker_right);
        SignPhoneFragment signInPhone = new SignPhoneFragment();
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, signInPhone);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so notifications are suppressed while this screen is in the
        // foreground.
        StaticData.showNotify = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Public with a single View parameter, the signature required for a handler bound from a
     * layout's onClick attribute.
     */
    public void onClickLogin(View v) {
        StaticData.isGoToLogin = true;

        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("SOURCES", SignInActivity.class.getSimpleName());
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing LoginActivity in the back stack to the front
        // and removes the activities above it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("activity", "SigninActivity");

        startActivity(i);
        // This activity is finished so Back from LoginActivity does not return to the sign-in
        // screen.
        finish();
    }
}
