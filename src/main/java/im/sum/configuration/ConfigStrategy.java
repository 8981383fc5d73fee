package im.sum.configuration;

import im.sum.store.SUMApplication;

/**
 * One step of the start-up configuration, applied with the stored local configuration.
 */
public interface ConfigStrategy {

    void applyStrategy(SUMApplication app, LocalConfiguration localConfig);
}
