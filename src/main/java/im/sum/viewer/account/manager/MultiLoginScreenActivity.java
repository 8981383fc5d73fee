/*
 * Signs in a further account, up to three. onCreate removes account slots that have no login,
 * remembers which account is current, and creates, connects and selects a new slot when fewer than
 * three exist; it then shows the login form. Pressing back or destroying the screen removes
 * unfinished slots again, and back also restores the account that was current before.
 * checkMultiButton turns the auto-login area on or off from the result of isAccountsPresent.
 */
package im.sum.viewer.account.manager;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.data_types.ContactsItem;
import im.sum.static_data.KeyboardUtils;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.login.AutoLoginActivity;

import java.util.ArrayList;
import java.util.List;

public class MultiLoginScreenActivity extends BaseActivity {

	private String TAG = MultiLoginScreenActivity.class.getCanonicalName();
	/**
	 * The account number that was current before this screen selected its own slot; onBackPressed
	 * restores it.
	 */
	private int prevAccountNum = 1;

	/**
	 * Static, so it keeps its value across instances. When three accounts already exist, no slot
	 * is created and none is connected.
	 */
	public static int addedAccountsNum;

	@BindView(R.id.mBtnMulti)
	Button mBtnMulti;

	@BindView(R.id.mFlMulti)
	FrameLayout mFlMulti;

	@BindView(R.id.loginButton)
	Button loginButton;

	@BindView(R.id.mScrollView)
	ScrollView mScrollView;

	@BindView(R.id.mPbLoginProgress)
	ProgressBar mPbLoginProgress;

	@BindView(R.id.mIvLoginProgress)
	ImageView mIvLoginProgress;

	@BindView(R.id.mLlInternerLostStripe)
	LinearLayout mLlInternerLostStripe;

	@BindView(R.id.mTvInformer)
	TextView mTvInformer;

	@BindView(R.id.switchAuthImageView)
	ImageView switchAuthImageView;

	@BindView(R.id.mIvInformer)
	ImageView mIvInformer;

	/**
	 * Static flag for which form is showing: false for the login form, true for the phone form.
	 * The changeEditFormTo methods set it, and the click handlers check it so that tapping the
	 * form already shown does nothing.
	 */
	public static boolean isLoginByPhoneNumber = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AutoLogin.getInstance().invalidateStorage();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
		}

		Intent intent = getIntent();

		// Releases all accounts which are not added
		deleteNullAccount();

		// A missing extra leaves the default transition in place; only the value "AccountManager"
		// switches to the top-slide animation.
		String calledFromActivity = intent.getStringExtra("activity");
		if (calledFromActivity != null && calledFromActivity.contentEquals("AccountManager")) {
			overridePendingTransition(R.anim.top_slide_in, R.anim.top_slide_out);
		}
		// This is read after the cleanup and before the new slot is selected, so it names the
		// account to return to.
		prevAccountNum = SUMApplication.app().getAccountManager().getCurrentAccountNum();

		setContentView(R.layout.activity_multi_login_screen);
		ButterKnife.bind(this);
		checkMultiButton();
		mBtnMulti.setOnClickListener(multiListener);

		changeEditFormToAuthByLogin();

		//Creating Account and Setting as Current Account
		int totalAccountsNum = SUMApplication.app().getAccountManager().getCurrentAccountsListSize();
		// Slots are numbered from 1. With two existing accounts, for example, addedAccountsNum
		// becomes 3 and slot 3 is created.
		if (totalAccountsNum < 3) {
			addedAccountsNum = totalAccountsNum + 1;
			SUMApplication.app().getAccountManager().createNewAccount(addedAccountsNum);
			Log.d(TAG, "Total Accounts Num: " + totalAccountsNum + " Created acc #: " + (addedAccountsNum));
		}
		Log.d(TAG, "Total Accounts Num: " + totalAccountsNum);

		// The same guard as above, so only a slot created just now is connected and made current.
		if (totalAccountsNum < 3) {
			/*Connecting Account*/
			SUMApplication.app().getAccountManager().getAccount(addedAccountsNum).connections.connect(SUMApplication.app().getAccountManager().getAccount(addedAccountsNum));
			SUMApplication.app().getAccountManager().setCurrentAccount(addedAccountsNum);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		checkMultiButton();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	/**
	 * Removes the unfinished slot, then makes the account from entry current again, or account 1
	 * if that slot is gone.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		deleteNullAccount();
		Log.d(TAG, "Previous Account #" + (prevAccountNum));
		Account prevAccount = SUMApplication.app().getAccountManager().getAccount(prevAccountNum);
		if (prevAccount == null) {
			/*Setting Current Account as 1st Account*/
			SUMApplication.app().getAccountManager().setCurrentAccount(1);
			Log.d(TAG, "Previous Account #" + (1));
		} else {
			SUMApplication.app().getAccountManager().setCurrentAccount(prevAccountNum);
			Log.d(TAG, "Previous Account #" + (prevAccountNum));
		}
		finish();
		Log.d(TAG, "onBackPressed");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		deleteNullAccount();
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Walks slots 1 up to the list size and removes each slot that is null or has a null login.
	 * Account 1 is made current before each removal, so the current account is moved off the slot
	 * before it is removed.
	 */
	private void deleteNullAccount() {
		Log.d(TAG, "Total Account Size #" + (SUMApplication.app().getAccountManager().getCurrentAccountsListSize()));
		for (int i = 1; i <= SUMApplication.app().getAccountManager().getCurrentAccountsListSize(); i++) {
			if (SUMApplication.app().getAccountManager().getAccount(i) != null) {
				if (SUMApplication.app().getAccountManager().getAccount(i).getLogin() == null) {
					SUMApplication.app().getAccountManager().setCurrentAccount(1);
					SUMApplication.app().getAccountManager().removeAccount(i);
					Log.d(TAG, "Account Deleted #" + (i));
				}
			} else {
				Log.d(TAG, "Account Deleted #" + (i));
				SUMApplication.app().getAccountManager().setCurrentAccount(1);
				SUMApplication.app().getAccountManager().removeAccount(i);
			}
		}
		Log.d(TAG, "Total Account Size #" + (SUMApplication.app().getAccountManager().getCurrentAccountsListSize()));
	}

	/**
	 * Removes from the saved auto-login list each entry whose login equals an active account's
	 * login, and returns true when the list ends up empty. With no saved entries it returns true
	 * straight away.
	 */
	public boolean isAccountsPresent() {
		List<Account> activeAccounts = SUMApplication.app().getAccountManager().getAllAccounts();
		ArrayList<ContactsItem> acountItems = AutoLogin.getInstance().getSavedAccountsList();
		for( Account acc: activeAccounts){
			for(int i =0;i<acountItems.size();i++){
				if(acountItems.get(i).getLogin().equals(acc.getLogin())){
					acountItems.remove(i);
				}
			}
		}
		if(acountItems.size() == 0){
			return true;
		}

		return false;
	}

	/**
	 * The disabled state walks the whole mFlMulti tree and swaps in the disabled frame drawable,
	 * so the area both looks and behaves inactive.
	 */
	private void checkMultiButton() {
		AutoLogin autoLogin = AutoLogin.getInstance();
		autoLogin.getSavedAccounts();

		if (autoLogin == null ||  isAccountsPresent()) {
			enableDisableView(mFlMulti, false);

			mBtnMulti.setBackgroundResource(R.drawable.button_frame_disable);
		} else {
			enableDisableView(mFlMulti, true);

			mBtnMulti.setBackgroundResource(R.drawable.button_frame_enable);
		}
	}

	/**
	 * Recursive, because disabling a ViewGroup alone leaves its children clickable; the flag is
	 * set on every descendant.
	 */
	private void enableDisableView(View view, boolean enabled) {
		view.setEnabled(enabled);

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;

			for (int idx = 0; idx < group.getChildCount(); idx++) {
				enableDisableView(group.getChildAt(idx), enabled);
			}
		}
	}


	View.OnClickListener multiListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				AutoLogin autoLogin = AutoLogin.getInstance();

					// Auto-login is offered with two or more saved accounts, or with exactly one
					// whose login differs from the current account's. With one saved account that
					// matches the current login, the toast is shown instead.
					if (autoLogin.getSavedAccounts() > 1 ||  (autoLogin.getSavedAccounts()==1 && !autoLogin.getFirstAccount().getLogin().equals(getCurrentAccount().getLogin()))) {
						Intent intent = new Intent(getApplicationContext(), AutoLoginActivity.class);
						intent.putExtra("SOURCES", MultiLoginScreenActivity.class.getSimpleName());
						startActivity(intent);
					} else {
						SToast.showFast("You have no account to auto login");

					}

			} catch (Exception exc) {
				// Any exception raised here is only logged by its message, and the tap has no
				// further effect.
				Log.d(TAG, exc.getMessage());
			}
		}
	};

	/**
	 * The login button acts only while the login form is showing.
	 */
	public void onClickLoginButton(View view) {
		if (!isLoginByPhoneNumber) {
			loginByLogin();
		}
	}

	void loginByLogin() {
	}


	/**
	 * Switches back to the login form only from the phone form, then resets the informer text, its
	 * colour and the arrow image.
	 */
	public void onClickByLogin(View view) {
		if (isLoginByPhoneNumber) {
			changeEditFormToAuthByLogin();
			mTvInformer.setTextColor(getResources().getColor(R.color.gold));
			mTvInformer.setText(R.string.create_account);
			mIvInformer.setImageResource(R.drawable.ar01);
		}
	}

	/**
	 * Puts a new MultiAuthLoginFragment into the form container. The flag changes immediately,
	 * while the fragment swap happens once the transaction runs.
	 */
	void changeEditFormToAuthByLogin() {
		FragmentTransaction fTrans = getFragmentManager()
				.beginTransaction();
		MultiAuthLoginFragment fragmentAuth = new MultiAuthLoginFragment();
		fTrans.replace(R.id.personal_data_container, fragmentAuth);

		switchAuthImageView.setBackgroundResource(R.drawable.btn_auth_by_login);
		isLoginByPhoneNumber = false;

		fTrans.commit();
	}


	public void onClickByPhone(View view) {
		if (!isLoginByPhoneNumber) {
			changeEditFormToAuthByPhone();
			mTvInformer.setTextColor(getResources().getColor(R.color.gold));
			mTvInformer.setText(R.string.create_account);
			mIvInformer.setImageResource(R.drawable.ar1);
		}
	}

	void changeEditFormToAuthByPhone() {
		FragmentTransaction fTrans = getFragmentManager()
				.beginTransaction();
		// Unlike the login fragment, the phone fragment receives this activity's login button,
		// scroll view and both progress views through its constructor.
		MultiAuthPhoneFragment fragmentAuth = new MultiAuthPhoneFragment(
				loginButton, mScrollView, mIvLoginProgress, mPbLoginProgress);
		fTrans.replace(R.id.personal_data_container, fragmentAuth);

		switchAuthImageView.setBackgroundResource(R.drawable.btn_auth_by_phone);
		isLoginByPhoneNumber = true;

		fTrans.commit();
	}

	public void hideKeyboard(View view) {
		KeyboardUtils.hideKeyboard(this);
	}
}
