/*
 * Holds one contact's profile, status and encryption settings, and turns them into display values.
 * Status text is normalised to one of four values. The constructor and the setters recompute
 * readableStatus from status and statusDate whenever either changes, so the two must stay in step.
 * Display names fall back from nickname2 to nickname to username, and the crypto state drives the
 * encrypted flag. getContactItem copies the fields a list row needs into a ContactsItem.
 */
package im.sum.data_types;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.data_types.api.contact.contactlist.Policy;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class Contact implements Comparable<Contact> {

  public String username;
  public String phonename;
  public String nickname;
  public String type;
  public String firstname;
  public String lastname;
  public String dateofbirth;
  public String phone;
  public String mail;
  public String address;
  public String about;
  public String nickname2;
  /**
   * Defaults to empty rather than normalised. The no-argument constructor leaves readableStatus
   * null until setStatus or setStatusDate runs.
   */
  public String status = "";
  public String statusmessage;
  public boolean encrypted;
  public String publickey;
  public Policy policy;
  public Policy myPolicy;
  public Drawable avatar;
  public boolean isAvatarExist;
  public String statusDate;
  /**
   * Derived text: the status itself, or for an offline contact the status date when one is known.
   */
  public String readableStatus;
  private LocalType localType;
  private boolean isSynchronized;
  private String signKey;
  private CryptoState cryptState;

  public Contact() {
  }

  public Contact(String username, String nickname, String type,
                 String firstname, String lastname, String dateofbirth, String phone, String mail,
                 String address, String about, String nickname2, String status, String statusmessage,
                 boolean isEncrypted, String publickey, Policy policy, Policy myPolicy, Drawable avatar, String statusDate) {
    this.username = username;
    this.nickname = nickname;
    this.type = type;
    this.firstname = firstname;
    this.lastname = lastname;
    this.dateofbirth = dateofbirth;
    this.phone = phone;
    this.mail = mail;
    this.address = address;
    this.about = about;
    this.nickname2 = nickname2;
    // Normalised first because formatReadableStatus calls contentEquals on it and would fail on
    // null.
    this.status = formatStatus(status);
    this.statusmessage = statusmessage;
    this.encrypted = isEncrypted;
    this.publickey = publickey;
    this.policy = policy;
    this.myPolicy = myPolicy;
    this.avatar = avatar;
    this.isAvatarExist = false;
    this.statusDate = statusDate;
    this.readableStatus = formatReadableStatus(this.status, this.statusDate);
  }

  public void setSynchronized(boolean synchronizedValue) {
    this.isSynchronized = synchronizedValue;
  }

  public void setMyPolicy(Policy policy) {
    this.myPolicy = policy;
  }

  /**
   * Orders by type ignoring case; a null type on either side throws NullPointerException.
   */
  @Override
  public int compareTo(Contact another) {
    return this.type.compareToIgnoreCase(another.type);
  }

  /**
   * Names need at least two characters here, so a one-letter nickname2 or nickname is skipped. If
   * username is also null, the result is a single space.
   */
  public String getTitleName() {
    if (nickname2 != null && nickname2.length() > 1) {
      return nickname2;
    } else if (nickname != null && nickname.length() > 1) {
      return nickname;
    } else if (username != null) {
      return username;
    } else {
      return " ";
    }
  }

  /**
   * Only online, na and away get their own drawable; offline, null, the typing text and any other
   * value share one drawable. status arrives here already normalised by formatStatus unless the
   * public field was assigned directly.
   */
  public int getStatusImageResource() {

    if (status == null || status.contentEquals("offline")) {
      return R.drawable.typingimage_outgoing_host_notify_anim_3;
    }
    if (status.contentEquals("online")) {
      return R.drawable.typingimage_outgoing_host_notify_anim_4;
    }
    if (status.contentEquals("na")) {
      return R.drawable.typingimage_outgoing_host_notify_anim_2;
    }
    if (status.contentEquals("away")) {
      return R.drawable.typingimage_outgoing_host_notify_anim_0;
    }
    if (status.contentEquals(SUMApplication.app().getResources().getString(R.string.st_status_typing))) {
      return R.drawable.typingimage_outgoing_host_notify_anim_3;
    }
    return R.drawable.typingimage_outgoing_host_notify_anim_3;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = formatStatus(status);
    this.readableStatus = formatReadableStatus(this.status, this.statusDate);
  }

  public String getReadableStatus() {
    return readableStatus;
  }

  /**
   * The literal text "null" counts as empty, as do null and an empty string.
   */
  public boolean isStatusDateEmpty(String statusDate) {
    return statusDate == null || statusDate.equals("") || statusDate.equals("null");
  }

  /**
   * Example: offline with date "last seen" gives "last seen", offline with date "null" gives
   * "offline", and away gives "away" whatever the date is.
   */
  private String formatReadableStatus(String Status, String statusDate) {
    Log.d("StatusTest", "Contacts readable status:" + Status);
    if (Status.contentEquals("offline")) {
      if (isStatusDateEmpty(statusDate)) {
        statusDate = "offline";
      }
    } else {
      statusDate = Status;
    }
    return statusDate;
  }

  /**
   * Any value other than the four known ones, including null, becomes offline. As a result,
   * readableStatus and the status icon only ever see those four values from this path.
   */
  private String formatStatus(String status) {
    if (status != null) {
      switch (status) {
        case "offline":
          status = ("offline");
          break;
        case "online":
          status = ("online");
          break;
        case "na":
          status = ("na");
          break;
        case "away":
          status = ("away");
          break;
        default:
          status = ("offline");
          break;
      }
    }else {
      status = ("offline");
    }
    return status;
  }

  public void setStatusDate(String statusDate) {
    this.statusDate = statusDate;
    // Uses the current status. After the no-argument constructor that status is the empty string,
    // which is not offline, so readableStatus becomes that empty string.
    readableStatus = formatReadableStatus(this.status, statusDate);
  }

  public boolean hasPubKey() {
    // A key must be longer than ten characters to count; shorter non-null values are treated as no
    // key.
    return this.publickey != null && this.publickey.length() > 10;
  }

  public LocalType getLocalType() {
    return localType;
  }

  public void setLocalType(LocalType localType) {
    this.localType = localType;
  }

  public String getUserName() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getNickname() {

    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setFirstname(String firstname) {
    this.firstname = firstname;
  }

  public void setLastname(String lastname) {
    this.lastname = lastname;
  }

  public void setBirthday(String dateofbirth) {
    this.dateofbirth = dateofbirth;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setMail(String mail) {
    this.mail = mail;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setAbout(String about) {
    this.about = about;
  }

  public String getNickname2() {
    return nickname2;
  }

  public void setNickname2(String nickname2) {
    this.nickname2 = nickname2;
  }

  public String getStatusMessage() {
    return statusmessage;
  }

  public void setStatusmessage(String statusmessage) {
    this.statusmessage = statusmessage;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  public void setEncrypted(boolean isEncrypted) {
    this.encrypted = isEncrypted;
  }

  public String getPublickey() {
    return publickey;
  }

  public void setPublickey(String publickey) {
    this.publickey = publickey;
  }

  public void setPolicy(Policy policy) {
    this.policy = policy;
  }

  public Drawable getAvatar() {
    return avatar;
  }

  public void setAvatar(Drawable avatar) {
    this.avatar = avatar;
  }

  /**
   * Unlike getTitleName, one non-blank character is enough here and whitespace-only names are
   * skipped. The fallback username may be null.
   */
  public String getDisplayName() {
    Log.d("DisplayName", "Nickname2:" + ((!TextUtils.isEmpty(nickname2)) ? nickname2 : "null")
        + " Nickname1:" + ((!TextUtils.isEmpty(nickname)) ? nickname : "null")
        + " Username:" + username);
    String name;
    if (!TextUtils.isEmpty(nickname2) && nickname2.trim().length() >= 1) {
      name = nickname2;
    } else if (!TextUtils.isEmpty(nickname) && nickname.trim().length() >= 1) {
      name = nickname;
    } else {
      name = username;
    }
    return name;
  }

  @Override
  public String toString() {
    return Utils.toJsonHelper(this)
        .add("username", username)
        .add("nickname", nickname)
        .add("phonename", phonename)
        .add("type", type)
        .add("firstname", firstname)
        .add("lastname", lastname)
        .add("dateofbirth", dateofbirth)
        .add("phone", phone)
        .add("mail", mail)
        .add("address", address)
        .add("about", about)
        .add("nickname2", nickname2)
        .add("status", status)
        .add("statusmessage", statusmessage)
        .add("encrypted", encrypted)
        .add("publickey", publickey)
        .add("signKey", signKey)
        .add("policy", policy)
        .add("myPolicy", myPolicy)
        .add("avatar", avatar)
        .add("localType", localType)
        .add("isAvatarExist", isAvatarExist)
        .add("statusDate", statusDate)
        .add("cryptState", cryptState)
        .omitNullValues()
        .toString();
  }

  public CryptoState getCryptState() {
    return cryptState;
  }

  /**
   * Only ENABLE turns encryption on; DISABLE, INACCESSIBLE and null all turn it off, which keeps
   * encrypted in step with the state.
   */
  public void setCryptState(CryptoState cryptState) {
    this.cryptState = cryptState;
    if (cryptState == CryptoState.ENABLE) {
      setEncrypted(true);
    } else {
      setEncrypted(false);
    }
  }

  public String getSignKey() {
    return signKey;
  }


  public void setSignKey(String signKey) {
    this.signKey = signKey;
  }

  /**
   * Matches the username ignoring case; a null username gives false.
   */
  public boolean isSafeUM() {
    return (username != null) ? username.equalsIgnoreCase("SafeUM") : false;
  }

  /**
   * The connection status is the drawable id from getStatusImageResource. The description is the
   * normalised status, not readableStatus.
   */
  public ContactsItem getContactItem() {
    ContactsItem contact = new ContactsItem();
    contact.setCryptoState(getCryptState());
    contact.setAvatar(getAvatar());
    contact.setUsername(getUserName());
    contact.setNickname1(getNickname());
    contact.setNickname2(getNickname2());
    contact.setConnectionStatus(getStatusImageResource());
    contact.setDesc(getStatus());
    contact.setType(getType());
    contact.setEncrypted(isEncrypted());
    contact.setPhoneNumber(getPhone());
    contact.setStatusMessage(getStatusMessage());
    return contact;
  }

  public enum LocalType {
    PHONE, SUM
  }

  /**
   * Each state carries the drawable id shown for it, which getResourcesView returns.
   */
  public enum CryptoState {

    ENABLE(R.drawable.ic_encrypted), DISABLE(R.drawable.ic_unencrypted), INACCESSIBLE(R.drawable.ic_inaccessible);

    private int value;

    CryptoState(int value) {
      this.value = value;
    }

    public int getResourcesView() {
      return this.value;
    }

  }
}
