package im.sum.controllers.calls;

/**
 * Load state of the calls history held by CallsController.
 */
public enum CallHistoryState {
	NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED
}
