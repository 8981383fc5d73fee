package im.sum.data_types.api.messages;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.Map;

/**
 * Message made of numbered string parts; toString joins the parts with a control character separator.
 */
public abstract class AbstractMessage {

    protected Map<Integer, String> securityMessage = new HashMap<>();

    public void setParameters(int parametr, String value) {
        this.securityMessage.put(parametr, value);
    }

    public String getParametr(int parametr) {
        return securityMessage.get(parametr);
    }

    public String toString() {
        return Joiner.on("\u0001").useForNull("null").join(securityMessage.values());
    }
}
