package im.sum.data_types.api;

import com.google.common.base.Optional;

import im.sum.escaper.translate.utiles.StringEscapeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the JSON text frames of the server and for escaped JSON inside messages.
 */
public class JSONUtiles {

    public static JSONObject asJson(String json) throws JSONException {
        return new JSONObject(json);
    }

    /**
     * The field as text; throws IllegalArgumentException when the text is not JSON or has no
     * such field.
     */
    public static String extractField(String json, String field) {
        try {
            return new JSONObject(json).getString(field);
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("No field " + field + " in " + json, e);
        }
    }

    /**
     * The field as text, or absent when the text is not JSON or has no such field.
     */
    public static Optional<String> extractFieldIfExist(String json, String field) {
        try {
            return Optional.of(extractField(json, field));
        } catch (IllegalArgumentException e) {
            return Optional.absent();
        }
    }

    /**
     * True when the field is present and equals value.
     */
    public static boolean containsValue(String json, String field, String value) {
        Optional<String> actual = extractFieldIfExist(json, field);
        return actual.isPresent() && actual.get().equals(value);
    }

    /**
     * Escapes a user's text to go into a JSON string; StringEscapeUtils.unescapeJson reverses it.
     */
    public static String forJSON(String text) {
        return StringEscapeUtils.escapeJson(text);
    }

    /**
     * Undoes the JSON escaping left in a relayed call signal.
     */
    public static String decode(String text) {
        return StringEscapeUtils.unescapeJson(text);
    }

    /**
     * Parses JSON text that arrives escaped inside another message.
     */
    public static JSONObject unescapeJSON(String text) throws JSONException {
        return new JSONObject(StringEscapeUtils.unescapeJson(text));
    }
}
