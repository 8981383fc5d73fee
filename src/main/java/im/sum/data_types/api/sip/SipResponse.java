/*
 * Reads call-setup fields out of a message's "data" object: answer, offer, candidates, callee and
 * caller. Instances come from valueOf, which either parses raw text or lifts a "payload" object
 * into "data". The single-field getters throw RuntimeException when data or the field is missing,
 * while hasData and hasOffer return false instead. Server comment codes become localized text
 * through a fixed map, and Action maps action names onto an enum with a fallback.
 */
package im.sum.data_types.api.sip;

import com.google.common.collect.ImmutableMap;
import com.google.gson.internal.$Gson$Preconditions;

import im.sum.chat.R;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for server's SIP messages
 * 
 */
public class SipResponse extends AbstractJMessage {
	/**
	 * Built once when the class is initialized, reading each string from the resources of
	 * SUMApplication.app(); keys are server comment codes, some numeric such as "404" and "603".
	 */
	private final static ImmutableMap<String, String> COMMETNS = ImmutableMap
			.<String, String> builder()
			.put("Retry",
					SUMApplication.app().getResources()
							.getString(R.string.sip_retry))
			.put("NoNumber",
					SUMApplication.app().getResources()
							.getString(R.string.sip_no_number))
			.put("Offer",
					SUMApplication.app().getResources()
							.getString(R.string.sip_offer))
			.put("Candidates",
					SUMApplication.app().getResources()
							.getString(R.string.sip_candidates))
			.put("Callee",
					SUMApplication.app().getResources()
							.getString(R.string.sip_callee))
			.put("CallOfferExists",
					SUMApplication.app().getResources()
							.getString(R.string.sip_call_offer_exists))
			.put("Syntax",
					SUMApplication.app().getResources()
							.getString(R.string.sip_syntax))
			.put("403",
					SUMApplication.app().getResources()
							.getString(R.string.sip_forbidden))
			.put("404",
					SUMApplication.app().getResources()
							.getString(R.string.sip_not_found))
			.put("408",
					SUMApplication.app().getResources()
							.getString(R.string.sip_no_answer))
			.put("480",
					SUMApplication.app().getResources()
							.getString(R.string.sip_unavailable))
			.put("484",
					SUMApplication.app().getResources()
							.getString(R.string.sip_incomplete_number))
			.put("503",
					SUMApplication.app().getResources()
							.getString(R.string.sip_service_unavailable))
			.put("603",
					SUMApplication.app().getResources()
							.getString(R.string.sip_declined))
			.put("BUSY",
					SUMApplication.app().getResources()
							.getString(R.string.sip_busy)).build();

	public static final class Struct {
		public static String ACTION = "action";
		public static String SUBACTION = "subaction";
		public static String ID = "id";
		public static String STATUS = "status";
		public static String DATA = "data";
		public static String CANDIDATES = "candidates";
		public static String ANSWER = "answer";
		public static String CALLEE = "callee";
		public static String CALLER = "caller";
		public static String OFFER = "offer";
		public static String COMMENT = "comment";
		public static String ERROR = "Error";
	}

	public enum Action {
		REMOTEANSWER,
		REMOTEBYE,
		REMOTEOFFER,
		NON_ACTION,
		BYE,
		REMOTEEARLYMEDIA,
		BUSY,
		ERROR;
		
		/**
		 * Upper-cases with Locale.ROOT so the match doesn't depend on the device locale, e.g.
		 * "remoteBye" gives REMOTEBYE; an unknown name, or null, lands in the catch and gives
		 * NON_ACTION.
		 */
		public static Action actionOf(String action) {
			Action action1;
			try {
				action1 = valueOf(action.toUpperCase(Locale.ROOT));
			} catch (Exception e) {
				action1 = NON_ACTION;
			}
			return action1;
		}
	}

	private final String SUCCESS = "Success";

	/**
	 * Text reaches this only through valueOf(String), which also gets the 120000 waiting time; the
	 * JSONObject constructor sets none.
	 */
	private SipResponse(String jmessage) {
		super(jmessage);
		setWaitingTime(2 * 60 * 1000);
	}

	public SipResponse(JSONObject payload) {
		super(payload);
	}

	public String getID() {
		String id = null;
		try {
			id = jmessage.getString(SipResponse.Struct.ID);
		} catch (JSONException e) {
		}
		return id;
	}

	@Override
	public AbstractJMessage parseResponse(String response) {
		return SipResponse.valueOf(response);
	}

	public String getAnswer() {
		try {
			JSONObject data = jmessage.getJSONObject(Struct.DATA);
			return data.getString(Struct.ANSWER);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing data object, or a candidates value that isn't an array, ends in a
	 * RuntimeException.
	 */
	public List<String> getCandidates() {
		try {
			JSONObject data = jmessage.getJSONObject(Struct.DATA);
			JSONArray array = data.getJSONArray(Struct.CANDIDATES);
			List<String> candidates = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				candidates.add(array.getString(i));
			}

			return candidates;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike hasOffer, this throws rather than returning false when the message has no data
	 * object.
	 */
	public boolean hasCallee() {
		try {
			JSONObject data = jmessage.getJSONObject(Struct.DATA);
			return data.has(Struct.CALLEE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getCallee() {
		try {
			JSONObject data = jmessage.getJSONObject(Struct.DATA);
			return data.getString(Struct.CALLEE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean hasCaller() {
		try {
			JSONObject data = jmessage.getJSONObject(Struct.DATA);
			return data.has(Struct.CALLER);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getCaller() {
		try {
			JSONObject data = jmessage.getJSONObject(Struct.DATA);
			return data.getString(Struct.CALLER);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * True only when candidates are present together with an answer or an offer; a missing data
	 * object gives false.
	 */
	public boolean hasData() {
		boolean result = false;
		try {
			JSONObject data = jmessage.getJSONObject(Struct.DATA);
			result = data.has(SipResponse.Struct.CANDIDATES)
					&& (data.has(SipResponse.Struct.ANSWER) || data
							.has(SipResponse.Struct.OFFER));
		} catch (JSONException e) {
		}
		return result;
	}

	public String getOffer() {
		try {
			JSONObject data = jmessage.getJSONObject(Struct.DATA);
			return data.getString(Struct.OFFER);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public String getComment() {
		return getParameter(Struct.COMMENT);
	}

	public boolean hasOffer() {
		boolean result = false;
		try {
			JSONObject data = jmessage.getJSONObject(Struct.DATA);
			result = data.has(SipResponse.Struct.OFFER);
		} catch (JSONException e) {
		}
		return result;
	}

	/**
	 * Null both when there is no comment and when the code is not a key of COMMETNS, because
	 * ImmutableMap.get returns null for unknown keys.
	 */
	public String getDetail() {
		Log.d("sip", "GetDetail:");
		String comment = getComment();

		Log.d("sip", "comment: " + comment);

		return comment != null ? COMMETNS.get(comment) : null;
	}

	/**
	 * When neither is present getCallee throws, so this is not a safe probe on messages without
	 * either field.
	 */
	public String getSender() {
		// the caller if present, otherwise the callee
		return hasCaller() ? getCaller() : getCallee();
	}

	public static SipResponse valueOf(String jmessage) {
		return new SipResponse(jmessage);
	}

	public static SipResponse valueOf(JSONObject payload) {
		// A null payload throws a NullPointerException here, before any parsing.
		$Gson$Preconditions.checkNotNull(payload);

		try {
			// Expects the call fields nested under "payload"; if that object is missing, the
			// result is a RuntimeException.
			JSONObject data = payload.getJSONObject("payload");
			SipResponse sipResponse = new SipResponse(payload);
			// The nested object goes to setParameters under "data", the key every data reader in
			// this class looks up.
			sipResponse.setParameters(Struct.DATA, data);

			return sipResponse;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
