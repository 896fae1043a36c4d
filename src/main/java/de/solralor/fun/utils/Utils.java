/*
 * Static helpers for decoding, scaling, caching, saving and sharing bitmaps, copying streams, and
 * reading device, locale and time-zone details. getBitmap keeps a process-wide map from URL to
 * weakly held bitmaps and decodes from the file cache directory on a miss. getScaledBitmapSafely
 * chains getApproximateBitmapSafely, which subsamples while decoding, with getScale and an exact
 * resize, so the full-resolution image is never held in memory.
 */
package de.solralor.fun.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import backend.LogUtils;
import backend.cache.FileCacheStorage;

import de.solralor.fun.R;
import de.solralor.fun.backend.FSBackend.inputentities.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Utils {
  private static final String TAG = LogUtils.getLogTag(Utils.class);
  private static final int DEFAULT_BUFFER_SIZE = 8192;
  /**
   * Weak values let decoded bitmaps be collected once nothing else holds them. Entries stay in the
   * map, and a cleared reference simply leads to a new decode; getCache exposes this same map.
   */
  private static HashMap<String, WeakReference<Bitmap>> CACHE = new HashMap<String, WeakReference<Bitmap>>();
  /**
   * Divisor that turns the time-zone offset from milliseconds into seconds.
   */
  private static final int MILLISECONDS = 1000;

  /**
   * Returns the UTF-8 contents of the file whose path is in the message's "RESPONSE" extra. It
   * returns null when that extra is absent or reading fails, and each failure is logged.
   */
  public static String defaultStringNetworkServiceParseMessage(final Message msg) {
    final String fileName = msg.getData().getString("RESPONSE");
    String response = null;

    if (fileName != null) {
      File file = new File(fileName);
      try {
        // The file length only presizes the buffer; the copy grows it if more bytes arrive.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream((int) file.length());
        FileInputStream inputStream = new FileInputStream(fileName);
        copy(inputStream, outputStream);
        inputStream.close();
        response = outputStream.toString("UTF-8");
      } catch (FileNotFoundException e) {
        Log.w(TAG, "Unable to find file: " + fileName, e);
      } catch (UnsupportedEncodingException e) {
        Log.w(TAG, "Unsupported encoding passed: UTF-8", e);
      } catch (IOException e) {
        Log.w(TAG, "Exception occured when reading file: " + e.getMessage(), e);
      }
    }
    return response;
  }

  /**
   * Copies to end of stream in 8 KB chunks; neither stream is closed or flushed here.
   */
  public static void copy(final InputStream source, final OutputStream target) throws IOException {
    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    int read;

    while ((read = source.read(buffer)) != -1) {
      target.write(buffer, 0, read);
    }
  }

  public static Map<String, WeakReference<Bitmap>> getCache() {
    return CACHE;
  }

  public static String resolveCacheDir(Context context) {
    File externalCacheDir;
    
    // getExternalCacheDir exists from API 8 and returns null when external storage is unavailable,
    // so the internal cache directory is the fallback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      externalCacheDir = context.getExternalCacheDir();
      if (externalCacheDir == null) {
        externalCacheDir = context.getCacheDir();
      }
    } else {
      externalCacheDir = context.getCacheDir();
    }

    return externalCacheDir.getAbsolutePath();
  }
  
  public static Bitmap getBitmap(Context context, String url) {
    return getBitmap(context, url, 1);
  }
  
  /**
   * The key is the URL alone, so while a bitmap stays reachable, later calls get it at whatever
   * sample size first decoded it. A failed decode stores a reference to null, so the next call
   * tries again.
   */
  public static Bitmap getBitmap(Context context, String url, int sampleSize) {
    WeakReference<Bitmap> bitmapRef = CACHE.get(url);
    Bitmap result;
    if (bitmapRef == null) {
      result = null;
    } else {
      result = bitmapRef.get();
    }
    if (result == null) {
      File file = FileCacheStorage.getCacheFile(resolveCacheDir(context), url);
      final String fileName = file.getAbsolutePath();
      BitmapFactory.Options opt = getBitmapOptions(sampleSize); 
      result = BitmapFactory.decodeFile(fileName, opt);
      CACHE.put(url, new WeakReference<Bitmap>(result));
    }
    return result;
  }

  /**
   * inSampleSize 2 decodes at half width and half height. inPurgeable lets older platforms reclaim
   * the pixel memory and decode it again when needed.
   */
  private static BitmapFactory.Options getBitmapOptions(int sampleSize) {
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inDither = false;
    opt.inPurgeable = true;
    opt.inInputShareable = false;
    opt.inSampleSize = sampleSize;
    return opt;
  }

  /**
   * Calls Configuration.isLayoutSizeAtLeast through reflection. Below Honeycomb, or if any
   * exception is thrown, the result stays false.
   */
  public static boolean isTablet(Context context) {
    boolean result = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      Configuration configuration = context.getResources().getConfiguration();
      try {
        final Method isLayoutSizeAtLeastMethod = configuration.getClass().getMethod("isLayoutSizeAtLeast", Integer.TYPE);
        Boolean isLarge = (Boolean) isLayoutSizeAtLeastMethod.invoke(configuration, Configuration.SCREENLAYOUT_SIZE_LARGE);
        Boolean isXLarge = (Boolean) isLayoutSizeAtLeastMethod.invoke(configuration, Configuration.SCREENLAYOUT_SIZE_XLARGE);
        if (isLarge || isXLarge) {
          result = true;
        }
      } catch (Exception e) {
        //some phones don't support such methods
      }
    }
    return result;
  }
  
  /**
   * Takes the smaller ratio so the whole image fits: a 1000×500 image on an 800×800 screen gives
   * min(1.6, 0.8) = 0.8, so 800×400.
   */
  public static float getScale(int imageWidth, int imageHeight, int screenWidth, int screenHeight) {
    float scaleHeight = (float) screenHeight / imageHeight;
    float scaleWidth = (float) screenWidth / imageWidth;
    Log.d(TAG, "scale is " + String.valueOf(Math.min(scaleHeight, scaleWidth)));
    return Math.min(scaleHeight, scaleWidth);
  }
  
  /**
   * Takes the larger ratio so the image covers the screen: the same example gives 1.6, so
   * 1600×800.
   */
  public static float getMaxScale (int imageWidth, int imageHeight, int screenWidth, int screenHeight) {
    float scaleHeight = (float) screenHeight / imageHeight;
    float scaleWidth  = (float) screenWidth / imageWidth; 
    
    return Math.max(scaleHeight,scaleWidth);
  }

  /**
   * Keys are localized resource strings, so they depend on the current locale.
   */
  public static Map<String, String> getDeviceInfos(Context context) {
    Map<String, String> deviceInfos = new HashMap<String, String>();
    deviceInfos.put(context.getString(R.string.model), Build.MODEL);
    deviceInfos.put(context.getString(R.string.vendor), Build.MANUFACTURER);
    deviceInfos.put(context.getString(R.string.android_version), Build.VERSION.RELEASE);
    return deviceInfos;
  }
  
  /**
   * Decodes twice, first for bounds only, then with a sample size, so the source must supply a
   * fresh stream on each openInputStream call.
   */
  public static Bitmap getApproximateBitmapSafely(final InputSource imageSource, final int screenWidth, final int screenHeight) throws IOException {
    //Get the dimensions of the bitmap
    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
    bmpFactoryOptions.inJustDecodeBounds = true;
    InputStream inputStream = imageSource.openInputStream();
    BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
    inputStream.close();
    
    float widthScale = (float)bmpFactoryOptions.outWidth/screenWidth;
    float heightScale = (float)bmpFactoryOptions.outHeight/screenHeight;
    // The two ratios are averaged and rounded to nearest: 3000×2000 on 1000×1000 gives (3 + 2) / 2
    // = 2.5, then 3. The sample is never below 1, and the decoder may round it down to a power of
    // two.
    float scale = (widthScale+heightScale)/2.f;

    //Decode the bitmap with inSampleSize set
    bmpFactoryOptions = new BitmapFactory.Options();
    bmpFactoryOptions.inSampleSize = Math.max(1, (int)(0.5f + scale));

    inputStream = imageSource.openInputStream();
    try {
      return BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
    } finally {
      inputStream.close();
    }
  }

  /**
   * Bounds-only decode of the cached file; the decoder reports -1 for both sizes when it cannot
   * decode the file.
   */
  public static int[] getBitmapSizes(Context context, String imageFileName) {
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inJustDecodeBounds = true;

    File file = FileCacheStorage.getCacheFile(resolveCacheDir(context), imageFileName);
    String fileName = file.getAbsolutePath();

    BitmapFactory.decodeFile(fileName, opt);
    return new int[] { opt.outWidth, opt.outHeight };
  }
  
  /**
   * Same bounds-only read through the content resolver; an IOException is logged, and the returned
   * sizes then come only from whatever the decoder set.
   */
  public static int[] getBitmapSizesByUri(Context context, Uri imageUri) {
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inJustDecodeBounds = true;

    try {
      InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
      BitmapFactory.decodeStream(inputStream, null, opt);
      inputStream.close();
    } catch (IOException e) {

      Log.e(TAG,"can't open input stream by uri " + imageUri);
    }
    return new int[] { opt.outWidth, opt.outHeight };
  }
  
  /**
   * Throws IOException when the image cannot be decoded. The intermediate bitmap is recycled
   * unless createScaledBitmap returned the same object, which it can do when the size is
   * unchanged.
   */
  public static Bitmap getScaledBitmapSafely(final InputSource imageSource, final int screenWidth, final int screenHeight) throws IOException {
    //Get approximate bitmap 
    Bitmap bitmap = getApproximateBitmapSafely(imageSource, screenWidth, screenHeight);
    if (bitmap == null) {
      throw new IOException("cannot decode the image");
    }

    float scale = getScale(bitmap.getWidth(), bitmap.getHeight(), screenWidth, screenHeight);
    
    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 
                              (int)(bitmap.getWidth()*scale),
                              (int)(bitmap.getHeight()*scale), 
                              false);
    if (scaledBitmap != bitmap) {
      bitmap.recycle();
    }
    return scaledBitmap;
  }
  
  /**
   * Moves the pixels through a memory-mapped temporary file so the input can be recycled before
   * the mutable copy is allocated, keeping only one pixel array on the heap at a time. The input
   * is always recycled on success, and null is returned after logging any IOException.
   */
  public static Bitmap createMutableBitmap(final Bitmap bitmap) {
    try {
      final long timeInMills = Calendar.getInstance().getTimeInMillis();

      final File tempFile = new File("/mnt/sdcard/sample/" + "temp" 
                            + String.valueOf(timeInMills) + ".txt");
     
      tempFile.getParentFile().mkdirs();

      final RandomAccessFile randomAccessFile = new RandomAccessFile(tempFile, "rw");
      final FileChannel channel = randomAccessFile.getChannel();
      try {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // The mapped region is sized at 4 bytes per pixel, matching the ARGB_8888 bitmap the
        // pixels are copied into.
        final MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_WRITE
                              , 0, width * height * 4);

        bitmap.copyPixelsToBuffer(byteBuffer);
        bitmap.recycle();

        final Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // copyPixelsToBuffer advanced the position, so it is rewound before the pixels are read
        // back.
        byteBuffer.position(0);
        mutableBitmap.copyPixelsFromBuffer(byteBuffer);

        return mutableBitmap;
      } finally {
        // The file is only a buffer, so it is closed and removed on every path.
        channel.close();
        randomAccessFile.close();
        tempFile.delete();
      }
    } catch (FileNotFoundException e) {
      Log.e(TAG, "file not found", e);
    } catch (IOException e) {
      Log.e(TAG, "", e);
    }
    return null;
  }

  /**
   * 
   * @return time offset in seconds
   */
  public static int getOffsetFromGMT() {
    TimeZone timeZone = TimeZone.getDefault();
    Date date = new Date();
    int milisecondsOffset = timeZone.getOffset(date.getTime());
    return milisecondsOffset / MILLISECONDS;
  }
  
  /**
   * Returns the X scale entry of the matrix, which equals the zoom only when the matrix has no
   * rotation or skew.
   */
  public static float getMatrixZoom(Matrix matrix) {
    float[] valuesMatrix = new float[9];
    matrix.getValues(valuesMatrix);
    return valuesMatrix[0];
  }
  
  /**
   * Country of the mobile network the device is currently registered on, as a lowercase ISO code.
   */
  public static String getISOCountryCode(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager)context
    .getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager.getNetworkCountryIso();
  }

  /**
   * Saves the bitmap as a PNG named with the current time, then shares it as a file URI. Any
   * failure is logged and nothing is sent.
   */
  public static void sendByEmail(Bitmap originalBitmap, Context context) {
    String outputFile;
    try{
      outputFile = "/sdcard/image" 
        + String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".png";

      FileOutputStream out = new FileOutputStream(outputFile);
      originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
      Uri uri = Uri.parse("file://" + outputFile);
      sendByEmail(uri, context);
    } catch (Exception e) {
      Log.e(TAG, "can't save bitmap to file");
    }
  }

  /**
   * Starts whichever app handles ACTION_SEND with the image as its stream, granting it read access
   * to the URI.
   */
  public static void sendByEmail(Uri uri, Context context) {
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("image/jpg");
    i.putExtra(Intent.EXTRA_STREAM, uri);
    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    context.startActivity(i);
  }

  /**
   * The path is resolved under the external storage root. The result is null when the file cannot
   * be created, which is logged; other IOExceptions propagate after the stream is closed.
   */
  public static Uri writeToFile(Bitmap bitmap, String produceFileFullPath) throws IOException {
    FileOutputStream out = null;
    
    final File file = new File(Environment.getExternalStorageDirectory(), produceFileFullPath);

    try {
      out = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      return Uri.fromFile(file);
    } catch (FileNotFoundException e) {
      Log.e(TAG, "");
    } finally {
      if (out != null) {
        out.close();
      }
    }

    return null;
    
  }

  /**
   * Reads to end of stream in 1 KB chunks and leaves the stream open for the caller.
   */
  public static byte[] readBytes(InputStream inputStream)
      throws IOException {
      // this dynamically extends to take the bytes you read
      ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

      // this is storage overwritten on each iteration with bytes
      int bufferSize = 1024;
      byte[] buffer = new byte[bufferSize];

      // we need to know how may bytes were read to write them to the byteBuffer
      int len = 0;
      while ((len = inputStream.read(buffer)) != -1) {
          byteBuffer.write(buffer, 0, len);
      }

      // and then we can return your byte array.
      return byteBuffer.toByteArray();
  }

}
