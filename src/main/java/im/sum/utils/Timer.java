/*
 * Measures elapsed wall-clock time: start records the current millisecond clock, stop fixes the
 * difference for toString, and currentTime reads the running difference without stopping.
 */
package im.sum.utils;

public class Timer {

    private long satrtTime = 0;
    private long time;

    public void start() {
        satrtTime = System.currentTimeMillis();
    }

    public void stop() {
        time = (System.currentTimeMillis() - satrtTime);
    }

    public String currentTime() {
        long now = (System.currentTimeMillis() - satrtTime);
        // Splits milliseconds into whole seconds and the remainder, so 2345 gives "2 sec 345
        // msec".
        return now / 1000 + " sec " + now % 1000 + " msec";
    }

    @Override
    public String toString() {
        return time / 1000 + " sec " + time % 1000 + " msec";
    }
}
