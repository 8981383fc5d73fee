/*
 * Holds one call participant row: an avatar, a login and a CallStatus whose constant carries the
 * string resource id of its label.
 */
package im.sum.viewer.calls;

import android.graphics.drawable.Drawable;

public class CallParticipantItem {
    public Drawable avatar;
    public String login;
    public CallStatus callStatus;

    public enum CallStatus {
        CONNECTED(R.string.Call_Status_Connected),
        WAITING_TO_CONNECT(R.string.Call_Status_Waiting_To_Connect),
        FUNC_UNAVAILABLE(R.string.Call_Status_Func_Unavailable),
        YOU(R.string.Call_Status_You);

        public int text;
        CallStatus(int text) {
            this.text = text;
        }
    }
}
