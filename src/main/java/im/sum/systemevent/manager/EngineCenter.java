/*
 * Routes objects to engines grouped by class tag: registrate files each engine under its getTag()
 * in registration order, and notify hands an object and account to every engine under that tag.
 * The shared instance starts with one RequestEncryptionEngine registered.
 */
package im.sum.systemevent.manager;

import im.sum.store.Account;
import im.sum.systemevent.eventhandlers.Enginable;
import im.sum.viewer.guiprocessing.RequestEncryptionEngine;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EngineCenter {
    private static EngineCenter instance = new EngineCenter();

    private Map<Class, List<Enginable>> engineListeners = new HashMap<>();

    public EngineCenter() {
        registrate(new RequestEncryptionEngine());
    }

    public static EngineCenter getInstance() {
        return EngineCenter.instance;
    }

    public void registrate(Enginable engine) {
        List<Enginable> engineList = engineListeners.get(engine.getTag());
        if (engineList == null) {
            engineList = new LinkedList<>();
            engineList.add(engine);
            engineListeners.put(engine.getTag(), engineList);
        } else {
            engineList.add(engine);
            engineListeners.put(engine.getTag(), engineList);
        }
    }

    /**
     * The tag must have at least one registered engine, or the lookup yields null and the loop
     * throws.
     */
    public <T> void notify(Class tag, T obj, Account account) {
        List<Enginable> engineList = engineListeners.get(tag);
        for (Enginable<T> engine : engineList) {
            engine.notify(obj, account);
        }
    }
}
