/*
 * Crash details rendered through Utils.toJsonHelper; an instance is carried inside
 * LocalConfiguration and cleared by LocalConfigStrategy before each save.
 */
package im.sum.configuration;

import im.sum.chat.Utils;

import java.util.Date;

public class CrashReport {
    private String threadDescription;
    private String exceptionDescription;
    private Date when;
    private String who;

    @Override
    public String toString() {
        return
                Utils.toJsonHelper(this)
                        .add("threadDescription", threadDescription)
                        .add("exceptionDescription", exceptionDescription)
                        .add("when", when)
                        .add("who", who)
                        .toString();
    }
}
