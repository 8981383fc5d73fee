/*
 * Reads a contact's profile fields (names, birth date, phone, mail, address, about text and
 * nickname) from a JSON object. Each getter returns null when its key is missing; the no-argument
 * constructor starts from an empty object.
 */
package im.sum.data_types.api.contact.contactlist;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

	private JSONObject jProfile;


	public Profile() {
		jProfile = new JSONObject();
	}

	/**
	 * Invalid JSON leaves jProfile null.
	 */
	public Profile(String Data) {
		try
		{
			this.jProfile = new JSONObject(Data);
		} catch (JSONException e) {

		}
	}
	
	public String getFirstName() {
		String s = null;
		try
		{
			s = jProfile.getString("firstname");
		} catch (JSONException e) {}
		return s;
	}
	
	public String getLastName() {
		String s = null;
		try
		{
			s = jProfile.getString("lastname");
		} catch (JSONException e) {}
		return s;
	}
	
	public String getBirthday() {
		String s = null;
		try
		{
			// The birthday is returned exactly as the "dateofbirth" text, with no date parsing.
			s = jProfile.getString("dateofbirth");

		} catch (JSONException e) {
		}
		return s;
	}

	public String getPhone() {
		String s = null;
		try
		{
			s = jProfile.getString("phone");
		} catch (JSONException e) {
		}
		return s;
	}

	public String getMail() {
		String s = null;
		try
		{
			s = jProfile.getString("mail");
		} catch (JSONException e) {
		}
		return s;
	}

	public String getAddress() {
		String s = null;
		try
		{
			s = jProfile.getString("address");
		} catch (JSONException e) {
		}
		return s;
	}

	public String getAbout() {
		String s = null;
		try
		{
			s = jProfile.getString("about");
		} catch (JSONException e) {
		}
		return s;
	}

	public String getNickname() {
		String s = null;
		try
		{
			s = jProfile.getString("nickname");
		} catch (JSONException e) {
		}
		return s;
	}

}
