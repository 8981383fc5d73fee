package im.sum.viewer.calls;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Tomas's phone in GroupCallTest: the group call rings, he accepts and talks until Sara hangs up. */
@RunWith(Peer.Runner.class)
public class TomasAnswersGroup {

    @Test
    public void answers() throws Exception {
        Peer.answerUntilHungUp("tomas");
    }
}
