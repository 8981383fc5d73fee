/*
 * Represents the reply to a security Set request. The no-argument form builds a message tagged
 * with the Security/Set action pair, while the string form hands a received reply to the
 * superclass to parse.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetSecurityResponse extends AbstractJMessage {
	private final String ACTION_VALUE = "Security";
	private final String SUBACTION_VALUE = "Set";
	private final String SUCCESS = "Success";

	public SetSecurityResponse() {
		super();
		try {
			jmessage.put(SetSecurityResponse.Struct.ACTION, ACTION_VALUE);
			jmessage.put(SetSecurityResponse.Struct.SUBACTION, SUBACTION_VALUE);
		} catch (JSONException e) {
		}
	}

	public SetSecurityResponse(String jmessage) {
		super(jmessage);
	}

	@Override
	public String getID() {
		String id = null;
		try {
			// Null when the reply carries no "id".
			id = jmessage.getString(SetSecurityResponse.Struct.ID);
		} catch (JSONException e) {
		}
		return id;
	}

	@Override
	public AbstractJMessage parseResponse(String response) {
		// Parses any follow-up text as another SetSecurityResponse.
		return new SetSecurityResponse(response);
	}

	public final static class Struct {
		public static String ACTION = "action";
		public static String SUBACTION = "subaction";
		public static String STATUS = "status";
		public static String ID = "id";
	}
}
