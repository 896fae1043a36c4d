/*
 * Sends requests to NetworkService as Intents and turns its replies back into calls on a
 * NetworkServiceCallback. Each Intent carries a Messenger wrapping a new DownloadHandler bound to
 * that request's callback, plus the shared useCacheOnNoNetwork flag. The service answers through
 * that Messenger. The handler reads the status and calls onPostExecute, then exactly one of
 * onSuccess, onFailure or onNoNetwork. Subclasses build their request methods on sendRequest.
 */
package backend.net.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import backend.LogUtils;
import backend.net.NetworkRequestStatus;
import backend.net.model.Action;
import backend.net.model.NetworkServiceCallback;
import backend.net.model.Request;
import backend.net.model.RequestOption;
import backend.net.service.NetworkService;

public class AbstractNetworkServiceFacade {

    private final static String TAG = LogUtils.getLogTag(AbstractNetworkServiceFacade.class);

    /**
     * Used to start the service; the same Context and cache flag apply to every request this
     * facade sends.
     */
    protected Context context;
    protected boolean useCacheOnNoNetwork;

    public AbstractNetworkServiceFacade(Context context, boolean useCacheOnNoNetwork) {
        this.context = context;
        this.useCacheOnNoNetwork = useCacheOnNoNetwork;
    }

    /**
     * Each call makes its own handler, so every reply reaches only the callback of the request
     * that produced it. The handler binds to the calling thread's Looper, so that thread must have
     * one.
     */
    protected <T> Intent prepareIntent(NetworkServiceCallback<T> onResultCallback) {
        Intent dlIntent = new Intent(context, NetworkService.class);
        dlIntent.putExtra(Request.EXTRA_MESSENGER.getKey(), new Messenger(new DownloadHandler(onResultCallback)));
        dlIntent.putExtra(Request.USE_CACHE_ON_NO_NETWORK.getKey(), useCacheOnNoNetwork);
        return dlIntent;
    }

    public void cancelPendingRequests(){
        // No reply data is wanted here, so a no-op callback fills the Messenger slot and no URL is
        // set.
        Intent dlIntent = prepareIntent(new EmptyNetworkServiceCallback());
        dlIntent.putExtra(Request.ACTION.getKey(), Action.CANCEL_PENDING_REQUESTS);
        context.startService(dlIntent);
    }

    protected <T> void sendRequest(String url, Action action, NetworkServiceCallback<T> requestCallback, RequestOption... requestOptions) {
        Log.d(TAG, "Preparing intent to send: " + url);
        Intent dlIntent = prepareIntent(requestCallback);
        dlIntent.putExtra(Request.ACTION.getKey(), action);
        dlIntent.putExtra(Request.URL.getKey(), url);
        // Options are written after action and URL, so an option whose key matches one of those
        // replaces it; a later option with a repeated key replaces an earlier one.
        for (RequestOption requestOption : requestOptions) {
            dlIntent.putExtra(requestOption.getRequest().getKey(), requestOption.getValue());
        }
        context.startService(dlIntent);
        // The reply is posted to this thread's message queue, so onPreExecute runs before any
        // handleMessage for this request.
        requestCallback.onPreExecute();
    }

    private class DownloadHandler<T> extends Handler {

        private NetworkServiceCallback<T> onResultCallback;

        public DownloadHandler(NetworkServiceCallback<T> onResultCallback) {
            this.onResultCallback = onResultCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            NetworkRequestStatus status = (NetworkRequestStatus) msg.getData().getSerializable("STATUS");
            // On OK a parse error becomes onFailure, never onSuccess. In every handled status
            // onPostExecute comes before the final callback.
            switch (status) {
                case OK:
                    T result;
                    try {
                        result = onResultCallback.parseMessage(msg);
                    } catch (Exception e) {
                        onResultCallback.onPostExecute();
                        onResultCallback.onFailure(e);
                        break;
                    }
                    onResultCallback.onPostExecute();
                    onResultCallback.onSuccess(result);
                    break;
                case NO_NETWORK:
                    onResultCallback.onPostExecute();
                    onResultCallback.onNoNetwork();
                    break;
                case FAILED:
                    onResultCallback.onPostExecute();
                    onResultCallback.onFailure((Exception) msg.getData().getSerializable("EXCEPTION"));
                    break;
            }
            // Drops the callback reference once the single reply has been dispatched.
            onResultCallback = null;
        }
    }

    private static class EmptyNetworkServiceCallback implements NetworkServiceCallback<Object>  {

        @Override public void onSuccess(Object response) {}
        @Override public void onFailure(Exception exception) {}
        @Override public Object parseMessage(Message msg) throws Exception { return null; }
        @Override public void onNoNetwork() {}
        @Override public void onPreExecute() {}
        @Override public void onPostExecute() {}

    }

}
