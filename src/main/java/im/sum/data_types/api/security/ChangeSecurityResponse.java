package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ChangeSecurityResponse extends AbstractMessage {

    public ChangeSecurityResponse() {
        securityMessage.put(0, "changesecurity");
    }

    public static ChangeSecurityResponse fromStringPattern(String messagepattern) {
        ChangeSecurityResponse responseSecurityFromPattern = null;
        StringTokenizer st = new StringTokenizer(messagepattern, "\u0001");
        List<String> message = new ArrayList<String>();
        while (st.hasMoreTokens()) message.add(st.nextToken());
        String[] words = message.toArray(new String[message.size()]);

        if (words.length == 3 && (words[0].contains("changesecurity"))) {
            responseSecurityFromPattern = new ChangeSecurityResponse();
            for (int i = 0; i < words.length; i++) responseSecurityFromPattern.setParameters(i, words[i]);
        }

        return responseSecurityFromPattern;
    }
}
