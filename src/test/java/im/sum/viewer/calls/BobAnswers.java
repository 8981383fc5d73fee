package im.sum.viewer.calls;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Bob's phone in AudioCallTest: the call rings, he accepts and talks until Alice hangs up. */
@RunWith(Peer.Runner.class)
public class BobAnswers {

    @Test
    public void answers() throws Exception {
        Peer.answerUntilHungUp("bobby");
    }
}
