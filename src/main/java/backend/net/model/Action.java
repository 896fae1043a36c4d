package backend.net.model;

/**
 * What NetworkService does with an intent.
 */
public enum Action {
    /** Saves the URL's body in the file cache and replies with the file's path. */
    DOWNLOAD,
    /** Drops the downloads that have not started yet. */
    CANCEL_PENDING_REQUESTS
}
