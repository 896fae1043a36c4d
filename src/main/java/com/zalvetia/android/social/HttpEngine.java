package com.zalvetia.android.social;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends requests through one HTTP client, made by create() and shut down by destroy().
 */
public abstract class HttpEngine {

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
        this.client = null;
    }

    public boolean isCreated() {
        return this.client != null;
    }

    protected HttpResponse execute(final HttpUriRequest request) throws IOException {
        return this.client.execute(request);
    }

}
