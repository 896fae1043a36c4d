/*
 * Tests of the static helpers in Utils. They cover decoding bitmaps under a size cap from an
 * InputSource, and reading bitmaps and their sizes from the file that FileCacheStorage keys by URL
 * in the app's cache folder. They also cover mutable copies, fit and cover scales, matrix zoom,
 * writing a PNG and sharing it by email, reading streams and response files, and the keys of the
 * device info map. Each test builds its input in memory or in temp files, so no network is
 * touched.
 */
package de.solralor.fun.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import backend.cache.FileCacheStorage;

import de.solralor.fun.AppRunner;
import de.solralor.fun.backend.FSBackend.inputentities.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class UtilsTest {

    /**
     * The Robolectric application gives the cache folder and the resources for the device infos.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pixels are transparent black; only the width and height matter to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static InputSource source(byte[] bytes) {
        // Each call opens a new stream over the same bytes, so a helper can read the source more
        // than once.
        return () -> new ByteArrayInputStream(bytes);
    }

    private static int[] size(Bitmap bitmap) {
        return new int[] {bitmap.getWidth(), bitmap.getHeight()};
    }

    @Test
    public void decodesFromAnInputSourceAndFromTheCache() throws Exception {
        // A 400 by 400 image capped at 100 by 100 comes back as 100 by 100, while a 50 by 50 one
        // keeps its size, so this path never enlarges.
        assertArrayEquals(new int[] {100, 100}, size(Utils.getApproximateBitmapSafely(source(png(400, 400)), 100, 100)));
        assertArrayEquals(new int[] {50, 50}, size(Utils.getApproximateBitmapSafely(source(png(50, 50)), 100, 100)));
        // Scaling 300 by 100 to fit 100 by 100 keeps the aspect ratio: 100 by 100/3, which gives
        // 33.
        assertArrayEquals(new int[] {100, 33}, size(Utils.getScaledBitmapSafely(source(png(300, 100)), 100, 100)));

        String url = "http://photos.test/cached.png";
        // Writing the PNG into the cache file for this URL lets getBitmap find it without any
        // download.
        Files.write(FileCacheStorage.getCacheFile(Utils.resolveCacheDir(app), url).toPath(), png(30, 20));
        Bitmap cached = Utils.getBitmap(app, url);
        assertArrayEquals(new int[] {30, 20}, size(cached));
        // The second call returns the very same Bitmap object, so decoded results are kept and
        // reused.
        assertSame(cached, Utils.getBitmap(app, url));
        assertArrayEquals(new int[] {30, 20}, Utils.getBitmapSizes(app, url));
        assertNull(Utils.getBitmap(app, "http://photos.test/missing.png"));
        // An URL with no cache file gives null from getBitmap and -1, -1 from getBitmapSizes.
        assertArrayEquals(new int[] {-1, -1}, Utils.getBitmapSizes(app, "http://photos.test/missing.png"));
    }

    @Test
    public void aMutableCopyKeepsThePixelsAndLeavesNoTempFile() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, 0xff336699);
        Bitmap copy = Utils.createMutableBitmap(bitmap);
        assertEquals(Arrays.asList(true, 0xff336699), Arrays.asList(copy.isMutable(), copy.getPixel(1, 1)));
        // The check needs this folder to exist, because list() gives null otherwise.
        assertEquals(0, new File("/mnt/sdcard/sample").list().length);
    }

    @Test
    public void scaleFitsOrCoversTheScreenAndZoomIsTheMatrixXScale() {
        // For 2000 by 1000 on 800 by 600, the ratios are 800/2000 = 0.4 and 600/1000 = 0.6.
        // getScale takes the smaller one, which fits, and getMaxScale the larger one, which
        // covers.
        assertEquals(0.4f, Utils.getScale(2000, 1000, 800, 600), 1e-6);
        assertEquals(0.6f, Utils.getMaxScale(2000, 1000, 800, 600), 1e-6);
        Matrix matrix = new Matrix();
        matrix.setScale(2, 3);
        // setScale(2, 3) puts 2 in the x scale, and the zoom reads only that value.
        assertEquals(2f, Utils.getMatrixZoom(matrix), 1e-6);
    }

    @Test
    public void writesAPngToExternalStorageAndSharesItByEmail() throws Exception {
        Uri uri = Utils.writeToFile(Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888), "written.png");
        assertArrayEquals(new int[] {12, 8}, size(BitmapFactory.decodeFile(uri.getPath())));
        // A name inside a folder that does not exist gives null instead of an exception.
        assertNull(Utils.writeToFile(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "missing/dir/written.png"));

        Activity activity = Robolectric.setupActivity(Activity.class);
        Utils.sendByEmail(uri, activity);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The flags are masked, so other flags on the intent do not affect the comparison.
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "image/jpg", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION),
                Arrays.asList(sent.getAction(), sent.getType(), (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM),
                        sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Test
    public void readsAWholeStreamAndAResponseFile() throws Exception {
        // The bytes are 3000 sevens, to show that readBytes returns the whole stream and not a
        // first chunk.
        byte[] bytes = new byte[3000];
        Arrays.fill(bytes, (byte) 7);
        assertArrayEquals(bytes, Utils.readBytes(new ByteArrayInputStream(bytes)));

        File response = File.createTempFile("response", ".json");
        // The accented letters check that the file is read as UTF-8.
        Files.write(response.toPath(), "{\"name\":\"\u00e9t\u00e9\"}".getBytes("UTF-8"));
        Message msg = Message.obtain();
        msg.setData(new Bundle());
        // Both a bundle with no RESPONSE key and a path to a file that does not exist give null.
        assertNull(Utils.defaultStringNetworkServiceParseMessage(msg));
        msg.getData().putString("RESPONSE", response.getPath() + ".missing");
        assertNull(Utils.defaultStringNetworkServiceParseMessage(msg));
        msg.getData().putString("RESPONSE", response.getPath());
        assertEquals("{\"name\":\"\u00e9t\u00e9\"}", Utils.defaultStringNetworkServiceParseMessage(msg));
    }

    @Test
    public void deviceInfosAreKeyedByTheResourceNames() {
        assertEquals(new HashSet<>(Arrays.asList("Model", "Vendor", "Android version")), Utils.getDeviceInfos(app).keySet());
    }
}
