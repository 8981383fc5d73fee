/*
 * Models one chat entry for display: text, file, or system device notice. It is built either
 * through the constructors and builder or from server message data by the static factories, which
 * then adjust status, encryption and deleted-message placeholders. Whether an entry is the user's
 * own or the opponent's is derived by comparing the sender with the account login. Ordering uses
 * the server id when both ids are valid and falls back to the timestamp string; equality and
 * hashing use only the id. Most setters also raise a shared dirty flag that only setChanged
 * clears.
 */
package im.sum.data_types;

import android.graphics.drawable.Drawable;

import com.google.common.base.Optional;

import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.connections.FileClient;
import im.sum.data_types.api.devices.DeviceData;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.ChatsNewMessage;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.collection.AbstractComparable;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class SMessage extends AbstractComparable<SMessage> implements Cloneable {

    /**
     * Numeric values are the ids that fromId maps back; IGNORE marks entries given no own/opponent
     * role.
     */
    public enum MessageType {
        IGNORE(0),
        USER_MSG(1), OPPONENT_MSG(2),
        USER_FILE( 3 ), OPPONENT_FILE( 4 ),
        DATE(5);

        private int value;

        MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over all constants; an unknown id such as 9 returns null, so callers must
         * handle that.
         */
        public static MessageType fromId( int id ) {
            for ( MessageType type : MessageType.values() ) {
                if (type.getValue() == id) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum MessageStatus {
        SENT, SENDING,
        RESENDING, ERROR,
        RECEIVED, RECEIVING,
        EMPTY
    }

    public enum DownloadStatus{
        DOWNLOADED, DOWNLOADING,
        ERROR, NOT_DOWNLOADED
    }

    private String datetime = "";
    private String filepath = "";
    private String message = "";
    private MessageType messageType;
    private String receivedStatus = "";
    private String receiver = "";
    private boolean readedStatus;
    private boolean hidden;
    private String sender = "";
    private String tag = "";
    private int downloadProgress;
    private DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;
    private boolean isEncrypted;
    private boolean isDecrypt;
    private boolean isGroup;
    private Drawable filePreview;

    private String roomID;
    private GroupData groupData;
    /**
     * 0 is the default and Integer.MAX_VALUE is assigned for a non-numeric string id; compareTo
     * treats both as having no usable server id.
     */
    private Integer id = 0;
    private MessageData mData;
    private AbstractJMessage request;

    private boolean isAdded;
    /**
     * Starts true so a new message counts as changed; every changed() call sets it, and only
     * setChanged can clear it.
     */
    private boolean isChanged = true;
    private DateTime jodaDateTime;

    /**
     * At this point sender and receiver are still "", so a non-empty account login yields
     * OPPONENT_MSG; datetime stays "" and jodaDateTime and messageStatus stay null until set.
     */
    public SMessage(Account account){
        setTag("sendmessage");
        makeMessageType("text", account);
    }

    /**
     * setJodaTime runs before setInfoDate. If the time cannot be parsed, setJodaTime replaces
     * datetime with the current time, while infoDate is still built from the original argument.
     * makeMessageType comes last because it needs sender and receiver. Unboxing id means a null id
     * throws.
     */
    public SMessage(Account account, String tag, String sender, String receiver, String datetime, String type,
                    String message, String receivedStatus, boolean isEncrypted, Drawable filePreview,
                    String filepath, Integer id) {
        this.tag = tag;
        this.sender = sender;
        this.receiver = receiver;
        this.datetime = datetime;
        setJodaTime(datetime);
        setInfoDate(datetime);
        this.message = message;
        this.receivedStatus = receivedStatus;
        this.isEncrypted = isEncrypted;
        this.filePreview = filePreview;
        this.filepath = filepath;
        this.id = id.intValue();
        this.messageStatus = MessageStatus.EMPTY;

        makeMessageType(type, account);
    }

    /**
     * Any parse failure, including a null string, falls back to the current local time via
     * setDatetime().
     */
    private void setJodaTime(String datetime) {
        try {
            this.jodaDateTime = Utils.SERVER_DATETIME_FORMATTER.parseDateTime(datetime);
        } catch (Exception e) {
            setDatetime();
        }
    }

    /**
     * Builds a received file entry. The text holds the file name and the path comes from the
     * message body. The status text ends as FileClient's FINISH message, replacing the earlier
     * "0". The type stays IGNORE, overriding the text type set by the constructor.
     * setDatetime(String) throws if the server time does not parse.
     */
    public static SMessage fileOf(MessageData messData, Account account) {

        SMessage messageItem = new SMessage(account);

        messageItem.setTag("sendfile");
        messageItem.setSender(messData.getSender());
        messageItem.setReceiver(messData.getReceiver());
        messageItem.setDatetime(messData.getDateTime());
        messageItem.setMessageType(MessageType.IGNORE);
        messageItem.setMessage(messData.getFileName());
        messageItem.setReceivedStatus("0");
        messageItem.setReaded(false);
        messageItem.setEncrypted(messData.isEncrypted());
        if (messData.isEncrypted()) {
            messageItem.setFilePreview(Resources.FilePreview.PREVIEW_ENCRYPTED);
        } else {
            messageItem.setFilePreview(Resources.FilePreview.PREVIEW);
        }
        messageItem.setSHA512Sum(messData.getMessage());
        messageItem.setFilepath(messData.getMessage());
        messageItem.setId(messData.getID());
        messageItem.setReceivedStatus(FileClient.FileState.FINISH.getMessage());
        messageItem.setmData(messData);
        messageItem.setDecrypt(true);
        // A file record with a null body is shown as a plain, unencrypted placeholder message.
        if (messData.isMessageNull()) {
            messageItem.setMessage(SUMApplication.app().getResources().getString(R.string.file_message_empty));
            messageItem.setMessageType(MessageType.IGNORE);
            messageItem.setEncrypted(false);
            messageItem.setDecrypt(true);
        }
        messageItem.setMessageStatus(MessageStatus.RECEIVED);

        return messageItem;
    }

    /**
     * Mutates the passed MessageData. A body equal to the literal "null" is replaced with the
     * localized deleted text before the builder copies it. For the system sender, a body starting
     * with "{" is parsed as device data and rewritten as name, IP and time on CRLF-separated
     * lines. If parsing fails, the body is left unchanged.
     */
    public static SMessage valueOf(MessageData message, Account account) {
        if ("null".equals(message.getMessage())) {
            message.setMessage(SUMApplication.app().getString(R.string.message_deleted_text));
        }
        if (message.getSender().contentEquals("SafeUM")) {

            Log.d("DeviceInfo", "message: " + message.getMessage());

            if (message.getMessage() != null) {
                // system messages carrying device info arrive as JSON
                if (message.getMessage().startsWith("{")) {
                    try {
                        DeviceData deviceData = new DeviceData(message.getMessage());
                        Log.d("DeviceSet", "IP " + deviceData.getIP());
                        message.setMessage(deviceData.getDeviceName() + "\r\nIP: " + deviceData.getIP() + "\r\n" + deviceData.getDateTime());
                        Log.d("DeviceInfo", "AFTER: " + message.getMessage());
                    } catch (Exception e) {
                        Log.d("DeviceSet", "Exception: " + e.getMessage());
                    }
                }
            }
        }

        SMessage word = SMessageBuilder.newBuilder()
                .setTag("message")
                .setSender(message.getSender())
                .setReceiver(message.getReceiver())
                .setDatetime(message.getDateTime())
                .setType("text")
                .setMessage(message.getMessage())
                .setReceivedStatus("no")
                .setIsEncrypted(message.isEncrypted())
                .setFilePreview(null)
                .setFilepath("")
                .setId(message.getID())
                .createSMessage(account);
        // The builder's "text" type resolves to USER_MSG or OPPONENT_MSG against the account
        // login; the edited flag then picks the status text.
        word.setEncrypted(message.isEncrypted());
        word.setmData(message);
        word.setReaded(false);
        word.setEdited(message.isEdited());
        word.setMessageStatus(MessageStatus.RECEIVED);

        if (message.isEdited()) {
            word.setReceivedStatus(Resources.Text.MESSAGE_EDITED);
        } else {
            word.setReceivedStatus(Resources.Text.MESSAGE_HISTORY);
        }

        // A null body overrides everything above: deleted placeholder, unencrypted, marked
        // decrypted and flagged deleted.
        if (message.isMessageNull()) {
            word.setMessage(Resources.Text.MESSAGE_DELETED);
            word.setEncrypted(false);
            word.setDecrypt(true);
            word.setDeleted(true);
        }

        return word;
    }

    /**
     * Same shape as the MessageData factory, but without system-message rewriting. Edit state and
     * the null-body check come from the wrapped data. A null body gets the localized deleted text
     * without setting the deleted flag.
     */
    public static SMessage valueOf(ChatsNewMessage message, Account account) {

        SMessage word = SMessageBuilder.newBuilder()
                .setTag("newmessage")
                .setSender(message.getSender())
                .setReceiver(message.getReceiver())
                .setDatetime(message.getDateTime())
                .setType("text")
                .setMessage(message.getMessage())
                .setReceivedStatus("no")
                .setIsEncrypted(message.isEncrypted())
                .setFilePreview(null)
                .setFilepath("")
                .setId(message.getId())
                .createSMessage(account);
        word.setEncrypted(message.isEncrypted());
        word.setmData(message.getData());
        word.setReaded(false);
        MessageData data = message.getData();
        word.setEdited(data.isEdited());
        if (data.isEdited()) {
            word.setReceivedStatus(Resources.Text.MESSAGE_EDITED);
        } else {
            word.setReceivedStatus(Resources.Text.MESSAGE_HISTORY);
        }
        if (data.isMessageNull()) {
            word.setMessage(SUMApplication.app().getResources().getString(R.string.message_deleted_text));
            word.setEncrypted(false);
            word.setDecrypt(true);
        }
        word.setMessageStatus(MessageStatus.RECEIVED);

        return word;
    }

    public DateTime getJodaDateTime() {
        return this.jodaDateTime;
    }

    /**
     * Example: ids 5 and 12 compare numerically as negative. If either id is 0 or
     * Integer.MAX_VALUE, the datetime strings are compared lexically. That ordering is
     * chronological only for fixed-width year-first strings. Any exception, such as a null id,
     * yields 0.
     */
    @Override
    public int compareTo(SMessage another) {
        int result = 0;
        try {
            // ids 0 and Integer.MAX_VALUE mark messages without a valid server id
            if (!this.id.equals(0) && !this.id.equals(Integer.MAX_VALUE)
                    && !another.id.equals(0) && !another.id.equals(Integer.MAX_VALUE)) {
                result = this.id.compareTo(another.id);
            } else {
                result = this.datetime.compareTo(another.datetime);
            }
        } catch (Exception exc) {
            result = 0;
        }
        return result;
    }

    /**
     * Identity is the id alone, matching hashCode, so two unsaved messages that both have id 0 are
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        try {
            if (other instanceof SMessage) {

                SMessage otherMessage = (SMessage) other;
                return this.id.equals(otherMessage.id);
            }
        } catch (Exception exc) {
            return false;
        }
        return false;
    }

    /**
     * Requires datetime of at least 16 characters in year-month-day hour:minute form. Today's
     * messages return characters 11 to 16 (HH:mm), and yesterday's return the localized word plus
     * that time. Older ones are reformatted and cut to the dd.MM.yyyy date.
     */
    public String getCustomTimeDialog(){
        Boolean today = datetime.substring(0, 10).contentEquals(Utils.getCurrentDateTime("yyyy-MM-dd"));
        Boolean yesterday = datetime.substring(0, 10).contentEquals(Utils.getYesterdayDate("yyyy-MM-dd"));
        if (today) {
            return datetime.substring(11, 16);
        } else if (yesterday){
            return SUMApplication.app().getString(R.string.date_yesterday) + " " + datetime.substring(11, 16);
        } else {
            return Utils.reformatDateTime(datetime, "dd.MM.yyyy HH:mm:ss").substring(0, 10);
        }
    }

    public String getDatetime() {
        return datetime;
    }

    /**
     * Unlike the constructor, this does not catch parse errors. The field is assigned first, so a
     * bad string leaves datetime changed but jodaDateTime and infoDate stale.
     */
    public void setDatetime(String datetime) {
        changed();
        this.datetime = datetime;
        this.jodaDateTime = Utils.SERVER_DATETIME_FORMATTER.parseDateTime(datetime);
        setInfoDate(this.datetime);

    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        changed();
        this.downloadStatus = downloadStatus;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        changed();
        this.filepath = filepath;
    }

    public Drawable getFilePreview() {
        return filePreview;
    }

    public void setFilePreview(Drawable filePreview) {
        this.filePreview = filePreview;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        changed();
        this.id = id;
    }

    /**
     * Integer.valueOf throws NumberFormatException for both non-numeric text and null, so "abc" or
     * null becomes Integer.MAX_VALUE.
     */
    public void setId(String id) {
        changed();
        try {
            this.id = Integer.valueOf(id);
        } catch (NumberFormatException e) {
            this.id = Integer.MAX_VALUE;
        }
    }

    private String infoDate = "";

    /**
     * Drops the first 10 characters, so a "yyyy-MM-dd HH:mm:ss" value yields " HH:mm:ss" with a
     * leading space; shorter strings throw.
     */
    public String getInfoTime() {
        return datetime.substring(10);
    }

    public MessageData getmData() {
        return mData;
    }

    public void setmData(MessageData mData) {
        changed();
        this.mData = mData;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        changed();
        this.message = message;
    }

    public MessageType getMessageType(){
        return messageType;
    }

    public String getMessageItemType() {
        return isFile() ? "file" : "text";
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setMimeType(String mimeType) {
        changed();
    }

    public String getReceivedStatus() {
        return receivedStatus;
    }

    public void setReceivedStatus(String receivedStatus) {
        changed();
        this.receivedStatus = receivedStatus;
    }

    /**
     * A numeric status is parsed and cached. Example: "42" returns 42, and a later non-numeric
     * status keeps returning 42. Before any numeric status, the result is 0.
     */
    public int getFileProgress(){
        if (Utils.isNumeric(receivedStatus)) {
            downloadProgress = Integer.parseInt(receivedStatus);
        }
        return downloadProgress;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        changed();
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        changed();
        this.sender = sender;
    }

    public void setSHA512Sum(String sHA512Sum) {
        changed();
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        changed();
        this.tag = tag;
    }

    public String getTimeDialog() {
        return datetime;
    }

    /**
     * The own login is the account login if non-null, else the receiver, else "". Example: login
     * "a", sender "a", type "file" gives USER_FILE. Types other than text, ignore or file leave
     * messageType unchanged. The account must be non-null.
     */
    public void makeMessageType(String type, Account account) {
        changed();
        String myCurrentLogin = account.getLogin();
        String myLogin = Optional.fromNullable(myCurrentLogin).or(Optional.fromNullable(this.receiver)).or("");
        switch (type) {
            case "text":
                messageType = myLogin.equals(sender) ? MessageType.USER_MSG : MessageType.OPPONENT_MSG;
                break;
            case "ignore":
                messageType = MessageType.IGNORE;
                break;
            case "file":
                messageType = myLogin.equals(sender) ? MessageType.USER_FILE : MessageType.OPPONENT_FILE;
                break;
        }
    }

    /**
     * Depends only on id, so equal ids hash equally; a null id hashes to 7 * 31 = 217.
     */
    @Override
    public int hashCode() {
        final int constA = 31;
        final int constB = 7;
        return ((id != null) ? id.hashCode() : constB) * constA;
    }

    public void setAdded(boolean added) {
        changed();
        isAdded = added;
    }

    public void setChanged(boolean changed) {
        this.isChanged = changed;
    }

    public boolean isDecrypt() {
        return isDecrypt;
    }

    public void setDecrypt(boolean decrypt) {
        changed();
        isDecrypt = decrypt;
    }

    public boolean isFile() {
        return messageType == MessageType.OPPONENT_FILE
                || messageType == MessageType.USER_FILE;
    }

    private boolean downloaded;

    public void setDownloaded(boolean downloaded) {
        changed();
        this.downloaded = downloaded;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean encrypted) {
        changed();
        isEncrypted = encrypted;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        changed();
        this.hidden = hidden;
    }

    public boolean isReaded() {
        return readedStatus;
    }

    public void setReaded(boolean readedStatus) {
        changed();
        this.readedStatus = readedStatus;
    }

    /**
     * Matches ".mp4" anywhere in the path, not only as the extension.
     */
    public boolean isVideo() {
        return filepath != null ? filepath.contains(".mp4") : false;
    }

    /**
     * Object.clone gives a shallow copy: the preview drawable, message data, group data and
     * request are shared with the original.
     */
    @Override
    public SMessage clone() {
        SMessage cloned;
        try {
            cloned = (SMessage) super.clone();
            cloned.id = this.id.intValue();
        } catch (CloneNotSupportedException e) {
            cloned = null;
        }
        return cloned;
    }

    /**
     * The GMT zone is replaced before formatting, so the string is the current time in the
     * device's default zone. It is then parsed with the server formatter to keep jodaDateTime and
     * infoDate in step.
     */
    public void setDatetime() {
        changed();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date currentTimeDate = new Date();

        sdf.setTimeZone(TimeZone.getDefault());
        String dateString = sdf.format(currentTimeDate);
        this.datetime = dateString;
        this.jodaDateTime = Utils.SERVER_DATETIME_FORMATTER.parseDateTime(this.datetime);
        setInfoDate(this.datetime);
    }

    public String getInfoDate() {
        return infoDate;
    }

    /**
     * Strings under 13 characters, such as "" or a bare date, are stored as given. Longer ones are
     * reformatted and cut to the first 10 characters, the dd.MM.yyyy part.
     */
    public void setInfoDate(String date){
        if (date.length() < 13) {
            this.infoDate = date;
        } else {
            this.infoDate = Utils.reformatDateTime(date, "dd.MM.yyyy  HH:mm:ss").substring(0, 10);
        }
    }

    private void changed() {
        this.isChanged = true;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public GroupData getGroupData() {
        return groupData;
    }

    public void setGroupData(GroupData groupData) {
        this.groupData = groupData;
    }

    public AbstractJMessage getRequest() {
        return request;
    }

    public void setRequest(AbstractJMessage request) {
        this.request = request;
    }

    /**
     * Compares by reference against the shared preview drawables, so a separately loaded copy of
     * the same image does not count.
     */
    public boolean hasDefaultPreview() {
        return filePreview == Resources.FilePreview.PREVIEW
                || filePreview == Resources.FilePreview.PREVIEW_ENCRYPTED
                || filePreview == Resources.FilePreview.PREVIEW_DAMAGED
                || filePreview == Resources.FilePreview.PREVIEW_ENCRYPTED_DAMAGED;
    }

    private boolean isEdited;

    public boolean isEdited() {
        return isEdited;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
    }

    private MessageStatus messageStatus;

    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    private boolean isDecryptError;

    public boolean isDecryptError() {
        return isDecryptError;
    }

    public void setDecryptError(boolean err) {
        this.isDecryptError = err;
    }

    private boolean deleted;

    public void setDeleted(boolean isDeleted) {
        this.deleted = isDeleted;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    @Override
    public String toString() {
        return "SMessage{" +
                "id=" + id +
                ", sender='" + sender + '\'' +
                ", datetime='" + datetime + '\'' +
                ", infoDate='" + infoDate + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
