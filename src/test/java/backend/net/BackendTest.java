/*
 * Drives Backend against a local test host under Robolectric and checks NetworkService end to end:
 * cache naming, reuse of cached copies, offline answers, a refused download, the MD5 format and
 * cancelling queued downloads. record builds a callback that logs each hook into a list, get waits
 * until a request has reported its three events, and cache plants a PNG where the service looks
 * for a URL's copy.
 */
package backend.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import backend.net.callback.AbstractBitmapNetworkRequestCallback;

import de.solralor.fun.AppRunner;
import de.solralor.fun.Host;
import de.solralor.fun.backend.Backend;
import de.solralor.fun.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class BackendTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private String base;
    private Backend backend;
    private Bitmap result;

    @Before
    public void setUp() throws Exception {
        base = Host.start().getBase();
        backend = new Backend(app, true);
    }

    private AbstractBitmapNetworkRequestCallback record(List<String> events) {
        return new AbstractBitmapNetworkRequestCallback(app) {
            @Override public void onPreExecute() { events.add("pre"); }
            @Override public void onPostExecute() { events.add("post"); }
            // Calls super so the no-network toast is still shown, which the offline test reads.
            @Override public void onNoNetwork() { super.onNoNetwork(); events.add("no network"); }
            @Override public void onFailure(Exception e) { events.add("failure " + e.getClass().getSimpleName()); }
            @Override public void onSuccess(Bitmap response) {
                result = response;
                // Records the thread the result came on; the first test expects the main one.
                events.add(Looper.myLooper() == Looper.getMainLooper() ? "success" : "success off the main thread");
            }
        };
    }

    private void get(Backend backend, String url, boolean useCache) throws InterruptedException {
        events.clear();
        backend.getBitmap(url, useCache, record(events));
        // Waits for post and exactly three events: pre, post and one outcome.
        Host.runUntil(() -> events.contains("post") && events.size() == 3);
    }

    private void cache(String url, int size) throws IOException {
        // Uses the same name the service looks for, the URL's MD5 in the cache folder, so the
        // service sees the file as cached.
        try (FileOutputStream out = new FileOutputStream(new File(Utils.resolveCacheDir(app), MD5Utils.MD5(url)))) {
            // A size-by-size PNG; widths of 1 or 2 tell it apart from a downloaded image.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void downloadsIntoTheCacheUnderTheUrlsMd5AndAnswersOnTheCallersThread() throws Exception {
        String url = base + "img/90002/source";
        get(backend, url, false);
        // post comes before success: the outcome is reported after onPostExecute.
        assertEquals(Arrays.asList("pre", "post", "success"), events);
        assertEquals(Arrays.asList(320, 240), Arrays.asList(result.getWidth(), result.getHeight()));
        assertTrue(new File(Utils.resolveCacheDir(app), MD5Utils.MD5(url)).length() > 0);
    }

    @Test
    public void useCacheReusesTheCachedCopyElseDownloadsAgain() throws Exception {
        String url = base + "img/90003/source";
        cache(url, 1);
        get(backend, url, true);
        // The planted 1-pixel copy answered the useCache request.
        assertEquals(1, result.getWidth());
        get(backend, url, false);
        // Without useCache the URL is downloaded again, even though a copy exists, giving the
        // host's 240-wide image.
        assertEquals(240, result.getWidth());
    }

    @Test
    public void offlineAnswersFromTheCacheOrReportsNoNetwork() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String cached = base + "img/90004/source";
        cache(cached, 2);
        get(backend, cached, false);
        // Offline, with useCacheOnNoNetwork true, the planted 2-pixel copy answers even without
        // useCache.
        assertEquals(Arrays.asList("pre", "post", "success"), events);
        assertEquals(2, result.getWidth());
        get(new Backend(app, false), cached, false);
        // A Backend made with false reports no network, despite the cached copy.
        assertEquals(Arrays.asList("pre", "post", "no network"), events);
        get(backend, base + "img/90007/source", false);
        // With true but nothing cached, the answer is also no network.
        assertEquals(Arrays.asList("pre", "post", "no network"), events);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedDownloadReportsFailed() throws Exception {
        get(backend, base + "img/404/source", false);
        // The host refuses this path, fetch turns the non-200 status into an IOException, and the
        // callback gets that class name.
        assertEquals(Arrays.asList("pre", "post", "failure IOException"), events);
    }

    @Test
    public void md5IsUpperCaseHexOfTheDigest() {
        // Upper-case hex of the 16-byte digest, 32 characters; null input gives null.
        assertEquals("5D41402ABC4B2A76B9719D911017C592", MD5Utils.MD5("hello"));
        assertNull(MD5Utils.MD5(null));
    }

    @Test
    public void cancelDropsTheDownloadsNotYetStarted() throws Exception {
        List<String> queued = new ArrayList<>();
        // A listening socket that never accepts: the connection waits in the backlog with no
        // reply, so the first download holds the only worker.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            backend.getBitmap("http://127.0.0.1:" + stalled.getLocalPort() + "/", false, record(events));
            backend.getBitmap(base + "img/90002/picture", false, record(queued));
            // Clears the queue and drops the second request, while the first is still running.
            backend.cancelPendingRequests();
            Host.runUntil(() -> true);
        }
        // Leaving the block closed the stalled socket, so the first download ends and reports its
        // post.
        Host.runUntil(() -> events.contains("post"));
        get(backend, base + "img/90003/picture", false);
        assertEquals(Arrays.asList("pre", "post", "success"), events);
        // The dropped request only saw onPreExecute; no reply ever came for it.
        assertEquals(Arrays.asList("pre"), queued);
    }
}
