/*
 * Fragment shown when three accounts exist; it only inflates fragment_account3 and sets no click
 * listeners of its own.
 */
package im.sum.viewer.account.manager;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AccountThreeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_account3, null);
	}
}
