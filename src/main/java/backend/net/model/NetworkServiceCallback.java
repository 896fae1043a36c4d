/*
 * Declares the hooks for one NetworkService reply: parseMessage turns the Message into T, and
 * onSuccess, onNoNetwork or onFailure reports the outcome.
 */
package backend.net.model;

import android.os.Message;

/**
 * Receives the reply to one NetworkService request on the thread that sent it.
 */
public interface NetworkServiceCallback<T> {

    void onPreExecute();

    void onPostExecute();

    T parseMessage(Message msg) throws Exception;

    void onSuccess(T response);

    void onNoNetwork();

    void onFailure(Exception exception);

}
