/*
 * Adds getBitmap to AbstractNetworkServiceFacade; the constructor passes useCacheOnNoNetwork on to
 * the facade.
 */
package de.solralor.fun.backend;

import android.content.Context;
import android.graphics.Bitmap;

import backend.net.client.AbstractNetworkServiceFacade;
import backend.net.model.Action;
import backend.net.model.NetworkServiceCallback;
import backend.net.model.Request;
import backend.net.model.RequestOption;

/**
 * The app's requests to NetworkService.
 */
public class Backend extends AbstractNetworkServiceFacade {

    public Backend(Context context, boolean useCacheOnNoNetwork) {
        super(context, useCacheOnNoNetwork);
    }

    /**
     * With useCache a copy already in the file cache answers without a new download.
     */
    public void getBitmap(String url, boolean useCache, NetworkServiceCallback<Bitmap> callback) {
        // DOWNLOAD replies with a file path, so the callback has to decode the file itself, as
        // AbstractBitmapNetworkRequestCallback does.
        sendRequest(url, Action.DOWNLOAD, callback, new RequestOption(Request.USE_CACHE, useCache));
    }

}
