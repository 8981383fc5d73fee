/*
 * Shows the stored accounts in a list, with a fragment below it that is picked by how many
 * accounts there are. onCreate binds the views, makes the back button finish the screen, fills the
 * list adapter from the application's sorted accounts and then loads the fragment. onResume
 * refreshes the adapter and loads the fragment again each time the screen comes back. accountList
 * is shared by the adapter and by loadFragment, so the fragment choice follows the same list the
 * user sees.
 */
package im.sum.viewer.account.manager;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Optional;

import im.sum.chat.BaseActivity;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.list_adapters.AccountManagerAdapter;

import java.util.List;

public class AccountManagerActivity extends BaseActivity {

	private List<Account> accountList;
	private AccountManagerAdapter sAdapter;
	private FragmentTransaction frTransaction;

	@BindView(R.id.ib_back)
	ImageButton mIbBack;

	@BindView(R.id.lv_accountlist)
	ListView mLvAccountlist;

	/**
	 * Builds an explicit intent aimed at this activity; starting it is left to the caller.
	 */
	public static Intent getInstance(Context context) {
		Intent result = new Intent();
		result.setClass(context, AccountManagerActivity.class);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_manager);
		overridePendingTransition(R.anim.left_exit, R.anim.right_enter);
		ButterKnife.bind(this);

		mIbBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToSettingMain();
			}
		});

		// setAdapter must run before loadFragment because it is what assigns accountList; with the
		// order reversed, accountList.size() would be called on null.
		setAdapter();
		loadFragment(accountList.size());
	}

	@Override
	protected void onResume() {
		super.onResume();
		sAdapter.notifyDataSetChanged(); // account manager list adapter refresh
		loadFragment(accountList.size());
		// Options held by the application are dropped when this screen resumes, by storing an
		// absent Optional in their place.
		Optional options = SUMApplication.app().getOptions();
		if (options.isPresent()) {
			SUMApplication.app().addOptions(Optional.absent()); //removes options
		}
	}

	private void setAdapter() {
		accountList = SUMApplication.app().getAccountManager().getSortedAccounts();
		sAdapter = new AccountManagerAdapter(this, accountList);
		mLvAccountlist.setAdapter(sAdapter);

	}

	public void goToSettingMain() {
		finish();
	}

	/**
	 * Maps the account count to a fragment: 1 gives AccountOneFragment, 2 gives
	 * AccountSecondFragment and 3 gives AccountThreeFragment. With 0 or more than 3 accounts
	 * nothing is committed, so the container keeps whatever fragment it had. Each load replaces
	 * the current content of fl_accountfragment.
	 */
	public void loadFragment(int size) {
		switch (size) {
			case 1: {
				loadOneFragment();
				break;
			}

			case 2: {
				loadSecondFragment();
				break;
			}

			case 3: {
				loadThirdFragment();
				break;
			}

			default: {
				break;
			}
		}
	}

	private void loadThirdFragment() {
		AccountThreeFragment accountFragment = new AccountThreeFragment();
		frTransaction = getFragmentManager().beginTransaction();
		frTransaction.replace(R.id.fl_accountfragment, accountFragment);
		frTransaction.commit();
	}

	private void loadSecondFragment() {
		AccountSecondFragment accountFragment = new AccountSecondFragment();
		frTransaction = getFragmentManager().beginTransaction();
		frTransaction.replace(R.id.fl_accountfragment, accountFragment);
		frTransaction.commit();
	}

	private void loadOneFragment() {
		AccountOneFragment accountFragment = new AccountOneFragment();
		frTransaction = getFragmentManager().beginTransaction();
		frTransaction.replace(R.id.fl_accountfragment, accountFragment);
		frTransaction.commit();
	}
}
