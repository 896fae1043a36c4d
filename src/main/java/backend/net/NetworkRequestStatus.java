/*
 * Lists the three outcomes that a NetworkService reply can report.
 */
package backend.net;

/**
 * Outcome of a NetworkService request, sent as a reply's "STATUS".
 */
public enum NetworkRequestStatus {
    OK,
    NO_NETWORK,
    FAILED
}
