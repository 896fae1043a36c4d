/*
 * Downloads URLs into the file cache on one worker thread and answers every intent through its
 * Messenger. onStartCommand either clears the queue for a cancel or queues a download. download
 * then picks a cached copy, a no-network reply or a fresh fetch, and reply sends the outcome. The
 * executor lives from onCreate to onDestroy.
 */
package backend.net.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import backend.LogUtils;
import backend.cache.FileCacheStorage;
import backend.net.NetworkRequestStatus;
import backend.net.model.Action;
import backend.net.model.Request;

import de.solralor.fun.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads URLs into the file cache one at a time, off the main thread, and answers each intent
 * through its Messenger with "STATUS" and "RESPONSE" (the cached file's path) or "EXCEPTION".
 */
public class NetworkService extends Service {

    private static final String TAG = LogUtils.getLogTag(NetworkService.class);

    /**
     * One thread and an unbounded queue: downloads run strictly in arrival order, and those still
     * waiting can be dropped by clearing the queue.
     */
    private ThreadPoolExecutor executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void onDestroy() {
        // Tries to interrupt the running download and discards the queued ones, whose callers then
        // get no reply.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final Messenger messenger = intent.getParcelableExtra(Request.EXTRA_MESSENGER.getKey());
        // A missing action reads as null, so anything other than CANCEL_PENDING_REQUESTS counts as
        // a download.
        if (intent.getSerializableExtra(Request.ACTION.getKey()) == Action.CANCEL_PENDING_REQUESTS) {
            // Drops only downloads not yet begun, and those never get a reply; the one already
            // running finishes and replies as usual.
            executor.getQueue().clear();
            reply(messenger, NetworkRequestStatus.OK, null, null);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, messenger);
                }
            });
        }
        // After the process is killed, the service is not restarted until a new intent arrives, so
        // lost downloads are not retried.
        return START_NOT_STICKY;
    }

    private void download(Intent intent, Messenger messenger) {
        String url = intent.getStringExtra(Request.URL.getKey());
        File file = FileCacheStorage.getCacheFile(Utils.resolveCacheDir(this), url);
        // USE_CACHE is tested before connectivity: a non-empty cached copy answers at once, online
        // or not, and nothing is downloaded.
        if (intent.getBooleanExtra(Request.USE_CACHE.getKey(), false) && isCached(file)) {
            reply(messenger, NetworkRequestStatus.OK, file.getAbsolutePath(), null);
        } else if (!isOnline()) {
            if (intent.getBooleanExtra(Request.USE_CACHE_ON_NO_NETWORK.getKey(), false) && isCached(file)) {
                reply(messenger, NetworkRequestStatus.OK, file.getAbsolutePath(), null);
            } else {
                reply(messenger, NetworkRequestStatus.NO_NETWORK, null, null);
            }
        } else {
            // Only IOException becomes FAILED; fetch turns a non-200 status into one, so a 404
            // arrives as FAILED with that exception.
            try {
                fetch(url, file);
                reply(messenger, NetworkRequestStatus.OK, file.getAbsolutePath(), null);
            } catch (IOException e) {
                Log.w(TAG, "download failed: " + url, e);
                reply(messenger, NetworkRequestStatus.FAILED, null, e);
            }
        }
    }

    /**
     * An empty file is no copy of anything.
     */
    private static boolean isCached(File file) {
        // File.length is 0 for a missing file too, so a missing file and an empty one both read as
        // not cached.
        return file.length() > 0;
    }

    /**
     * The body goes to a part file first, so that a reader of the cached file never sees it half
     * written.
     */
    private void fetch(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, such as 404 or 204, throws before the part file is
            // opened, which leaves the cached file as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
            }
            InputStream in = connection.getInputStream();
            File part = new File(file.getPath() + ".part");
            OutputStream out = new FileOutputStream(part);
            try {
                Utils.copy(in, out);
            } finally {
                // The output is closed before the rename, so all bytes reach the part file first.
                out.close();
                in.close();
            }
            // renameTo reports failure by returning false, not by throwing.
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }

    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Every reply carries all three keys, with the unused ones null: OK has a path (except for a
     * cancel), FAILED has an exception, and NO_NETWORK has neither.
     */
    private void reply(Messenger messenger, NetworkRequestStatus status, String response, Exception exception) {
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putSerializable("STATUS", status);
        data.putString("RESPONSE", response);
        data.putSerializable("EXCEPTION", exception);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            // The result is dropped, and the cached file stays in place.
            Log.w(TAG, "caller is gone", e);
        }
    }

}
