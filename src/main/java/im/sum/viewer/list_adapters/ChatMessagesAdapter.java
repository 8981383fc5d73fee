package im.sum.viewer.list_adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yalantis.ucrop.R;

import im.sum.data_types.SMessage;
import im.sum.data_types.SMessage.DownloadStatus;
import im.sum.data_types.SMessage.MessageType;
import im.sum.utils.Log;
import im.sum.viewer.messages.ChatListView;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.messages.chatcomponents.files.ItemDownloaderInvoker;

import java.util.List;

/**
 * Adapter for the chat message list. Each row's view type is the value of its message's
 * MessageType, and DATE rows are the ones ChatListView pins as section headers.
 */
public class ChatMessagesAdapter extends BaseAdapter implements ChatListView.SectionListAdapter {

    private final String TAG = ChatMessagesAdapter.class.getCanonicalName();

    private ChatMessagesActivity context;
    private LayoutInflater inflater;

    private List<SMessage> items;

    private int dateItemsCount;

    private Typeface messageFont;

    private String url;

    private View.OnClickListener fileClickListener;

    /**
     * The context must be a ChatMessagesActivity, or the cast throws ClassCastException. The
     * message font is loaded once here and applied to every row inflated later.
     */
    public ChatMessagesAdapter(Context context, List<SMessage> items) {
        this.context = (ChatMessagesActivity) context;
        this.items = items;
        this.fileClickListener = new  ItemDownloaderInvoker(this.context);
        messageFont = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_light.otf");
        inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SMessage getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (items.size() >= i) ? items.get(i).getId().intValue() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SMessage sMessage = getItem(position);
        // The layout is chosen from getItemViewType, so it follows the message type value of this
        // position.
        MessageType messageType = MessageType.fromId(getItemViewType(position));

        if (convertView == null) {
            convertView = inflateNewView(messageType, parent);
        } else if (((ViewHolder)convertView.getTag()).messageType != sMessage.getMessageType()) {
            convertView = inflateNewView(messageType, parent);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // IGNORE rows are a hidden stub with no bound child views, so return before any holder
        // field is touched.
        if (MessageType.IGNORE == messageType) {
            return convertView;
        }

        if (MessageType.DATE == messageType) {
            holder.mTvDate.setText(sMessage.getInfoDate());
            holder.mTvDate.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return convertView;
        } else {
            // setEncrypted only writes text for plain message rows. File rows get their text from
            // setFileState.
            setEncrypted(holder, sMessage);
            setGroupSender(holder, sMessage);

            holder.info.setText(" " + sMessage.getInfoTime() + " ");
            // Opponent rows show the status line only for edited messages.
            if (holder.messageType == MessageType.OPPONENT_MSG) {
                if (sMessage.isEdited()) {
                    holder.status.setText(sMessage.getReceivedStatus());
                    holder.status.setVisibility(View.VISIBLE);
                } else {
                    holder.status.setVisibility(View.GONE);
                }

            }
            // Own messages hide the status once deleted, and a RESENDING message gets the
            // resending background.
            if (holder.messageType == MessageType.USER_MSG) {
                if (sMessage.isDeleted()) {
                    holder.status.setVisibility(View.GONE);

                } else {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(sMessage.getReceivedStatus() + " ");

                }

                if (sMessage.getMessageStatus() == SMessage.MessageStatus.RESENDING) {
                    holder.mBackGround.setBackgroundResource(R.drawable.user_rect_resending);
                } else {
                    holder.mBackGround.setBackgroundResource(R.drawable.user_rect);
                }

            } else if (holder.messageType == MessageType.USER_FILE || holder.messageType == MessageType.OPPONENT_FILE) {
                setFilePreview(holder, sMessage);
                setFileState(holder, sMessage, convertView);

                convertView.setOnClickListener(fileClickListener);
                context.registerForContextMenu(convertView);
            }

            // Position and message are kept in the holder, so code that only has the row view can
            // reach the bound message through its tag.
            holder.adapterInfo.setPosition(position);
            holder.adapterInfo.setsMessage(sMessage);
            sMessage.setChanged(false);

            convertView.setFocusable(false);

            // Unread messages are highlighted until the delayed handler marks them as read
            if (!sMessage.isReaded()) {
                // Every bind of an unread message posts another one-second callback. Several can
                // be pending for one message if the row is bound again before the first one fires.
                addHandler(sMessage, holder);
                holder.mBackGround.setSelected(true);
            } else {
                holder.mBackGround.setSelected(false);
            }

        }

        return convertView;
    }


    /**
     * Inflates the layout for one message type and fills only the holder fields that layout has.
     * DATE and IGNORE rows get no background, sender, message or info views.
     */
    private View inflateNewView(MessageType customerType, ViewGroup parent) {
        View convertView = null;
        ViewHolder holder = new ViewHolder();
        holder.messageType = customerType;
        holder.adapterInfo = new Info();

        switch (customerType) {
            case USER_MSG:
                convertView = inflater.inflate(R.layout.chat_row_user_msg_decrypted, parent, false);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                break;
            case OPPONENT_MSG:
                convertView = inflater.inflate(R.layout.chat_row_opponent_msg_decrypted, parent, false);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                break;
            case DATE:
                convertView = inflater.inflate(R.layout.chat_row_date, parent, false);
                holder.mTvDate = (TextView) convertView.findViewById(R.id.text);
                break;
            case USER_FILE:
                convertView = inflater.inflate(R.layout.chat_row_user_file, parent, false);
                holder.mIvFilePreview = (ImageView) convertView.findViewById(R.id.image);

                holder.mProgress = (ProgressBar) convertView.findViewById(R.id.file_process);
                break;
            case OPPONENT_FILE:
                convertView = inflater.inflate(R.layout.chat_row_opponent_file, parent, false);
                holder.mIvFilePreview = (ImageView) convertView.findViewById(R.id.image);
                holder.mProgress = (ProgressBar) convertView.findViewById(R.id.file_process);
                break;
            case IGNORE:
                convertView = inflater.inflate(R.layout.stub, parent, false);
                convertView.setVisibility(View.GONE);
                break;
        }
        // Message and file layouts share the ids layout_all, sender, txt and info. The font is
        // applied here once per inflation, not on every bind.
        if (!(customerType == MessageType.DATE || customerType == MessageType.IGNORE)) {
            holder.mBackGround = convertView.findViewById(R.id.layout_all);
            holder.mTvSender = (TextView) convertView.findViewById(R.id.sender);
            holder.mTvMessage = (TextView) convertView.findViewById(R.id.txt);
            holder.info = (TextView) convertView.findViewById(R.id.info);
            holder.mTvMessage.setTypeface(messageFont);
        }


        convertView.setTag(holder);


        return convertView;
    }

    /**
     * Encrypted messages show a placeholder string. Decrypt errors are drawn in the brokenSMessage
     * colour with no links. Any other text is drawn in white and its web URLs are made clickable.
     */
    private void setEncrypted(ViewHolder holder, SMessage sMessage) {
        if (sMessage.getMessageType() == MessageType.OPPONENT_MSG || sMessage.getMessageType() == MessageType.USER_MSG) {
            if (sMessage.isEncrypted()) {
                holder.mTvMessage.setText(R.string.encrypted_message_received);
            } else {
                String message = sMessage.getMessage();
                Log.d(TAG, " " + message);
                holder.mTvMessage.setText(sMessage.getMessage() + " ");
                if (sMessage.isDecryptError()) {
                    holder.mTvMessage.setTextColor(ContextCompat.getColor(context, R.color.brokenSMessage));
                } else {
                    holder.mTvMessage.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                    // url keeps the lower-cased text of the last plain message bound.
                    url = sMessage.getMessage().toLowerCase();
                    Linkify.addLinks(holder.mTvMessage, Linkify.WEB_URLS);

                }
            }
        }
    }

    private void setGroupSender(ViewHolder holder, SMessage sMessage) {
        if (sMessage.isGroup() && (sMessage.getMessageType() == MessageType.OPPONENT_FILE || sMessage.getMessageType() == MessageType.OPPONENT_MSG)) {
            holder.mTvSender.setText(" " + sMessage.getSender() + "  " );
            holder.mTvSender.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The preview size comes from the drawable's minimum size, and each side is capped at 150 on
     * its own. A 400x100 preview becomes 150x100, and FIT_CENTER scales the image inside that box.
     */
    private void setFilePreview(ViewHolder holder, SMessage sMessage) {
        if (holder.mIvFilePreview != null && sMessage.getFilePreview() != null) {
            holder.mIvFilePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);

            holder.mIvFilePreview.getLayoutParams().height = sMessage.getFilePreview().getMinimumHeight();
            holder.mIvFilePreview.getLayoutParams().width = sMessage.getFilePreview().getMinimumWidth();
            if (holder.mIvFilePreview.getLayoutParams().height > 150) {
                holder.mIvFilePreview.getLayoutParams().height = 150;
            }
            if (holder.mIvFilePreview.getLayoutParams().width > 150) {
                holder.mIvFilePreview.getLayoutParams().width = 150;
            }


            holder.mIvFilePreview.setImageDrawable(sMessage.getFilePreview());

        }
        // The preview view is made visible even when the message has no preview drawable.
        holder.mIvFilePreview.setVisibility(View.VISIBLE);

    }


    /**
     * The status text and the progress bar are shown in turn: the bar only while DOWNLOADING, the
     * text in every other state. DOWNLOADED reads "downloaded" for opponent files and "sent" for
     * own files.
     */
    private void setFileState(ViewHolder holder, SMessage sMessage, View convertView) {
        DownloadStatus downloadStatus = sMessage.getDownloadStatus();
        if (downloadStatus == DownloadStatus.NOT_DOWNLOADED) {
            holder.mProgress.setProgress(0);
            holder.mTvMessage.setText("  " + context.getResources().getString(R.string.txt_not_downloaded));
            holder.mProgress.setVisibility(View.GONE);
            holder.mTvMessage.setVisibility(View.VISIBLE);
        } else if (downloadStatus == DownloadStatus.DOWNLOADED && sMessage.getMessageType() == MessageType.OPPONENT_FILE) {
            holder.mTvMessage.setText("  " + context.getResources().getString(R.string.txt_downloaded));
            holder.mTvMessage.setVisibility(View.VISIBLE);
            holder.mProgress.setVisibility(View.GONE);
        } else if (downloadStatus == DownloadStatus.DOWNLOADED && sMessage.getMessageType() == MessageType.USER_FILE) {
            holder.mTvMessage.setText("  " + context.getResources().getString(R.string.txt_sent));
            holder.mTvMessage.setVisibility(View.VISIBLE);
            holder.mProgress.setVisibility(View.GONE);
        } else if (downloadStatus == DownloadStatus.DOWNLOADING) {
            Log.d(TAG, "process:[" + sMessage.getFileProgress() + "]");
            holder.mProgress.setVisibility(View.VISIBLE);
            holder.mProgress.setProgress(sMessage.getFileProgress());
            holder.mTvMessage.setVisibility(View.GONE);
        } else if (downloadStatus == DownloadStatus.ERROR) {
            holder.mProgress.setVisibility(View.GONE);
            holder.mTvMessage.setVisibility(View.VISIBLE);
            holder.mTvMessage.setText("  " + context.getResources().getString(R.string.txt_error));
            convertView.setOnClickListener(null);
        }
    }

    /**
     * The Handler uses the looper of the calling thread, which is the UI thread when called from
     * getView. After 1000 ms it marks the message read, clears the highlight and refreshes the
     * list so the row is bound again as read.
     */
    private void addHandler(final SMessage sMessage, final ViewHolder holder){
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                sMessage.setReaded(true);
                if ((holder != null) && (holder.mBackGround != null)) {
                    holder.mBackGround.setSelected(false);
                  ChatMessagesAdapter.this.notifyDataSetChanged();
                }
            }
        }, 1000);

    }

    public void notifyDataSetChanged() {
       super.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // ListView requires view types in the range 0 to getViewTypeCount() - 1, so every
        // MessageType value must lie between 0 and 6.
        return items.get(position).getMessageType().getValue();
    }

    @Override
    public int getViewTypeCount() {
        // This must be larger than the highest MessageType value, or view recycling breaks.
        return 7;
    }

    public boolean isItemViewTypePinned(int viewType) {
        // Only DATE rows are pinned as section headers.
        return MessageType.DATE.getValue() == viewType;
    }

    public static class ViewHolder {
        TextView mTvMessage;
        TextView mTvSender;

        TextView mTvDate;

        ImageView mIvFilePreview;
        ProgressBar mProgress;

        TextView info;

        MessageType messageType;
        TextView status;
        View mBackGround;
        Info adapterInfo;

        public Info getAdapterInfo() {
            return adapterInfo;
        }

    }

    public class Info{
        private int position;

        private SMessage sMessage;


        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public SMessage getsMessage() {
            return sMessage;
        }

        public void setsMessage(SMessage sMessage) {
            this.sMessage = sMessage;
        }
    }

    public void setDateItemsCount(int dateItemsCount) {
        this.dateItemsCount = dateItemsCount;
    }

    public int getDateItemsCount() {
        return dateItemsCount;
    }

    /**
     * Counts message rows without date separators, for example 12 rows with 3 dates gives 9.
     * dateItemsCount is kept up to date by the caller through the setter.
     */
    public int getMessageItemsCount() {
        return getCount() == 0 ? 0 : getCount() - dateItemsCount;
    }

}
