/*
 * Turns a SecurityOption into a server request by tagging its JSON with action "Security" and
 * subaction "Set", and parses the reply text into a SetSecurityResponse.
 */
package im.sum.data_types.api.security;

import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SetSecurityRequest extends AbstractJMessage {
	private final String FORMAT = "UTF-8";
	private final String ACTION_VALUE = "Security";
	private final String SUBACTION_VALUE = "Set";
	private CryptoParameters cryptParams;

	public SetSecurityRequest(SecurityOption secOpt, CryptoParameters cryptoParams) {
		super();
		cryptParams = cryptoParams;
		// Replaces jmessage with the option's own JSON object, so the action keys added next also
		// appear in secOpt afterwards.
		jmessage = secOpt.getJSONObject();
		try {
			jmessage.put(SetSecurityRequest.Struct.ACTION, ACTION_VALUE);
			jmessage.put(SetSecurityRequest.Struct.SUBACTION, SUBACTION_VALUE);
		} catch (JSONException e) {
		}
	}

	@Override
	public String getID() {
		String id = null;
		try {
			// Null until an "id" key is present; nothing in this class sets one.
			id = jmessage.getString(SetSecurityRequest.Struct.ID);
		} catch (JSONException e) {
		}
		return id;
	}

	@Override
	public AbstractJMessage parseResponse(String response) {
		return new SetSecurityResponse(response);
	}

	public final static class Struct {
		public static String ACTION = "action";
		public static String SUBACTION = "subaction";
		public static String PASSWORD = "password";
		public static String MAGICWORD = "magicword";
		public static String ID = "id";
	}
}
