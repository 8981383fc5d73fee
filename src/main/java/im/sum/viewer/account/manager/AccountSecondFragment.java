/*
 * Fragment shown when two accounts exist; it offers the same two actions as the one-account
 * fragment but uses the fragment_account2 layout. The login button opens MultiLoginScreenActivity
 * marked as opened from the account manager, and the register button opens SignInActivity with
 * FLAG_ACTIVITY_CLEAR_TOP. Both handlers then finish the hosting activity.
 */
package im.sum.viewer.account.manager;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import im.sum.utils.Log;
import im.sum.viewer.account.manager.reg.SignInActivity;

public class AccountSecondFragment extends Fragment {


	Button loginAndAddButton;
	Button mBtnRegister;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent, so the layout params on its root element are not
		// resolved against the container.
		View v = inflater.inflate(R.layout.fragment_account2, null);
		loginAndAddButton = (Button) v.findViewById(R.id.btn_loginandadd);
		mBtnRegister = (Button) v.findViewById(R.id.btn_reg);
		loginAndAddButton.setOnClickListener(loginListener);
		mBtnRegister.setOnClickListener(regListener);
		Log.d("AccountManager", "accList loaded: " + getClass().toString());
		return v;
	}

	View.OnClickListener regListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SignInActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().finish();
		}
	};

	View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MultiLoginScreenActivity.class);
			intent.putExtra("activity", "AccountManager");
			startActivity(intent);
			getActivity().finish();
		}
	};
}
