/*
 * Builds the SIP request that carries a session description and its ICE candidates. The
 * constructor defaults the subaction to Offer and sets the waiting time, and setData then picks
 * Offer or Answer from the SipData and attaches its JSON.
 */
package im.sum.data_types.api.sip;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SipContainerRequest extends AbstractJMessage {
	private final String ACTION_VALUE = "SIP";
	private final String SUBACTION_OFFER = "Offer";
	private final String SUBACTION_ANSWER = "Answer";

	public SipContainerRequest() {
		super();
		try {
			jmessage.put(SipContainerRequest.Struct.ACTION, ACTION_VALUE);
			jmessage.put(SipContainerRequest.Struct.SUBACTION, SUBACTION_OFFER);
			// 2 * 60 * 1000 = 120000, the same figure SipResponse passes for messages parsed from
			// text.
			setWaitingTime(2 * 60 * 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setData(SipData data) {
		try {
			jmessage.put(SipContainerRequest.Struct.SUBACTION,
					data.isOffer() ? SUBACTION_OFFER : SUBACTION_ANSWER);
			// asJSON returns SipData's own object and put keeps that reference, so candidates
			// added to the SipData after this call still end up in the request.
			jmessage.put(SipContainerRequest.Struct.DATA, data.asJSON());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getID() {
		String id = null;
		try {
			id = jmessage.getString(SipContainerRequest.Struct.ID);
		} catch (JSONException e) {
		}
		return id;
	}

	public AbstractJMessage parseResponse(String response) {
		return SipResponse.valueOf(response);
	}

	public final static class Struct {
		public static String ACTION = "action";
		public static String SUBACTION = "subaction";
		public static String ID = "id";
		public static String UUID = "uuid";
		public static String DATA = "data";
	}
}
