/*
 * Collects the fields of one SMessage through chained setters and passes them to the SMessage
 * constructor in a single call. newBuilder is the only way to get an instance, each setter returns
 * the same builder so calls can be chained, and createSMessage reads whatever the fields hold at
 * that moment.
 */
package im.sum.data_types;

import android.graphics.drawable.Drawable;

import im.sum.store.Account;

public class SMessageBuilder {

    private String tag;
    private String sender;
    private String receiver;
    private String datetime;
    private String type;
    private String message;
    private String receivedStatus;
    private boolean isEncrypted;
    private Drawable filePreview;
    private String filepath;
    private Integer id;


    /**
     * Private so that instances come only from newBuilder.
     */
    private SMessageBuilder() { }

    public static SMessageBuilder newBuilder() {
        return new SMessageBuilder();
    }

    public SMessageBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public SMessageBuilder setSender(String sender) {
        this.sender = sender;
        return this;
    }

    public SMessageBuilder setReceiver(String receiver) {
        this.receiver = receiver;
        return this;
    }

    public SMessageBuilder setDatetime(String datetime) {
        this.datetime = datetime;
        return this;
    }

    public SMessageBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public SMessageBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public SMessageBuilder setReceivedStatus(String receivedStatus) {
        this.receivedStatus = receivedStatus;
        return this;
    }

    public SMessageBuilder setIsEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
        return this;
    }

    public SMessageBuilder setFilePreview(Drawable filePreview) {
        this.filePreview = filePreview;
        return this;
    }

    public SMessageBuilder setFilepath(String filepath) {
        this.filepath = filepath;
        return this;
    }

    public SMessageBuilder setId(Integer id) {
        this.id = id;
        return this;
    }

    /**
     * A field that was never set reaches SMessage as null, or as false for isEncrypted, and the
     * argument order must match the SMessage constructor. The builder keeps its fields, so calling
     * this twice gives two messages with the same values unless setters run in between.
     */
    public SMessage createSMessage (Account currentAccount) {
        return new SMessage(currentAccount, tag, sender, receiver, datetime, type, message, receivedStatus, isEncrypted, filePreview, filepath, id);
    }

}
