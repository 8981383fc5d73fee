/*
 * Bottom fragment shown when the key is already verified. It offers two buttons, one opening
 * MyKeyActivity and one opening OpponentKeyVerifyActivity, each through an explicit intent.
 */
package im.sum.viewer.settings.keysetup;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import im.sum.chat.R;
import im.sum.utils.Log;

public class KeySuccessNonExitFragment extends Fragment {
	Button mBtnMyKey;
	Button mBtnKeyVerify;
	View view;
	View.OnClickListener myKeyListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d("myKeyListener", "onclick");
			Intent intent =new Intent();
			intent.setClass(getActivity(), MyKeyActivity.class);
			// Starts through getActivity(), so the fragment must still be attached when the click
			// arrives, or the call has no activity to use.
			getActivity().startActivity(intent);
		}
	};
	View.OnClickListener myKeyVerifyListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent =new Intent();
			intent.setClass(getActivity(), OpponentKeyVerifyActivity.class);
			// Fragment.startActivity also needs the fragment attached to a host activity.
			startActivity(intent);
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Configuration config= getResources().getConfiguration();
		// Screens shorter than 515 dp get the compact layout. Both layouts must define
		// key_sucss_my_key and key_succ_old_key, or the lookups below return null.
		if(config.screenHeightDp < 515) {
			view=inflater.inflate(R.layout.crypto_key_has_succes_non_exit_compact, null);
		} else view=inflater.inflate(R.layout.crypto_key_has_succes_non_exit, null);
		mBtnMyKey=(Button) view.findViewById(R.id.key_sucss_my_key);
		mBtnKeyVerify=(Button) view.findViewById(R.id.key_succ_old_key);
		mBtnMyKey.setOnClickListener(myKeyListener);
		mBtnKeyVerify.setOnClickListener(myKeyVerifyListener);
		return view;
	}
}
