/*
 * Gives NetworkServiceCallback a Bitmap reading of the reply, so a subclass only has to write
 * onSuccess. parseMessage decodes the cached file whose path the reply carries. A missing network
 * shows a short toast, and a failure is only logged.
 */
package backend.net.callback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import backend.LogUtils;
import backend.net.model.NetworkServiceCallback;

import de.solralor.fun.R;

/**
 * Decodes the downloaded file into a Bitmap; the caller only handles onSuccess.
 */
public abstract class AbstractBitmapNetworkRequestCallback implements NetworkServiceCallback<Bitmap> {

    private static final String TAG = LogUtils.getLogTag(AbstractBitmapNetworkRequestCallback.class);

    protected final Context context;

    public AbstractBitmapNetworkRequestCallback(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap parseMessage(Message msg) throws Exception {
        // RESPONSE is the cached file's path; BitmapFactory.decodeFile returns null rather than
        // throwing when the file is missing or is not an image.
        return BitmapFactory.decodeFile(msg.getData().getString("RESPONSE"));
    }

    @Override
    public void onPreExecute() {}

    @Override
    public void onPostExecute() {}

    @Override
    public void onNoNetwork() {
        // Uses the context given to the constructor; the text comes from the app's string
        // resources.
        Toast.makeText(context, R.string.section_no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(Exception exception) {
        Log.e(TAG, "bitmap request failed", exception);
    }

}
