package im.sum.viewer.settings;

/**
 * One entry of the status picker: its icon, the text shown and the value sent to the server.
 */
public class Status {

    private int drawable;
    private String text;
    private String jsonTextStatus;

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getJSONTextStatus() {
        return jsonTextStatus;
    }

    public void setJSONTextStatus(String jsonTextStatus) {
        this.jsonTextStatus = jsonTextStatus;
    }
}
