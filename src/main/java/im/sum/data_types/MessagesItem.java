package im.sum.data_types;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * Lists sort by date, newest first, while equals compares titles. The two orders are independent
 * of each other.
 */
public class MessagesItem implements Comparable<MessagesItem>{
	private String title;
	private String desc;
	private String info;
	private Drawable imageId;
	private int connection_status;
	private int num_of_unreaded_messages;
	private String type;
	private String date;
	private boolean encrypted;
	private boolean isGroupEncrypted;
    private boolean isGroupEnabled;
    private int groupMembers;
    private String message;
    private String username;
    private String groupOwner;
	
	public MessagesItem(Drawable imageId, String username, String desc, String info, int connection_status, int num_of_unreaded_messages, String type, String date, String owner, String nick_name)
	{
		this.imageId = imageId;
		this.desc = desc;
		this.info = info;
		this.connection_status = connection_status;
		this.num_of_unreaded_messages = num_of_unreaded_messages;
		this.type = type;
		this.date = date;
        this.username = username;
        // The title prefers nick_name, then owner, then username. A value of a single space counts
        // as empty. Example: nick_name " " and owner "" give the username as title.
        if (!TextUtils.isEmpty(nick_name) && !nick_name.contentEquals(" ")) {
		    this.title = nick_name;
        } else if (!TextUtils.isEmpty(owner) && !owner.contentEquals(" ")){
            this.title = owner;
        } else {
            this.title = username;
        }
	}

	public Drawable getImageId() {
		return imageId;
	}

	public void setImageId(Drawable imageId) {
		this.imageId = imageId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getInfo() {
		return info;
	}

	public String getTitle() {
		return title;
	}

	public int getConnectionStatus() {
		return connection_status;
	}

	public void setConnectionStatus(int connection_status) {
		this.connection_status = connection_status;
	}
	
	public int getNumOfUnreadedMessages(){
		return num_of_unreaded_messages;
	}

	public void setNumOfUnreadedMessages(int num_of_unreaded_messages){
		this.num_of_unreaded_messages = num_of_unreaded_messages;
	}
	
	@Override
	public String toString()
	{
		return "\n" + date + "  " + title;
	}

    /**
     * A null title on either side makes the items unequal, even an item compared with itself.
     */
    @Override
	public boolean equals(Object obj) {
		if (obj instanceof MessagesItem) {
			MessagesItem p = (MessagesItem) obj;
			return title != null && p.title != null && title.equals(p.title);
		}
		return false;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	private int valueCompare(String one, String two) {
		return one.compareTo(two);
	}
	
	/**
	 * Reverses the plain string order of the dates, so dates must share one fixed-width format to
	 * sort newest first.
	 */
	@Override
	public int compareTo(MessagesItem anotherInstance) {
		return valueCompare(this.date, anotherInstance.date) * -1;
	}

    /**
     * Derived from type being "encrypted". This is separate from the encrypted field, which
     * isMEncrypted returns.
     */
    public boolean isEncrypted() {
        return this.type.contentEquals("encrypted");
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

	public String getUsername() {
		return username;
	}

	public boolean isGroupEncrypted() {
		return isGroupEncrypted;
	}

	public void setGroupEncrypted(boolean isGroupEncrypted) {
		this.isGroupEncrypted = isGroupEncrypted;
	}

	public int getGroupMembers() {
		return groupMembers;
	}

	public void setGroupMembers(int groupMembers) {
		this.groupMembers = groupMembers;
	}

	public boolean isGroupEnabled() {
		return isGroupEnabled;
	}

	public void setGroupEnabled(boolean isGroupEnabled) {
		this.isGroupEnabled = isGroupEnabled;
	}

    public void setGroupOwner(String groupOwner) {
        this.groupOwner = groupOwner;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isMEncrypted() {
        return encrypted;
    }
}
