/*
 * Holds one Apache HttpClient for subclasses to send requests through. create makes it, execute
 * uses it and destroy closes it. isCreated tells whether create has run since the last destroy.
 */
package com.zalvetia.android.social;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends requests through one HTTP client, made by create() and shut down by destroy().
 */
public abstract class HttpEngine {

    /**
     * Null before create and after destroy; execute needs it to be set.
     */
    private CloseableHttpClient client;

    public void create() {
        this.client = HttpClients.createDefault();
    }

    public void destroy() {
        try {
            this.client.close();
        } catch (IOException e) {
            // the connections are gone either way
        }
        // Cleared even when close threw, so isCreated is false afterwards.
        this.client = null;
    }

    public boolean isCreated() {
        return this.client != null;
    }

    /** Buffers the body, so the connection goes back to the client whether or not it is read. */
    protected HttpResponse execute(final HttpUriRequest request) throws IOException {
        HttpResponse response = this.client.execute(request);
        // A response without a body keeps its null entity.
        if (response.getEntity() != null) {
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        return response;
    }

}
