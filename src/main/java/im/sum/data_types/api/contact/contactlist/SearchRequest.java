/*
 * Builds an outgoing contact-list search message. The constructor stamps the action and subaction
 * fields, and setSearchLogin adds the login to look up under "search". parseResponse turns the
 * reply text into a SearchResponse, which reads the same "search" and "id" keys back.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SearchRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "Search";

    public SearchRequest() {
        super();
        // If either put throws, the exception is only printed and the object is left without the
        // routing fields that failed.
        try {
            jmessage.put(SearchRequest.Struct.ACTION, ACTION_VALUE);
            jmessage.put(SearchRequest.Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A second call replaces the earlier login, since put overwrites an existing key.
     */
    public void setSearchLogin(final String login) {
        try {
            jmessage.put(SearchRequest.Struct.SEARCH, login);
        } catch (JSONException ignore) {
        }
    }

    public String getID() {
        String id = null;
        try {
            id = jmessage.getString(SearchRequest.Struct.ID);
        } catch (JSONException ignore) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(final String jmessage) {
        return new SearchResponse(jmessage);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String SEARCH = "search";

        public static String ID = "id";
    }
}
