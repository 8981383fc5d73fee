/*
 * Renders call history with two row layouts: voicemail entries (play, duration, time, delete) and
 * other calls (avatar, name, time, direction text, encryption icon, info button). The view type
 * comes from the item's CallType value, so the list hands getView only recycled rows of the same
 * layout. Deleting a voicemail asks for confirmation and sends a delete request on the current
 * account's messages client. The entry is removed locally only when that request succeeds. The
 * info button opens a profile screen chosen by the contact's state. updateContains swaps the list
 * and posts the refresh to the main thread.
 */
package im.sum.viewer.list_adapters;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import im.sum.apihandler.AbstractInvoker;
import im.sum.data_types.Contact;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.voiceMail.VoiceMailDeleteRecordRequest;
import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.viewer.contacts.ProfileAuthActivity;
import im.sum.viewer.contacts.ProfileBlockedActivity;
import im.sum.viewer.contacts.ProfileFoundedActivity;
import im.sum.viewer.dialogs.YesNoDialog;

import java.util.List;

public class CallsViewAdapter extends BaseAdapter {
    private final static String TAG = CallsViewAdapter.class.getSimpleName();

    private List<CallItem> items;
    private Fragment fragment;
    private LayoutInflater mInflater;

    /**
     * Both fonts are loaded from assets once per adapter: the light one for time and type text,
     * the normal one for titles.
     */
    private Typeface myTypeface;
    private Typeface myTypefaceContactName;

    public CallsViewAdapter(List<CallItem> items, Fragment fragment) {
        this.items = items;
        this.fragment = fragment;

        myTypeface = Typeface.createFromAsset(SUMApplication.app().getAssets(), "fonts/helvetica_light.otf");
        myTypefaceContactName = Typeface.createFromAsset(SUMApplication.app().getAssets(), "fonts/helvetica_normal.otf");

        mInflater = (LayoutInflater) SUMApplication.app().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CallItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first index of an equal element, so items that are equal by equals
        // all get the first one's position as their id.
        return items.indexOf(items.get(position));
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CallItem item = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            // The layout is chosen from the item's type only when a new row is built. A recycled
            // row is trusted to match because getItemViewType separates the types.
            if (item.getType() == CallType.VOICE_MAIL) {
                convertView = mInflater.inflate(R.layout.item_period_voice_mail, parent, false);
                holder.mTitle = (TextView) convertView.findViewById(R.id.tvCallsFragmentTitle);
                holder.mPlay = (ToggleButton) convertView.findViewById(R.id.tbPlayFragmentPeriodVoiceMail);
                holder.mDuration = (TextView) convertView.findViewById(R.id.tvCallsFragmentDuration);
                holder.mTime = (TextView) convertView.findViewById(R.id.tvCallsFragmentTime);
                holder.mDelete = (ImageButton) convertView.findViewById(R.id.ibFragmentPeriodVoiceMailDelete);
                holder.mTitle.setTypeface(myTypefaceContactName);
                holder.mTime.setTypeface(myTypeface);
            } else {
                convertView = mInflater.inflate(R.layout.fragment_calls_item, parent, false);
                holder.mTitle = (TextView) convertView.findViewById(R.id.tvCallsFragmentTitle);
                holder.mTime = (TextView) convertView.findViewById(R.id.tvCallsFragmentTime);
                holder.mAvatar = (ImageView) convertView.findViewById(R.id.ivCallsFragmentAvatar);
                holder.mType = (TextView) convertView.findViewById(R.id.tvCallsFragmentType);
                holder.mEncrypted = (ImageView) convertView.findViewById(R.id.ivCallsFragmentEncrypted);
                holder.mInfo = (ImageButton) convertView.findViewById(R.id.ibCallsFragmentInfo);
                holder.mCallInformer = (ImageView) convertView.findViewById(R.id.ivCallsFragmentCallInformation);
                holder.mTitle.setTypeface(myTypefaceContactName);
                holder.mType.setTypeface(myTypeface);
                holder.mTime.setTypeface(myTypeface);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners and texts are rebound on every call because a holder may now show a different
        // item.
        if (item.getType() == CallType.VOICE_MAIL) {
            holder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A detached fragment has no activity to host the dialog, so the tap is
                    // ignored.
                    if (fragment == null || fragment.getActivity() == null) {
                        return;
                    }

                    YesNoDialog dialog = new YesNoDialog(fragment.getActivity(), SUMApplication.app().getString(R.string.clFragmentVoicemailAlert), SUMApplication.app().getString(R.string.clFragmentVoicemailDescription), new Runnable() {

                        @Override
                        public void run() {

                            int _dbid = item.getVoiceMessage().getId();
                            Log.d("VoiceMail", "deleting entry for id: " + _dbid);

                            VoiceMailDeleteRecordRequest voiceMailDeleteRecordRequest = new VoiceMailDeleteRecordRequest(SUMApplication.app().getCurrentAccount().toString());
                            voiceMailDeleteRecordRequest.setDBId(_dbid);
                            voiceMailDeleteRecordRequest.setCallBack(new AbstractInvoker() {
                                @Override
                                public void onSuccess(AbstractJMessage response) {
                                    Log.d(TAG, "delete voicemail entry success");
                                    items.remove(item);
                                    notifyDataSetChanged();
                                }
                            });
                            voiceMailDeleteRecordRequest.execute(SUMApplication.app().getCurrentAccount().getConnections().getMessagesClient());
                        }
                    });
                    dialog.show();
                }
            });

            holder.mTitle.setText(item.getVoiceMessage().getFrom());
            holder.mDuration.setText(SUMApplication.app().getString(R.string.clFragmentDuration, item.getVoiceMessage().getDuration()));
            holder.mTime.setText(item.getVoiceMessage().getDateConverted());
            // Only a heard value of exactly 1 selects ic_play_normal; every other value gets
            // ic_play_p2p_normal2.
            if (item.getVoiceMessage().getHeard() == 1) {
                holder.mPlay.setBackgroundResource(R.drawable.ic_play_normal);
            } else {
                holder.mPlay.setBackgroundResource(R.drawable.ic_play_p2p_normal2);
            }
        } else {
            holder.mTitle.setText(item.getDisplayName() + "  ");
            holder.mAvatar.setImageDrawable(item.getAvatar());

            String when = item.getWhen() + " ";

            if (item.isDisplayNameExist()) {

                // The time line shows the time, then the opponent login in a colour. Example: a
                // time of "10:15" makes when "10:15 " (6 characters) and the whole text "10:15 bob
                // " (11). The span covers indexes 5 to 11, so the separating space and " bob  "
                // are coloured.
                Spanned spanned = getColoredSpanned(ContextCompat.getColor(SUMApplication.app(), R.color.tabCallsTimeColor), when, when + item.getOpponent() + "  ");
                holder.mTime.setText(spanned);
            } else {
                holder.mTime.setText(when);
            }

            // Logins of 12 or more characters make the title scroll as a single-line marquee.
            // setSelected(true) is what starts the scrolling.
            if (item.getOpponent().length() >= 12) {
                holder.mTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.mTitle.setSelected(true);
                holder.mTitle.setSingleLine(true);
            }

            // This first encryption setting depends on the channel type. The state switch below
            // overwrites it for the four listed states.
            if (item.getChannelType() == ChannelType.AUDIO_CALL) {
                holder.mEncrypted.setVisibility(View.VISIBLE);
            } else {
                holder.mEncrypted.setVisibility(View.GONE);
            }

            if (item.isContactAdded()) {
                holder.mInfo.setVisibility(View.VISIBLE);
            } else {
                holder.mInfo.setVisibility(View.GONE);
            }

            holder.mCallInformer.setImageResource(item.getState().getResourcesID());

            // OUTCOME_SUCCEED and OUTCOME_IGNORED show the same outgoing text, and INCOME_MISSED
            // is the only state drawn in red. AUDIO and VIDEO both use the audio strings. Any
            // other state leaves mType's text and colour as they were.
            switch (item.getState()) {
                case OUTCOME_SUCCEED:
                    holder.mType.setTextColor(ContextCompat.getColor(SUMApplication.app(), R.color.tabCallsTypeColorNormal));
                    if (item.getType() == CallType.AUDIO || item.getType() == CallType.VIDEO) {
                        holder.mType.setText(SUMApplication.app().getString(R.string.clFragmentOutAudioCall));
                        holder.mEncrypted.setVisibility(View.VISIBLE);
                    } else {
                        holder.mType.setText(SUMApplication.app().getString(R.string.clFragmentOutgoingCall));
                        holder.mEncrypted.setVisibility(View.GONE);
                    }
                    break;

                case OUTCOME_IGNORED:
                    holder.mType.setTextColor(ContextCompat.getColor(SUMApplication.app(), R.color.tabCallsTypeColorNormal));
                    if (item.getType() == CallType.AUDIO || item.getType() == CallType.VIDEO) {
                        holder.mType.setText(SUMApplication.app().getString(R.string.clFragmentOutAudioCall));
                        holder.mEncrypted.setVisibility(View.VISIBLE);
                    } else {
                        holder.mType.setText(SUMApplication.app().getString(R.string.clFragmentOutgoingCall));
                        holder.mEncrypted.setVisibility(View.GONE);
                    }
                    break;

                case INCOME_MISSED:
                    holder.mType.setTextColor(Color.RED);
                    if (item.getType() == CallType.AUDIO || item.getType() == CallType.VIDEO) {
                        holder.mType.setText(SUMApplication.app().getString(R.string.clFragmentMissedAudioCall));
                        holder.mEncrypted.setVisibility(View.VISIBLE);
                    } else {
                        holder.mEncrypted.setVisibility(View.GONE);
                        holder.mType.setText(SUMApplication.app().getString(R.string.clFragmentMissedCall));
                    }
                    break;

                case INCOME_SUCCEED:
                    holder.mType.setTextColor(ContextCompat.getColor(SUMApplication.app(), R.color.tabCallsTypeColorNormal));
                    if (item.getType() == CallType.AUDIO || item.getType() == CallType.VIDEO) {
                        holder.mType.setText(SUMApplication.app().getString(R.string.clFragmentIncomingAudioCall));
                        holder.mEncrypted.setVisibility(View.VISIBLE);
                    } else {
                        holder.mEncrypted.setVisibility(View.GONE);
                        holder.mType.setText(SUMApplication.app().getString(R.string.clFragmentIncomingCall));
                    }
                    break;
            }

            holder.mInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The opponent is recorded in Opponents before the lookup. If the current
                    // account has no contact for it, no screen opens.
                    Opponents.setOpponent(item.getOpponent());
                    Activity activity = fragment.getActivity();
                    Contact contact = SUMApplication.app().getCurrentAccount().getContact(item.getOpponent());
                    if (contact != null) {
                        ContactsItem contactItem = contact.getContactItem();
                        // BLOCK and BLOCKED both open the blocked profile, FOUNDED passes the
                        // whole item, and any other state opens the authorised profile by user
                        // name.
                        if (contactItem.getContactState() == ContactsItem.ContactState.BLOCK || contactItem.getContactState() == ContactsItem.ContactState.BLOCKED) {
                            activity.startActivity(ProfileBlockedActivity.getInstance(activity, contactItem.getUserName()));
                        } else {
                            if (contactItem.getContactState() == ContactsItem.ContactState.FOUNDED) {
                                activity.startActivity(ProfileFoundedActivity.getInstance(activity, contactItem));
                            } else {
                                activity.startActivity(ProfileAuthActivity.getInstance(activity, contactItem.getUserName()));
                            }
                        }
                    }

                }
            });

            Log.d(TAG, item.getType().toString());
        }

        return convertView;
    }

    public void updateContains(List<CallItem> items) {
        // The list reference changes at once, but the refresh is posted to the main looper so this
        // can be called from any thread.
        this.items = items;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CallsViewAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Holds the fields of both layouts; the ones that belong to the other layout stay null, e.g.
     * mAvatar in a voicemail row.
     */
    private class ViewHolder {
        TextView mTitle;
        TextView mTime;
        ImageView mAvatar;
        TextView mType;
        ImageView mEncrypted;
        ImageButton mInfo;
        ToggleButton mPlay;
        TextView mDuration;
        ImageButton mDelete;
        ImageView mCallInformer;
    }

    /**
     * Colors the tail of a text, starting at the last character of its leading part
     *
     * @param color    - color to apply
     * @param login    - the leading part; coloring starts at its last character
     * @param wholeStr - the whole text
     * @return The colored text
     */
    public static Spannable getColoredSpanned(int color, String login, String wholeStr) {
        Spannable word = new SpannableString(wholeStr);

        // The span starts at the last character of login, so login must not be empty. It always
        // runs to the end of wholeStr.
        word.setSpan(new ForegroundColorSpan(color), login.length() - 1, wholeStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return word;
    }

    @Override
    public int getViewTypeCount() {
        // One view type for each CallType constant.
        return CallType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The list requires this to lie between 0 and getViewTypeCount() - 1, so CallType values
        // must be numbered 0 to length - 1.
        return getItem(position).getType().getValue();
    }
}
