/*
 * Ties one screen to a Facebook session. create loads the session from preferences or resources
 * and makes the engine; execute runs a Request on an AsyncTask; destroy closes the engine and any
 * open dialog. Without a token, execute opens a WebView dialog on the OAuth page, and on reaching
 * the callback URL finishLogin saves the token and calls execute again. create must come first,
 * since every other method uses the activity, preferences, session and engine it sets.
 */
package com.zalvetia.android.social.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvetia.android.social.LoginListener;
import com.zalvetia.android.social.Session;
import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.helper.Request;
import com.zalvetia.android.social.helper.RequestListener;

/**
 * Keeps a screen's Facebook session and engine, signs in through the OAuth dialog when the
 * session has no token, and runs requests off the main thread.
 */
public class Facebook {

    private static final String TAG = "Facebook";

    /**
     * The sign-in dialog's address, a setting so that runs and tests can point it elsewhere.
     */
    private static final String OAUTH_URL =
            System.getProperty("facebook.oauth", "https://www.facebook.com/dialog/oauth");

    private static final String PREFERENCES = "facebook";
    private static final String PREFIX = "facebook.";

    private final int arrayId;
    /**
     * Receives the login events; the constructor adds a logger at debug level.
     */
    private final LoginListener.Wrapper<FacebookSession> loginListener =
            new LoginListener.Wrapper<FacebookSession>();

    private Activity activity;
    private SharedPreferences preferences;
    private FacebookSession session;
    private FacebookEngine engine;
    private Dialog dialog;

    /**
     * @param arrayId string-array with application id, secret, callback URL and permissions
     */
    public Facebook(final int arrayId) {
        this.arrayId = arrayId;
        this.loginListener.addListener(new LoginListener.Logger<FacebookSession>(Log.DEBUG, TAG));
    }

    /**
     * Restores the session stored by an earlier login, or else starts one from the resources.
     */
    public void create(final Activity activity) {
        this.activity = activity;
        // MODE_PRIVATE keeps the preferences file to this app.
        this.preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.session = FacebookSession.CREATOR.createFromPreferences(this.preferences, PREFIX);
        if (this.session == null) {
            // createFromPreferences gives null when nothing is saved under PREFIX, so the first
            // run starts from the string-array.
            this.session = FacebookSession.CREATOR.createFromResources(activity.getResources(), this.arrayId);
        }
        this.engine = new FacebookEngine();
        this.engine.create();
    }

    public void destroy() {
        // A dialog still open is dismissed so that it does not outlive the activity.
        this.engine.destroy();
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    public FacebookEngine getEngine() {
        return this.engine;
    }

    public Session getSession() {
        return this.session;
    }

    public void clearSession() {
        // Clearing alone would leave the old values saved; writing back makes the cleared state
        // survive the next create.
        this.session.clear();
        this.session.writeToPreferences(this.preferences, PREFIX);
    }

    /**
     * Runs the request in the background, then tells the listener on the main thread. Without a
     * token the user signs in first; a cancelled or failed sign-in ends in onCancelled.
     */
    public void execute(
            final Request<FacebookSession, FacebookEngine> request,
            final RequestListener<FacebookSession, FacebookEngine> listener) {
        // The request waits on the login flow and runs only after finishLogin calls execute again
        // with a token.
        if (!this.session.isLoggedIn()) {
            login(request, listener);
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    request.run(Facebook.this.engine, Facebook.this.session);
                } catch (Exception e) {
                    Log.e(TAG, "request failed", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                listener.onPostExecute(Facebook.this.engine, Facebook.this.session);
            }
        }.execute();
    }

    private void login(
            final Request<FacebookSession, FacebookEngine> request,
            final RequestListener<FacebookSession, FacebookEngine> listener) {
        final WebView webView = new WebView(this.activity);
        webView.setWebViewClient(new WebViewClient() {

            // False until the first page has finished loading; after that, each page start means
            // the form was sent.
            private boolean formLoaded;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(Facebook.this.session.getCallbackUrl())) {
                    return false;
                }
                // Dismissing does not fire the OnCancelListener, so the listener is not told
                // onCancelled on this path; returning true keeps the WebView from loading the
                // callback itself.
                Facebook.this.dialog.dismiss();
                finishLogin(Uri.parse(url), request, listener);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The first page start is the form's own load, before formLoaded is set; later
                // starts follow a submit.
                if (this.formLoaded) {
                    Facebook.this.loginListener.onLoginFormSumbitted(Facebook.this.session);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, so onLoginFormLoaded can be reported more than
                // once.
                this.formLoaded = true;
                Facebook.this.loginListener.onLoginFormLoaded(Facebook.this.session);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // response_type token asks for the token in the callback's fragment, which finishLogin
        // reads; permissions a and b become scope=a,b.
        webView.loadUrl(Uri.parse(OAUTH_URL).buildUpon()
                .appendQueryParameter("client_id", this.session.getApplicationId())
                .appendQueryParameter("redirect_uri", this.session.getCallbackUrl())
                .appendQueryParameter("scope", TextUtils.join(",", this.session.getPermissions()))
                .appendQueryParameter("response_type", "token")
                .toString());

        this.dialog = new Dialog(this.activity);
        this.dialog.setContentView(webView);
        // Cancelling the dialog, for example with the back key, ends in onCancelled, and the
        // request never runs.
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Facebook.this.loginListener.onLoginCanceled(Facebook.this.session);
                listener.onCancelled(Facebook.this.engine, Facebook.this.session);
            }
        });
        this.dialog.show();
        // Reported right after show, before any page can finish loading.
        this.loginListener.onLoginStarted(this.session);
    }

    /**
     * The callback URL carries the token in its fragment, or an error in its query.
     */
    private void finishLogin(
            final Uri callback,
            final Request<FacebookSession, FacebookEngine> request,
            final RequestListener<FacebookSession, FacebookEngine> listener) {
        // A "?" in front of the fragment lets Uri read it as a query, so
        // "#access_token=abc&expires_in=60" gives abc. With no fragment the string is "?null",
        // which has no token.
        final String token = Uri.parse("?" + callback.getFragment()).getQueryParameter("access_token");
        // A missing token or an error parameter counts as a failed login, and the listener gets
        // onCancelled, the same as for a cancelled dialog.
        if (token == null || callback.getQueryParameter("error") != null) {
            this.loginListener.onLoginFailed(this.session,
                    new SocialException(SocialException.ErrorCode.LOGIN_FAILED, callback.toString()));
            listener.onCancelled(this.engine, this.session);
            return;
        }
        this.session.setAccessToken(token);
        // Saved before the retry, so the next create restores the token.
        this.session.writeToPreferences(this.preferences, PREFIX);
        this.loginListener.onLoginFinished(this.session);
        // Re-enters execute with the token set: it runs the request if isLoggedIn now holds, and
        // otherwise opens the login again.
        execute(request, listener);
    }

}
