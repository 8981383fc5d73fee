/*
 * Builds a card payment request. The constructor stamps action "Security" and subaction "CardPay"
 * into jmessage, the setters add amount, card id, VAT data and the activate-packet flag, and the
 * reply is parsed as a CardPayResponse. Every put swallows JSONException, so a failed put just
 * leaves that key out of the message.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPayRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "CardPay";

    public CardPayRequest() {
        super();
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException exc) {
        }
    }

    public void setAmount(int amount) {
        try {
            jmessage.put(Struct.AMOUNT, amount);
        } catch (JSONException exc) {
        }
    }

    public void setCardID(int cardID) {
        try {
            jmessage.put(Struct.CARD_ID, cardID);
        } catch (JSONException exc) {
        }
    }

    /**
     * A null country code writes an explicit JSON null under "vat". Otherwise "vat" gets an object
     * such as {"needed": true, "country": "FR"} for code "FR".
     */
    public void setVAT(String countryCode) {
        try {
            if (countryCode == null) {
                jmessage.put(Struct.VAT, JSONObject.NULL);
            } else {
                JSONObject vat = new JSONObject();
                vat.put(Struct.NEEDED, true);
                vat.put(Struct.COUNTRY, countryCode);
                jmessage.put(Struct.VAT, vat);
            }

        } catch (JSONException exc) {
        }
    }

    public void setActivatePacket(boolean activatePacket) {
        try {
            jmessage.put(Struct.ACTIVATE_PACKET, activatePacket);
        } catch (JSONException exc) {
        }
    }

    @Override
    public String getID() {
        // Returns null when the message has no "id" key.
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException exc) {
        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String json) {
        return new CardPayResponse(json);
    }

    /**
     * The JSON key names used by the constructor and the setters.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String AMOUNT = "amount";
        public static String CARD_ID = "cardId";
        public static String ACTIVATE_PACKET = "activatePacket";
        public static String VAT = "vat";
        public static String NEEDED = "needed";
        public static String COUNTRY = "country";
    }
}
