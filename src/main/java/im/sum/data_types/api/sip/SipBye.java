/*
 * Builds a SIP Bye message shaped as {"action":"SIP","subaction":"Bye","data":{"callee":number}}
 * and parses replies as SipResponse.
 */
package im.sum.data_types.api.sip;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SipBye extends AbstractJMessage {
	private final String ACTION_VALUE = "SIP";
	private final String SUBACTION_VALUE = "Bye";
	
	public SipBye(String number) {
		super();
		try {
			jmessage.put(Struct.ACTION, ACTION_VALUE);
			jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
			JSONObject data = new JSONObject();
			data.put(SipBye.Struct.NUMBER, number);
			jmessage.put(SipBye.Struct.DATA, data);
		} catch (JSONException e) {
			// On a JSON error the stack trace is printed and construction continues, keeping only
			// the keys written before the failure.
			e.printStackTrace();
		}
	}

	public static SipBye bye(String number) {
		return new SipBye(number);
	}

	public String getID() {
		String id = null;
		try {
			// The literal "id" is the same text as Struct.ID.
			id = jmessage.getString("id");
		} catch (JSONException e) {
		}
		return id;
	}

	public AbstractJMessage parseResponse(String response) {
		return SipResponse.valueOf(response);
	}
	
	public static final class Struct {
		public static String ACTION = "action";
		public static String SUBACTION = "subaction";
		public static String ID = "id";
		public static String DATA = "data";
		/**
		 * NUMBER maps to "callee", so the number is sent as the callee inside the data object.
		 */
		public static String NUMBER = "callee";
	}
}
