/*
 * Shared static helpers that every Robolectric test here leans on. start must run before the
 * others; it sets up GraphStandIn once per JVM, sets the facebook.graph and facebook.oauth system
 * properties, and drops the previous test's service. runUntil delivers recorded service starts and
 * pumps the main looper until a condition holds. signIn drives the sign-in dialog's WebViewClient,
 * and covered and shown decide when lists and images have finished loading.
 */
package de.solralor.fun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.webkit.WebViewClient;

import backend.net.service.NetworkService;

import com.zalvetia.android.social.facebook.model.Album;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.facebook.GraphStandIn;

/**
 * Plays the host's part under Robolectric: starts the Graph stand-in and points the app at it,
 * hands recorded service intents to NetworkService, runs the main looper, and plays the browser
 * in the sign-in dialog.
 */
public final class Host {

    /**
     * Static, so one server and one seed load serve every test class in the JVM.
     */
    private static GraphStandIn graph;
    /**
     * Built from the first service intent that runUntil sees after start, then reused for every
     * later intent of the same test.
     */
    private static ServiceController<NetworkService> service;
    /**
     * Keeps rising across tests, so each startCommand gets a new start id.
     */
    private static int startId;

    /** Starts the Graph stand-in once and points the app at it; each test gets a new service. */
    public static synchronized GraphStandIn start() throws Exception {
        if (graph == null) {
            // The seed path is relative to the working directory the tests run in.
            graph = GraphStandIn.start(new File("stubs/standin/facebook/seed.json"));
            System.setProperty("facebook.graph", graph.getBase());
            System.setProperty("facebook.oauth", graph.getBase() + "dialog/oauth");
        }
        // Forgets the last test's service so the next intent builds a new NetworkService.
        service = null;
        return graph;
    }

    /** Runs the app, as Android would, at least once and until the condition holds; fails after 20 s. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is checked at the top of the loop, so the body always runs at least once,
        // even when the condition already holds.
        long end = System.currentTimeMillis() + 20000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Intent intent;
            // Drains every service start recorded since the last pass; the first one also creates
            // the service, and each is delivered through startCommand.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(NetworkService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Advances the main looper's clock by 20 ms and runs what became due; the short real
            // sleep gives work on other threads time to progress between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        } while (!done.getAsBoolean());
    }

    public static WebView signInView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The WebView is the first child of the content view of the latest dialog.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Plays the browser: loads the sign-in page, follows its redirect and hands it to the client. */
    public static void signIn() throws Exception {
        WebView view = signInView();
        // Uses the last URL the WebView was asked to load, which is the OAuth page.
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The redirect is not followed, so its Location header, the callback with the result, can
        // be handed to the client as the next load.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        client.onPageFinished(view, url);
        // A WebView would go on to load a URL its client does not take over, so that case is
        // reported as a new page start.
        if (!client.shouldOverrideUrlLoading(view, location)) {
            client.onPageStarted(view, location, null);
        }
    }

    /** The list shows all its rows, and each row whose item has a cover photo (each photo) its picture. */
    public static boolean covered(AbsListView list) {
        // Fewer rows than adapter items means the list is not fully laid out yet.
        if (list.getAdapter() == null || list.getChildCount() != list.getAdapter().getCount()) {
            return false;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Albums with a null cover are exempt; every other item, including every photo, needs
            // a bitmap in cover_album for a ListView or in photo_frame for any other AbsListView.
            if (!(item instanceof Album && ((Album) item).getCoverPhoto() == null)
                    && !shown(list.getChildAt(i), list instanceof ListView ? R.id.cover_album : R.id.photo_frame)) {
                return false;
            }
        }
        return true;
    }

    public static boolean shown(View row, int id) {
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        // Only a BitmapDrawable that holds a bitmap counts; any other drawable, or none, counts as
        // not shown.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }
}
