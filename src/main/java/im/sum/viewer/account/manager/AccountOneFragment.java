/*
 * Fragment shown when one account exists, with two buttons. One button opens
 * MultiLoginScreenActivity to sign in another account, and the other opens SignInActivity to
 * register; each listener finishes the hosting activity after starting the next screen.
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

public class AccountOneFragment extends Fragment {

	Button mBtnloginAndAdd;
	Button mBtnRegister;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_account1, null);
		mBtnloginAndAdd = (Button) v.findViewById(R.id.btn_loginandadd);
		mBtnRegister = (Button) v.findViewById(R.id.btn_reg);
		mBtnloginAndAdd.setOnClickListener(loginListener);
		mBtnRegister.setOnClickListener(regListener);
		Log.d("AccountManager", "accList loaded: " + getClass().toString());
		return v;
	}

	View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MultiLoginScreenActivity.class);
			// The "activity" extra set to "AccountManager" is what makes MultiLoginScreenActivity
			// use its top-slide transition on entry.
			intent.putExtra("activity", "AccountManager");
			startActivity(intent);
			getActivity().finish();
		}
	};

	View.OnClickListener regListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SignInActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing SignInActivity in the task to the front
			// and closes the activities above it, rather than stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().finish();
		}
	};
}
