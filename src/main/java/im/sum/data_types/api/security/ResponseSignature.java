package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ResponseSignature extends AbstractMessage {

    public ResponseSignature() {
        securityMessage.put(0, "ecdsa");
    }

    public static ResponseSignature fromStringPattern(String messagepattern) {
        ResponseSignature responseSecurityFromPattern = null;
        StringTokenizer st = new StringTokenizer(messagepattern, "\u0001");
        List<String> message = new ArrayList<String>();
        while (st.hasMoreTokens()) message.add(st.nextToken());
        String[] words = message.toArray(new String[message.size()]);

        if (words[0].contains("ecdsa")) {
            responseSecurityFromPattern = new ResponseSignature();
            for (int i = 0; i < words.length; i++) responseSecurityFromPattern.setParameters(i, words[i]);
        }

        return responseSecurityFromPattern;
    }

    public boolean IsSuccessful() {
        return securityMessage.get(1).equals("valid");
    }
}
