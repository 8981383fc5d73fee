/*
 * Stores signals in the order they are added and later replays them all on a new background thread
 * through a given client. Outside fast mode, each send is followed by a 700 ms pause, so five
 * signals take about 3.5 seconds.
 */
package im.sum.p2p.webrtcengine;

import im.sum.connections.BaseClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SignalContainer {
    /**
     * Copy-on-write list, so signals added during a replay don't break the loop, which sees the
     * list as it was when it began.
     */
    private List<Signal> container = new CopyOnWriteArrayList<>();
    private boolean isConnectedFast;


    public SignalContainer(boolean isConnectedFast) {
        this.isConnectedFast = isConnectedFast;
    }

    public void addCandidate(Signal candidateSignal) {
        container.add(candidateSignal);
    }

    public void addOfferAnswer(Signal signalOfferAnswer) {
        container.add(signalOfferAnswer);
    }

    /**
     * The list is not cleared, so each call sends everything again.
     */
    public void respawn(final BaseClient client) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Signal signal : container) {
                    if (!isConnectedFast) {
                        signal.execute(client);
                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        signal.execute(client);
                    }
                }
            }
        }).start();
    }
}
