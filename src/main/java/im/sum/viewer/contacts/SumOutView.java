/*
 * Compound row that offers a call and an SMS to one phone number. Every constructor inflates
 * sip_out_view into this layout and registers this view as the click listener of both buttons.
 * setNumber stores the number and displays it, and onClick starts either the sip-out audio call or
 * SmsActivity with that stored number.
 */
package im.sum.viewer.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.chat.R;
import im.sum.viewer.calls.SmsActivity;

public class SumOutView extends LinearLayout implements View.OnClickListener {

  private Button mCall;
  private Button mSms;
  private TextView mLogin;
  private View view;
  private String number;

  public SumOutView(Context context) {
    super(context);
    initViews();
  }

  /**
   * The layout is inflated with attachToRoot set to true, so inflate returns this view itself and
   * the lookups search this view's new children.
   */
  private void initViews() {
    LayoutInflater inflater
            = (LayoutInflater) getContext().
                                         getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    view = inflater.inflate(R.layout.sip_out_view, this, true);
    mLogin = (TextView) view.findViewById(R.id.tv_sip_role);
    mCall = (Button) view.findViewById(R.id.bt_call);
    mSms = (Button) view.findViewById(R.id.bt_sms);
    mCall.setOnClickListener(this);
    mSms.setOnClickListener(this);
  }

  public SumOutView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public SumOutView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews();
  }

  /**
   * The four-argument LinearLayout constructor exists only from API level 21.
   */
  public SumOutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initViews();
  }

  /**
   * number stays null until setNumber runs, so a click before that passes null to the started
   * activity.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.bt_call:
        // Passes this view's class as the second argument of getSipOutIntent.
        getContext().startActivity(AudioCallActivity.getSipOutIntent(number, getClass()));
        break;
      case R.id.bt_sms:
        getContext().startActivity(SmsActivity.getSmsActivity(getContext(), number));
        break;
    }
  }

  /**
   * Must be called before the buttons are used; it updates both the click target and the shown
   * text.
   */
  public void setNumber(final String number) {
    this.number = number;
    mLogin.setText(number);
  }
}
