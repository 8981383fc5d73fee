/*
 * Rewrites push titles and messages for REQUEST and CONFIRM payloads using localized strings.
 * Other types, or no payload, return the input unchanged. addPayload stores the payload and
 * returns this so calls chain, and the payload stays until replaced.
 */
package im.sum.notifications;

import im.sum.chat.R;
import im.sum.store.SUMApplication;

public class NotificationFormatter {

    private Payload payload;
    private final String delimiter = " ";

    public NotificationFormatter() {
    }

    public NotificationFormatter addPayload(Payload payload){
        this.payload = payload;
        return this;
    }

    public String handleTitle(String title){
        if(payload != null && payload.getType() != null){
            switch (payload.getType()){
                case REQUEST:
                    title = SUMApplication.app().getString(R.string.push_request_title);
                    break;
                case CONFIRM:
                    title = SUMApplication.app().getString(R.string.push_confirm_title);
                    break;
                default:
                    break;
            }
        }

        return title;
    }

    /**
     * REQUEST and CONFIRM both get the same built text. Every other type keeps the incoming
     * message.
     */
    public String handleMessage(String message){
        if(payload != null && payload.getType() != null){
            switch (payload.getType()){
                case REQUEST:
                    message = getMessage();
                    break;
                case CONFIRM:
                    message = getMessage();
                    break;
                default:
                    break;
            }
        }

        return message;
    }

    private String getMessage(){
        StringBuilder builder = new StringBuilder();
        // Only one delimiter is added, after the "to" string. The receiver, the "from" string and
        // the sender are joined directly, so any further spacing comes from the resource strings.
        builder.append(SUMApplication.app().getString(R.string.push_message_to))
                .append(delimiter)
                .append(payload.getReciever())
                .append(SUMApplication.app().getString(R.string.push_message_from))
                .append(payload.getSender());

        return builder.toString();
    }
}
