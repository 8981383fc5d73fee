/*
 * Shows each call participant as one row with avatar, login, status text and a status icon. The
 * rows are read straight from the list given to the constructor. RecyclerView calls
 * onCreateViewHolder to inflate a row and cache its four child views in a ViewHolder. It then
 * calls onBindViewHolder, which fills those views from the item at that position.
 */
package im.sum.viewer.list_adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.sum.chat.R;
import im.sum.viewer.calls.CallParticipantItem;

import java.util.List;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ViewHolder> {

    /**
     * The list is kept by reference and not copied, so getItemCount and binding see later changes
     * to it. RecyclerView redraws only when it is notified of a change.
     */
    private List<CallParticipantItem> list;


    public ParticipantsAdapter(List<CallParticipantItem> list) {
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_participant, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CallParticipantItem participantItem = list.get(position);
        holder.mIvAvatar.setImageDrawable(participantItem.avatar);
        holder.mTvTitle.setText(participantItem.login);
        holder.mTvDesc.setText(participantItem.callStatus.text);
        // The status picks both the description text and the icon, so the two always describe the
        // same state.
        holder.mIvStatus.setImageResource(getImageResource(participantItem.callStatus));

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Maps a status to its icon: WAITING_TO_CONNECT gives away_status, CONNECTED or YOU keeps
     * online, and every other status gives offline.
     */
    private int getImageResource(CallParticipantItem.CallStatus callStatus) {
        int imageResource = R.drawable.online;
        if (callStatus == CallParticipantItem.CallStatus.WAITING_TO_CONNECT) {
            imageResource = R.drawable.away_status;
        } else if (callStatus != CallParticipantItem.CallStatus.CONNECTED
                && callStatus != CallParticipantItem.CallStatus.YOU) {
            imageResource = R.drawable.offline;
        }
        return imageResource;
    }

    /**
     * Each inflated row runs the four findViewById lookups once, here, so binding never repeats
     * them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View convertView) {
            super(convertView);
            mTvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
            mTvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            mIvAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar_small);
            mIvStatus = (ImageView) convertView.findViewById(R.id.iv_item_status);
        }

        TextView mTvDesc;
        TextView mTvTitle;
        ImageView mIvAvatar;
        ImageView mIvStatus;
    }
}
