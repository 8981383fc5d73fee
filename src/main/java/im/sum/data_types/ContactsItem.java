/*
 * Holds one contact-list row, built from a phonebook-table cursor (fromLocalCursor, fromPhone),
 * from the device contacts provider (loadMapFromDb), or filled field by field through setters. Its
 * relation comes from the server type string through ContactState.fromType. compareTo sorts by
 * that state's value and then by the title getTitle derives from title, nicknames and user name.
 * getContentValues writes the row back to the phonebook table, and getJSONObject builds the entry
 * for a phone-book upload. writeToParcel and the Parcel constructor read and write fields in one
 * fixed order, so the two must change together.
 */
package im.sum.data_types;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.common.base.MoreObjects;

import im.sum.chat.R;
import im.sum.configuration.IOUtils;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the contact lists: a server contact (from Contact.getContactItem), a phone-book
 * entry (from the phonebook table), or a saved login of the auto-login list.
 */
public class ContactsItem implements Comparable<ContactsItem>, Parcelable {

    /**
     * Relation to the contact, from the server type string. The value is used as a list view
     * type.
     */
    public enum ContactState {
        /**
         * The numbers rise in declaration order. compareTo sorts by getValue, so GETAUTH (0) comes
         * before AUTH (2) and BLOCKED (6) comes last. The parcel code stores ordinal() instead, so
         * both orders depend on where each constant is declared.
         */
        GETAUTH(0, "getauth"), SETAUTH(1, "setauth"), AUTH(2, "auth"), PHONE(3, "phone"),
        FOUNDED(4, "founded"), BLOCK(5, "block"), BLOCKED(6, "blocked");

        private final int value;
        private final String state;

        ContactState(int value, String state) {
            this.value = value;
            this.state = state;
        }

        public int getValue() {
            return value;
        }

        public String getState() {
            return state;
        }

        /**
         * The state with this value, or null.
         */
        public static ContactState valueOf(int value) {
            // This is a linear scan over the seven constants. Any value outside 0 to 6 returns
            // null, so a caller must check for null before using the result.
            for (ContactState contactState : values()) {
                if (contactState.value == value) {
                    return contactState;
                }
            }
            return null;
        }

        /**
         * An unknown or missing type counts as AUTH.
         */
        static ContactState fromType(String type) {
            // Matching ignores case, so "GetAuth" gives GETAUTH. A null type never matches,
            // because equalsIgnoreCase(null) is false, and it falls through to AUTH. The result is
            // therefore never null.
            for (ContactState contactState : values()) {
                if (contactState.state.equalsIgnoreCase(type)) {
                    return contactState;
                }
            }
            return AUTH;
        }
    }

    /**
     * Presence; the value is what the server sends and what the status picker shows.
     */
    public enum Status {
        /**
         * The second argument is the drawable resource id of the icon for that presence.
         */
        ONLINE("online", R.drawable.online), AWAY("away", R.drawable.away_status),
        NA("na", R.drawable.na_status), INVIZ("invisible", R.drawable.in_status),
        OFFLINE("offline", R.drawable.offline);

        private final String value;
        private final int drawable;

        Status(String value, int drawable) {
            this.value = value;
            this.drawable = drawable;
        }

        public String getValue() {
            return value;
        }

        public int getDrawable() {
            return drawable;
        }

        /**
         * An unknown or missing value counts as OFFLINE.
         */
        public static Status getBy(String value) {
            for (Status status : values()) {
                // The value is trimmed before it is compared, so " Away " gives AWAY. A null value
                // skips every constant and ends at OFFLINE. getStatus passes desc, which holds a
                // number for phone-book rows, so those rows read as OFFLINE.
                if (value != null && status.value.equalsIgnoreCase(value.trim())) {
                    return status;
                }
            }
            return OFFLINE;
        }
    }

    // Columns of the phonebook table (SyncContract).
    private static final String PHONE = "phone";
    private static final String EMAIL = "email";
    private static final String AVATAR_ID = "avatar_id";
    private static final String NAME = "name";
    private static final String PHONE_LOCALE = "phone_locale";
    /**
     * getContentValues writes this column as the lower-cased title, but fromLocalCursor never
     * reads it back.
     */
    private static final String NAME_LOW = "name_low";

    private long id;
    private String userName;
    private String session;
    private String iterator;
    private String title;
    private String nickname1;
    private String nickname2;
    private String desc;
    private String email;
    private String localPhotoId;
    private String country;
    private String phoneNumber;
    private String statusMessage;
    /**
     * The default is AUTH, so an item that never gets setType counts as authorized. compareTo and
     * writeToParcel dereference this field, and setType can never store null here.
     */
    private ContactState contactState = ContactState.AUTH;
    private boolean encrypted;
    private int connectionStatus;
    /**
     * This can stay null. writeToParcel encodes null as -1, and the Parcel constructor turns -1
     * back into null.
     */
    private Contact.CryptoState cryptoState;
    private Drawable avatar;
    private boolean checked;
    private boolean changed;

    public ContactsItem() {
    }

    /**
     * A row of the phonebook table.
     */
    public static ContactsItem fromLocalCursor(Cursor cursor) {
        ContactsItem item = new ContactsItem();
        // The cursor must already sit on a row and must carry every column read here. The caller
        // owns the cursor and its position.
        item.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        item.userName = cursor.getString(cursor.getColumnIndex(PHONE));
        // For phone-book rows, desc repeats the number. getJSONObject later sends desc as the
        // phone field.
        item.desc = item.userName;
        item.email = cursor.getString(cursor.getColumnIndex(EMAIL));
        item.localPhotoId = cursor.getString(cursor.getColumnIndex(AVATAR_ID));
        item.title = cursor.getString(cursor.getColumnIndex(NAME));
        item.country = cursor.getString(cursor.getColumnIndex(PHONE_LOCALE));
        // The state is set last, so every row read here is PHONE. fromPhone may then raise it to
        // FOUNDED.
        item.contactState = ContactState.PHONE;
        return item;
    }

    /**
     * A row of the phonebook table for the phone-book tab: FOUNDED when the server reported the
     * number as a user of the current account's phone contacts, PHONE otherwise.
     */
    public static ContactsItem fromPhone(Cursor cursor) {
        ContactsItem item = fromLocalCursor(cursor);
        // Only this path sets phoneNumber, as a copy of the number in userName.
        item.phoneNumber = item.userName;
        Account account = SUMApplication.app().getCurrentAccount();
        // The buffer is keyed by the number exactly as it is stored in the phone column. With no
        // current account, the item stays PHONE.
        if (account != null && account.getContactsController().getPhoneBuffer().containsKey(item.userName)) {
            item.contactState = ContactState.FOUNDED;
        }
        return item;
    }

    /**
     * Reads the device phone book into items keyed by number (spaces removed). The country comes
     * from the longest calling code in codeMap (code to country name) that starts the number.
     */
    public static Map<String, ContactsItem> loadMapFromDb(ContentResolver resolver, HashMap<String, String> codeMap) {
        Map<String, String> emails = new HashMap<>();
        // The first pass maps contact id to email. When a contact has several emails, put keeps
        // only the last one the cursor returns.
        Cursor emailCursor = resolver.query(Email.CONTENT_URI,
                new String[]{Email.CONTACT_ID, Email.DATA}, null, null, null);
        try {
            // A null cursor is treated as an empty result rather than an error. The finally block
            // closes the cursor even if reading throws.
            while (emailCursor != null && emailCursor.moveToNext()) {
                emails.put(emailCursor.getString(0), emailCursor.getString(1));
            }
        } finally {
            IOUtils.safelyClose(emailCursor);
        }

        Map<String, ContactsItem> items = new HashMap<>();
        Cursor phones = resolver.query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID}, null, null, null);
        try {
            // Each phone row becomes one item, keyed by its number with spaces removed. A later
            // row with the same key replaces the earlier one, so "+1 555 0100" and "+15550100"
            // collide. A contact with two numbers gives two items that share its title and email.
            while (phones != null && phones.moveToNext()) {
                String number = phones.getString(2);
                // A row with no number cannot be keyed, so it is skipped.
                if (number == null) {
                    continue;
                }
                ContactsItem item = new ContactsItem();
                // Only spaces are removed. Dashes and brackets stay, and they affect both the map
                // key and the prefix match in findCountry.
                item.userName = number.replace(" ", "");
                item.desc = item.userName;
                item.email = emails.get(phones.getString(0));
                item.title = phones.getString(1);
                item.localPhotoId = phones.getString(3);
                // The country is looked up from the cleaned number, so spaces never break a prefix
                // match.
                item.country = findCountry(item.userName, codeMap);
                item.contactState = ContactState.PHONE;
                items.put(item.userName, item);
            }
        } finally {
            IOUtils.safelyClose(phones);
        }
        return items;
    }

    private static String findCountry(String number, Map<String, String> codeMap) {
        // A leading '+' is stripped from the number here and from each code below, so "+44…" and
        // "44…" compare alike.
        String digits = number.startsWith("+") ? number.substring(1) : number;
        String country = null;
        int longest = 0;
        // The longest code that prefixes the digits wins, whatever the map's order. For example,
        // with codes "+1" and "+123", the number "+1234…" picks "123". Between matches of equal
        // length, the first in HashMap iteration order wins, because the test uses a strict >.
        // When nothing matches, the result is null.
        for (Map.Entry<String, String> entry : codeMap.entrySet()) {
            String code = entry.getKey().replace("+", "");
            if (code.length() > longest && digits.startsWith(code)) {
                longest = code.length();
                country = entry.getValue();
            }
        }
        return country;
    }

    /**
     * Values for the phonebook table, including _ID.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // loadMapFromDb never sets id, so its items write 0 here unless setId is called first.
        values.put(BaseColumns._ID, id);
        values.put(PHONE, userName);
        values.put(EMAIL, email);
        values.put(AVATAR_ID, localPhotoId);
        values.put(NAME, title);
        values.put(PHONE_LOCALE, country);
        // The lower-cased title uses the device's default locale and is null when title is null.
        values.put(NAME_LOW, title != null ? title.toLowerCase(Locale.getDefault()) : null);
        return values;
    }

    /**
     * The entry sent in a phone-book synchronization: name, phone and, when known, email.
     */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // getTitle is used rather than the title field, so the nickname or user name fallback
            // fills the name.
            json.put(NAME, getTitle());
            json.put(PHONE, desc);
            // The email key is left out when email is null. A JSONException from put is swallowed,
            // so the object may come back only partly filled.
            if (email != null) {
                json.put(EMAIL, email);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Authorization requests first, then by state, then by title ignoring case.
     */
    @Override
    public int compareTo(ContactsItem another) {
        // Subtraction cannot overflow, because the values lie between 0 and 6. For GETAUTH against
        // AUTH it gives 0 − 2 = −2, so GETAUTH comes first.
        int byState = contactState.getValue() - another.contactState.getValue();
        if (byState != 0) {
            return byState;
        }
        // String.valueOf turns a null title into the text "null", so an item with no title,
        // nicknames or user name sorts as that word.
        return String.valueOf(getTitle()).compareToIgnoreCase(String.valueOf(another.getTitle()));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * This writes the same field as setLogin, so a saved login and a user name cannot be held at
     * once.
     */
    public void setUsername(String userName) {
        this.userName = userName;
    }

    /**
     * For saved logins the login is kept as the user name.
     */
    public String getLogin() {
        return userName;
    }

    public void setLogin(String login) {
        this.userName = login;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getIterator() {
        return iterator;
    }

    public void setIterator(String iterator) {
        this.iterator = iterator;
    }

    /**
     * The title set, or else (as Contact.getTitleName) the local nickname, the nickname or the
     * user name.
     */
    public String getTitle() {
        // A non-null title wins even when it is empty. Each nickname needs at least two
        // characters, and nickname2 is tried before nickname1.
        if (title != null) {
            return title;
        }
        if (nickname2 != null && nickname2.length() > 1) {
            return nickname2;
        }
        if (nickname1 != null && nickname1.length() > 1) {
            return nickname1;
        }
        return userName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNickname1(String nickname1) {
        this.nickname1 = nickname1;
    }

    public void setNickname2(String nickname2) {
        this.nickname2 = nickname2;
    }

    /**
     * The status word for server contacts, the number for phone-book entries.
     */
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Status getStatus() {
        // desc is parsed on every call, so a change to desc changes the status at once.
        return Status.getBy(desc);
    }

    public String getEmail() {
        return email;
    }

    public String getLocalPhotoId() {
        return localPhotoId;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public ContactState getContactState() {
        return contactState;
    }

    /**
     * The server type string: auth, getauth, setauth, block, blocked or phone.
     */
    public void setType(String type) {
        this.contactState = ContactState.fromType(type);
    }

    /**
     * Only AUTH counts as authorized. FOUNDED, BLOCK and the other states return false.
     */
    public boolean isAuthorized() {
        return contactState == ContactState.AUTH;
    }

    public boolean isPhoneContact() {
        return contactState == ContactState.PHONE;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Drawable resource of the presence icon.
     */
    public int getConnection_status() {
        return connectionStatus;
    }

    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public Contact.CryptoState getCryptoParams() {
        return cryptoState;
    }

    public void setCryptoState(Contact.CryptoState cryptoState) {
        this.cryptoState = cryptoState;
    }

    public Drawable getAvatar() {
        return avatar;
    }

    public void setAvatar(Drawable avatar) {
        this.avatar = avatar;
    }

    /**
     * True while no avatar of its own is set.
     */
    public boolean isDefaultAvatar() {
        // Any non-null drawable counts as the item's own avatar.
        return avatar == null;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Set once a background avatar load has been started for this item.
     */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("userName", userName)
                .add("title", getTitle())
                .add("state", contactState)
                .add("iterator", iterator)
                .omitNullValues()
                .toString();
    }

    /* Parcelable: the avatar travels as its bitmap when it has one; saved-login fields stay out. */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here must match the Parcel constructor line by line. session and
        // iterator are not written, so they come back null.
        out.writeLong(id);
        out.writeString(userName);
        out.writeString(title);
        out.writeString(nickname1);
        out.writeString(nickname2);
        out.writeString(desc);
        out.writeString(email);
        out.writeString(localPhotoId);
        out.writeString(country);
        out.writeString(phoneNumber);
        out.writeString(statusMessage);
        // The ordinal is written, and the Parcel constructor indexes values() with it.
        out.writeInt(contactState.ordinal());
        out.writeInt(encrypted ? 1 : 0);
        out.writeInt(connectionStatus);
        out.writeInt(cryptoState != null ? cryptoState.ordinal() : -1);
        // Only a BitmapDrawable travels with the item. Any other drawable is written as null, so
        // on the receiving side the avatar is null and isDefaultAvatar is true.
        out.writeParcelable(avatar instanceof BitmapDrawable ? ((BitmapDrawable) avatar).getBitmap() : null, flags);
        out.writeInt(checked ? 1 : 0);
        out.writeInt(changed ? 1 : 0);
    }

    private ContactsItem(Parcel in) {
        id = in.readLong();
        userName = in.readString();
        title = in.readString();
        nickname1 = in.readString();
        nickname2 = in.readString();
        desc = in.readString();
        email = in.readString();
        localPhotoId = in.readString();
        country = in.readString();
        phoneNumber = in.readString();
        statusMessage = in.readString();
        // The index comes from writeToParcel, so it is within range of values().
        contactState = ContactState.values()[in.readInt()];
        encrypted = in.readInt() == 1;
        connectionStatus = in.readInt();
        int crypto = in.readInt();
        cryptoState = crypto >= 0 ? Contact.CryptoState.values()[crypto] : null;
        Bitmap bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        // The bitmap is wrapped again using the application's resources, so SUMApplication.app()
        // must be available when the parcel is read.
        avatar = bitmap != null ? new BitmapDrawable(SUMApplication.app().getResources(), bitmap) : null;
        checked = in.readInt() == 1;
        changed = in.readInt() == 1;
    }

    public static final Creator<ContactsItem> CREATOR = new Creator<ContactsItem>() {
        @Override
        public ContactsItem createFromParcel(Parcel in) {
            return new ContactsItem(in);
        }

        @Override
        public ContactsItem[] newArray(int size) {
            return new ContactsItem[size];
        }
    };
}
