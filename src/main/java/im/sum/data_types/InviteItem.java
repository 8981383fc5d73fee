package im.sum.data_types;

/**
 * A person to invite: a name and a phone number or e-mail address.
 */
public class InviteItem {

    private final String title;
    private final String tel;

    public InviteItem(String title, String tel) {
        this.title = title;
        this.tel = tel;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The phone number or e-mail address.
     */
    public String getTel() {
        return tel;
    }
}
