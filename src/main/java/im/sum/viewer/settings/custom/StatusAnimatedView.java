/*
 * Compound view that lets the user pick a presence status from five choices. The current status
 * sits in one row and the other four sit in a second panel. Tapping the current row or the right
 * arrow animates the panel in, and the left arrow animates it out. statusMap holds the order, with
 * key 0 current and keys 1 to 4 the alternates, and statusList mirrors its values in key order.
 * setUserStatus must run before a status is picked, and a listener must be set before an alternate
 * is tapped.
 */
package im.sum.viewer.settings.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;

import im.sum.data_types.ContactsItem;
import im.sum.utils.Log;

import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class StatusAnimatedView extends FrameLayout implements View.OnClickListener {

	private static final String TAG = StatusAnimatedView.class.getSimpleName();

	private View view;

	private LinearLayout mllStatusFirst;
	private LinearLayout mllStatusSecond;
	private LinearLayout mllStatusThird;
	private LinearLayout mllStatusFourth;
	private LinearLayout mllCurrentStatus;
	private LinearLayout mllStastusAll;

	private ImageView mIvCurrentStatus;
	private ImageView mIvStatusFirst;
	private ImageView mIvStatusSecond;
	private ImageView mIvStatusThird;
	private ImageView mIvStatusFourth;

	private FrameLayout mFlBack;

	private ImageView mIvArrowLeft;
	private ImageView mIvArrowRigth;

	private TextView mTvCurrentStatus;
	private TextView mTvStatusFirst;
	private TextView mTvStatusSecond;
	private TextView mTvStatusThird;
	private TextView mTvStatusFourth;

	private ContactsItem.Status status;
	private LinkedList<ContactsItem.Status> statusList;
	/**
	 * Keys 0 to 4 give the display order. A TreeMap returns its values sorted by key, so an index
	 * in statusList equals a key here.
	 */
	private Map<Integer, ContactsItem.Status> statusMap;


	/**
	 * Must be set before an alternate is tapped, because onClick throws NullPointerException while
	 * it is null.
	 */
	private OnStatusChangeListener onStatusChangeListener;
	public StatusAnimatedView(Context context) {
		super(context);
		initViews();
	}

	public StatusAnimatedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public StatusAnimatedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Inflates the template into this FrameLayout and routes every row, both arrows and the back
	 * frame to onClick. statusMap starts empty here and is filled only by setUserStatus.
	 */
	private void initViews() {
		view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.animated_status_template, this, true);

		mllStatusFirst = (LinearLayout) view.findViewById(R.id.llStatusFirst);
		mllStatusSecond = (LinearLayout) view.findViewById(R.id.llStatusSecond);
		mllStatusThird = (LinearLayout) view.findViewById(R.id.llStatusThird);
		mllStatusFourth = (LinearLayout) view.findViewById(R.id.llStatusFourth);
		mllCurrentStatus = (LinearLayout) view.findViewById(R.id.llStatusMain);
		mllStastusAll = (LinearLayout) view.findViewById(R.id.llStastusAll);

		mFlBack = (FrameLayout) view.findViewById(R.id.flBack);

		mIvArrowLeft = (ImageView) view.findViewById(R.id.imgArrowLeft);
		mIvArrowRigth = (ImageView) view.findViewById(R.id.imgArrowRight);
		mIvCurrentStatus = (ImageView) view.findViewById(R.id.imgToolbarStatus);
		mIvStatusFirst = (ImageView) view.findViewById(R.id.imageStatusFirst);
		mIvStatusSecond = (ImageView) view.findViewById(R.id.imageStatusSecond);
		mIvStatusThird = (ImageView) view.findViewById(R.id.imageStatusThird);
		mIvStatusFourth = (ImageView) view.findViewById(R.id.imageStatusFourth);

		mTvCurrentStatus = (TextView) view.findViewById(R.id.tvToolbarStatus);
		mTvStatusFirst = (TextView) view.findViewById(R.id.tvStatusFirst);
		mTvStatusSecond = (TextView) view.findViewById(R.id.tvStatusSecond);
		mTvStatusThird = (TextView) view.findViewById(R.id.tvStatusThird);
		mTvStatusFourth = (TextView) view.findViewById(R.id.tvStatusFourth);

		mllCurrentStatus.setOnClickListener(this);
		mllStatusFirst.setOnClickListener(this);
		mllStatusSecond.setOnClickListener(this);
		mllStatusThird.setOnClickListener(this);
		mllStatusFourth.setOnClickListener(this);
		mFlBack.setOnClickListener(this);
		mIvArrowLeft.setOnClickListener(this);
		mIvArrowRigth.setOnClickListener(this);

		statusMap = new TreeMap<>();
	}

	@Override
    public void onClick(View view) {
		Optional<ContactsItem.Status> statusOptional = getStatusByView(view);
		if (statusOptional.isPresent()) {
			changeStatus(statusOptional.get(), true);
			if (onStatusChangeListener != null) {
				onStatusChangeListener.onChange(statusOptional.get());
			} else {
				throw new NullPointerException("Status change listener is not detected");
			}
		} else {
			switch (view.getId()) {
				case R.id.llStatusMain:
					Log.d(TAG, "onClicked status change layout");
					hideView(mllStastusAll, R.anim.show_out, View.VISIBLE);
					hideView(mllCurrentStatus, R.anim.show_in, View.INVISIBLE);
					break;
				case R.id.imgArrowLeft:
					Log.d(TAG, "onClicked status change img");
					hideView(mllStastusAll, R.anim.show_in_left, View.INVISIBLE);
					hideView(mllCurrentStatus, R.anim.show_out_right, View.VISIBLE);
					break;
				case R.id.imgArrowRight:
					Log.d(TAG, "onClicked status change arrow");
					hideView(mllStastusAll, R.anim.show_out, View.VISIBLE);
					hideView(mllCurrentStatus, R.anim.show_in, View.INVISIBLE);
					break;
				default:
					break;
			}
		}
    }

	/**
	 * Puts the current status at key 0 and the other four in the fixed order ONLINE, AWAY, NA,
	 * INVIZ, OFFLINE, skipping the current one. For example, NA gives NA, ONLINE, AWAY, INVIZ,
	 * OFFLINE. Each case writes all five keys, so a repeated call fully replaces the old order.
	 */
	private void createStatusList() {
		switch (status) {
			case ONLINE:
				statusMap.put(0, ContactsItem.Status.ONLINE);
				statusMap.put(1, ContactsItem.Status.AWAY);
				statusMap.put(2, ContactsItem.Status.NA);
				statusMap.put(3, ContactsItem.Status.INVIZ);
				statusMap.put(4, ContactsItem.Status.OFFLINE);
				break;
			case AWAY:
				statusMap.put(0, ContactsItem.Status.AWAY);
				statusMap.put(1, ContactsItem.Status.ONLINE);
				statusMap.put(2, ContactsItem.Status.NA);
				statusMap.put(3, ContactsItem.Status.INVIZ);
				statusMap.put(4, ContactsItem.Status.OFFLINE);
				break;
			case NA:
				statusMap.put(0, ContactsItem.Status.NA);
				statusMap.put(1, ContactsItem.Status.ONLINE);
				statusMap.put(2, ContactsItem.Status.AWAY);
				statusMap.put(3, ContactsItem.Status.INVIZ);
				statusMap.put(4, ContactsItem.Status.OFFLINE);
				break;
			case INVIZ:
				statusMap.put(0, ContactsItem.Status.INVIZ);
				statusMap.put(1, ContactsItem.Status.ONLINE);
				statusMap.put(2, ContactsItem.Status.AWAY);
				statusMap.put(3, ContactsItem.Status.NA);
				statusMap.put(4, ContactsItem.Status.OFFLINE);
				break;
			case OFFLINE:
				statusMap.put(0, ContactsItem.Status.OFFLINE);
				statusMap.put(1, ContactsItem.Status.ONLINE);
				statusMap.put(2, ContactsItem.Status.AWAY);
				statusMap.put(3, ContactsItem.Status.NA);
				statusMap.put(4, ContactsItem.Status.INVIZ);
				break;
			}
			statusList = new LinkedList<>();
			statusList.addAll(statusMap.values());
			mDrawStatusList(statusList);
	}

	/**
	 * Needs at least five entries. Index 0 feeds the current-status row and indexes 1 to 4 feed
	 * the first to fourth alternate rows, each receiving a drawable and a text.
	 */
	private void mDrawStatusList(LinkedList<ContactsItem.Status> list) {
		mIvStatusFourth.setImageResource(list.get(4).getDrawable());
		mTvStatusFourth.setText(list.get(4).getValue());
		mIvStatusThird.setImageResource(list.get(3).getDrawable());
		mTvStatusThird.setText(list.get(3).getValue());
		mIvStatusSecond.setImageResource(list.get(2).getDrawable());
		mTvStatusSecond.setText(list.get(2).getValue());
		mIvStatusFirst.setImageResource(list.get(1).getDrawable());
		mTvStatusFirst.setText(list.get(1).getValue());
		mIvCurrentStatus.setImageResource(list.get(0).getDrawable());
		mTvCurrentStatus.setText(list.get(0).getValue());
	}

	/**
	 * Starts the animation and applies the target visibility only when it ends, so the view keeps
	 * its old state while it animates. The target may be VISIBLE as well as INVISIBLE.
	 */
	private void hideView(final View view, int animate, final int state) {
		Animation animation = AnimationUtils.loadAnimation(getContext(), animate);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(state);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Swaps the chosen status with the one at key 0, using its list index as the map key. For
	 * example, from ONLINE, AWAY, NA, INVIZ, OFFLINE, choosing NA gives id 2, so key 0 becomes NA
	 * and key 2 becomes ONLINE. The list is then rebuilt and redrawn.
	 */
	private void changeStatus(ContactsItem.Status status, boolean animate) {
		Log.d(TAG, "changeStatus " + status.getValue());
		int id = statusList.indexOf(status);
		ContactsItem.Status currentStatus = statusMap.get(0);
		statusMap.put(0, status);
		statusMap.put(id, currentStatus);
		statusList.clear();
		statusList.addAll(statusMap.values());
		mDrawStatusList(statusList);

		// Uses the same animation pair as the left arrow, closing the alternates panel and
		// bringing back the current row.
		if (animate) {
			hideView(mllStastusAll, R.anim.show_in_left, View.INVISIBLE);
			hideView(mllCurrentStatus, R.anim.show_out_right, View.VISIBLE);
		}
	}


	/**
	 * Maps the four alternate rows to keys 1 to 4. Any other view, or a key with no entry yet,
	 * gives absent, which sends onClick into its layout-toggling branch.
	 */
	private Optional<ContactsItem.Status> getStatusByView(View v) {
		switch (v.getId()) {
			case R.id.llStatusFirst:
				return Optional.fromNullable(statusMap.get(1));
			case R.id.llStatusSecond:
				return Optional.fromNullable(statusMap.get(2));
			case R.id.llStatusThird:
				return Optional.fromNullable(statusMap.get(3));
			case R.id.llStatusFourth:
				return Optional.fromNullable(statusMap.get(4));
			default:
				return Optional.absent();
		}
	}

	/**
	 * Returns the status last passed to setUserStatus, since changeStatus does not update this
	 * field.
	 */
	public ContactsItem.Status getStatus() {
		return status;
	}

	/**
	 * Creates statusList and fills statusMap, which changeStatus and getStatusByView both read.
	 */
	public void setUserStatus(ContactsItem.Status status) {
		this.status = status;
		createStatusList();
	}

	public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
		this.onStatusChangeListener = onStatusChangeListener;
	}

	/**
	 * Called with the newly chosen status after the view has already swapped and redrawn it.
	 */
	public interface  OnStatusChangeListener {
		void onChange(ContactsItem.Status changeStatus);
	}
}
