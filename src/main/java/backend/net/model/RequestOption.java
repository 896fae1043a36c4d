/*
 * Pairs a Request extra with the Serializable value stored under its key, for example USE_CACHE
 * with a boxed Boolean in Backend.getBitmap.
 */
package backend.net.model;

import java.io.Serializable;

/**
 * An extra value sent along with a request.
 */
public class RequestOption {

    private final Request request;
    private final Serializable value;

    public RequestOption(Request request, Serializable value) {
        this.request = request;
        this.value = value;
    }

    public Request getRequest() {
        return request;
    }

    public Serializable getValue() {
        return value;
    }
}
