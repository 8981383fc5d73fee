package im.sum.viewer.list_adapters.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.R;

/**
 * Holds the description, title and avatar views of one list row, so binding does not repeat the
 * lookups. The ids must match the row layout.
 */
public class VHBaseHolder extends RecyclerView.ViewHolder {
    public TextView mTvDesc;
    public TextView mTvTitle;

    public ImageView mIvAvatar;
    public View view;

    public VHBaseHolder(View itemView) {
        super(itemView);
        mTvDesc = (TextView) itemView.findViewById(R.id.vh_desc);
        mTvTitle = (TextView) itemView.findViewById(R.id.vh_title);
        mIvAvatar = (ImageView) itemView.findViewById(R.id.icon);
        view = itemView;
    }
}
