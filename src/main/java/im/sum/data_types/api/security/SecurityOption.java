/*
 * Holds option flags and PIN strings in one org.json object, built empty or parsed from a JSON
 * string, with typed getters and setters over the fixed keys in the nested Struct class. Every
 * accessor swallows its exceptions. A getter returns false or null when the key is missing,
 * unreadable or the object was never created, and a setter then does nothing. Flags are written as
 * the strings "true" or "false", which org.json getBoolean accepts, so a set followed by a get
 * round-trips. getJSONObject hands out the live object, so changes made through it show up here.
 */
package im.sum.data_types.api.security;

import org.json.JSONObject;

public class SecurityOption {
	/**
	 * Null when the string constructor's parse fails; each accessor then hits a
	 * NullPointerException, which its catch absorbs.
	 */
	private JSONObject jsecopt;

	/**
	 * Any failure, including a null or malformed string, leaves jsecopt null rather than empty.
	 */
	public SecurityOption(String srcjson) {
		try {
			jsecopt = new JSONObject(srcjson);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts empty, so every getter returns its default until a setter runs.
	 */
	public SecurityOption() {
		jsecopt = new JSONObject();
	}

	/**
	 * Reads the same key that setPolicyAutoDecetEnable writes, so setPolicyAutoDecetEnable(true)
	 * makes this return true.
	 */
	public boolean isPolicyAutoDetectDisable() {
		boolean result = false;
		try {
			result = jsecopt
					.getBoolean(SecurityOption.Struct.POLICY_AUTO_DECECT_DISABLED);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * False when the key is absent or holds something other than a boolean or a "true"/"false"
	 * string, because getBoolean then throws.
	 */
	public boolean isAccessPinEnable() {
		boolean result = false;
		try {
			result = jsecopt
					.getBoolean(SecurityOption.Struct.ACSESS_PIN_ENABLED);
		} catch (Exception e) {
		}
		return result;
	}

	public void setAccessPinEnable(boolean accesspin) {
		try {
			// Stores the flag as the text "true" or "false" rather than a JSON boolean, so the
			// serialized object carries a quoted string.
			jsecopt.put(SecurityOption.Struct.ACSESS_PIN_ENABLED,
					Boolean.toString(accesspin));
		} catch (Exception e) {
		}
	}

	public boolean isFakePinEnable() {
		boolean result = false;
		try {
			result = jsecopt.getBoolean(SecurityOption.Struct.FAKE_PIN_ENABLE);
		} catch (Exception e) {
		}
		return result;
	}

	public void setFakePinEnable(boolean fakepin) {
		try {
			jsecopt.put(SecurityOption.Struct.FAKE_PIN_ENABLE,
					Boolean.toString(fakepin));
		} catch (Exception e) {
		}
	}

	public boolean isDestroyPinEnable() {
		boolean result = false;
		try {
			result = jsecopt.getBoolean(SecurityOption.Struct.DESTROY_PIN_ENABLE);
		} catch (Exception e) {
		}
		return result;
	}

	public void setDestroyPinEnable(boolean destroyPin) {
		try {
			jsecopt.put(SecurityOption.Struct.DESTROY_PIN_ENABLE,
					Boolean.toString(destroyPin));
		} catch (Exception e) {
		}
	}

	/**
	 * The platform flags WIN, AND, IOS, WEB, WPH, BLB, MAC and LIN all follow this pattern: false
	 * on a missing key, string-valued where a setter writes them.
	 */
	public boolean isWIN() {
		boolean result = false;
		try {
			result = jsecopt.getBoolean(SecurityOption.Struct.WIN);
		} catch (Exception e) {
		}
		return result;
	}

	public void setWIN(boolean win) {
		try {
			jsecopt.put(SecurityOption.Struct.WIN, Boolean.toString(win));
		} catch (Exception e) {
		}
	}

	public boolean isAND() {
		boolean result = false;
		try {
			result = jsecopt.getBoolean(SecurityOption.Struct.AND);
		} catch (Exception e) {
		}
		return result;
	}

	public boolean isIOS() {
		boolean result = false;
		try {
			result = jsecopt.getBoolean(SecurityOption.Struct.IOS);
		} catch (Exception e) {
		}
		return result;
	}

	public void setIOS(boolean ios) {
		try {
			jsecopt.put(SecurityOption.Struct.IOS, Boolean.toString(ios));
		} catch (Exception e) {
		}
	}

	public boolean isWEB() {
		boolean result = false;
		try {
			result = jsecopt.getBoolean(SecurityOption.Struct.WEB);
		} catch (Exception e) {
		}
		return result;
	}

	public boolean isWPH() {
		boolean result = false;
		try {
			result = jsecopt.getBoolean(SecurityOption.Struct.WPH);
		} catch (Exception e) {
		}
		return result;
	}

	public void setWPH(boolean wph) {
		try {
			jsecopt.put(SecurityOption.Struct.WPH, Boolean.toString(wph));
		} catch (Exception e) {
		}
	}

	public boolean isBLB() {
		boolean result = false;
		try {
			result = jsecopt.getBoolean(SecurityOption.Struct.BLB);
		} catch (Exception e) {
		}
		return result;
	}

	public void setBLB(boolean blb) {
		try {
			jsecopt.put(SecurityOption.Struct.BLB, Boolean.toString(blb));
		} catch (Exception e) {
		}
	}

	public boolean isMAC() {
		boolean result = false;
		try {
			result = jsecopt.getBoolean(SecurityOption.Struct.MAC);
		} catch (Exception e) {
		}
		return result;
	}

	public void setMAC(boolean mac) {
		try {
			jsecopt.put(SecurityOption.Struct.MAC, Boolean.toString(mac));
		} catch (Exception e) {
		}
	}

	public boolean isLIN() {
		boolean result = false;
		try {
			result = jsecopt.getBoolean(SecurityOption.Struct.LIN);
		} catch (Exception e) {
		}
		return result;
	}

	public void setLIN(boolean lin) {
		try {
			jsecopt.put(SecurityOption.Struct.LIN, Boolean.toString(lin));
		} catch (Exception e) {
		}
	}

	/**
	 * Null means no PIN is stored; an empty string comes back as is.
	 */
	public String getAccessPIN() {
		String value = null;
		try {
			value = jsecopt.getString(SecurityOption.Struct.ACCESS_PIN);
		} catch (Exception e) {
		}
		return value;
	}

	public String getDestroyPIN() {
		String value = null;
		try {
			value = jsecopt.getString(SecurityOption.Struct.DESTROY_PIN);
		} catch (Exception e) {
		}
		return value;
	}

	public String getFakePin() {
		String value = null;
		try {
			value = jsecopt.getString(SecurityOption.Struct.FAKE_PIN);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Passing null removes the key, since org.json put drops a key whose value is null; the
	 * matching getter then returns null again.
	 */
	public void setFakePin(String fakepin) {
		try {
			jsecopt.put(SecurityOption.Struct.FAKE_PIN, fakepin);
		} catch (Exception e) {
		}
	}

	public void setAccessPin(String accessPin) {
		try {
			jsecopt.put(SecurityOption.Struct.ACCESS_PIN, accessPin);
		} catch (Exception e) {
		}
	}

	public void setDestroyPin(String destroyPin) {
		try {
			jsecopt.put(SecurityOption.Struct.DESTROY_PIN, destroyPin);
		} catch (Exception e) {
		}
	}

	/**
	 * This class has no matching getter, so within it the login flag is visible only through
	 * getJSONObject or toString.
	 */
	public void setLogiEnable(boolean loginEnabled) {
		try {
			jsecopt.put(SecurityOption.Struct.LOGIN_ENABLE,
					Boolean.toString(loginEnabled));
		} catch (Exception e) {
		}
	}

	public void setPolicyAutoDecetEnable(boolean policy) {
		try {
			jsecopt.put(SecurityOption.Struct.POLICY_AUTO_DECECT_DISABLED,
					Boolean.toString(policy));
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the backing object itself; SetSecurityRequest writes its action and subaction keys
	 * straight into it.
	 */
	public JSONObject getJSONObject() {
		return jsecopt;
	}

	@Override
	public String toString() {
		// String.valueOf keeps this from throwing when jsecopt is null and prints "null" instead.
		return String.valueOf(jsecopt);
	}

	/**
	 * JSON key names; several, such as the password, magic word, SMS, IP, SYM, JAV, FFO and GCO
	 * keys, have no accessor in this class.
	 */
	public final static class Struct {
		public static String LOGIN_ENABLE = "loginenabled";
		public static String PAASWORD_ENABLE = "passwordenabled";
		public static String MAGICWORD_ENABLE = "magicwordenabled";
		public static String SMS_ENABLE = "smsenabled";
		public static String IP = "ip";
		public static String IP_ENABLE = "ipenabled";
		public static String POLICY_AUTO_DECECT_DISABLED = "policyautodetectdisabled";
		public static String ACCESS_PIN = "accesspin";
		public static String ACSESS_PIN_ENABLED = "accesspinenabled";
		public static String FAKE_PIN = "fakepin";
		public static String FAKE_PIN_ENABLE = "fakepinenabled";
		public static String DESTROY_PIN = "destroypin";
		public static String DESTROY_PIN_ENABLE = "destroypinenabled";
		public static String WIN = "win";
		public static String MAC = "mac";
		public static String LIN = "lin";
		public static String IOS = "ios";
		public static String AND = "and";
		public static String WPH = "wph";
		public static String SYM = "sym";
		public static String BLB = "blb";
		public static String JAV = "jav";
		public static String FFO = "ffo";
		public static String GCO = "gco";
		public static String WEB = "web";
	}
}
