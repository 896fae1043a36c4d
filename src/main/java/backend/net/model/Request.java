/*
 * Names the intent extras a request carries, each constant holding its string key.
 */
package backend.net.model;

/**
 * The intent extras that NetworkService reads.
 */
public enum Request {
    EXTRA_MESSENGER("extra_messenger"),
    USE_CACHE_ON_NO_NETWORK("use_cache_on_no_network"),
    ACTION("action"),
    URL("url"),
    /** An already cached copy answers without downloading the URL again. */
    USE_CACHE("use_cache");

    /**
     * NetworkService passes this key to the Intent getters, not the constant's name.
     */
    private final String key;

    Request(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
