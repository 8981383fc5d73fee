/*
 * Holds one row of a contact search list: an image drawable, a title and a description, plus a
 * key-presence flag that starts false and changes only through setKeyPresent.
 */
package im.sum.data_types;

import android.graphics.drawable.Drawable;

public class SearchContactsItem {
    private Drawable imageId;
    private String title;
    private String desc;

    private boolean isKeyPresent;

    public SearchContactsItem(Drawable imageId, String title, String desc) {
        this.imageId = imageId;
        this.title = title;
        this.desc = desc;
    }



    public Drawable getImageId() {
        return imageId;
    }

    public String getDesc() {
        return desc;
    }

    public String getTitle() {
        return title;
    }

    public boolean isKeyPresent() {
        return isKeyPresent;
    }

    public void setKeyPresent(boolean keyPresent) {
        isKeyPresent = keyPresent;
    }

    /**
     * Puts the title and the description on separate lines; a null part prints as "null".
     */
    @Override
    public String toString() {
        return title + "\n" +desc;
    }
}
