/*
 * Holds, for one toggle control, four int image ids for passive and active looks in enabled and
 * disabled states, together with its ToggleButton, label and image views. It only stores and
 * returns these values. The fields are package-visible, so code in the same package can also read
 * them directly, such as imgPassiveDissabled, which has a setter but no getter.
 */
package im.sum.viewer.settings.platform_security;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

class ToggleButtonCollection {
    int imgPassiveEnabled;
    int imgActiveEnabled;
    int imgPassiveDissabled;
    int imgActiveDissabled;
    ToggleButton button;
    TextView textView;
    ImageView image;

    public int getImgPassiveEnabled() {
        return imgPassiveEnabled;
    }

    public void setImgPassiveEnabled(int imgPassiveEnabled) {
        this.imgPassiveEnabled = imgPassiveEnabled;
    }

    public int getImgActiveEnabled() {
        return imgActiveEnabled;
    }

    public void setImgActiveEnabled(int imgActiveEnabled) {
        this.imgActiveEnabled = imgActiveEnabled;
    }

    public void setImgPassiveDissabled(int imgPassiveDissable) {
        this.imgPassiveDissabled = imgPassiveDissable;
    }

    public int getImgActiveDissabled() {
        return imgActiveDissabled;
    }

    public void setImgActiveDissabled(int imgActiveDissable) {
        this.imgActiveDissabled = imgActiveDissable;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public ToggleButton getButton() {
        return button;
    }

    public void setButton(ToggleButton button) {
        this.button = button;
    }

    public ImageView getImage() {
        return image;
    }

    public void setImage(ImageView image) {
        this.image = image;
    }
}
