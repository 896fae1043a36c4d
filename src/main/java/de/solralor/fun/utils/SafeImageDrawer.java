/*
 * Renders a possibly large image into one PNG file without allocating a full-size bitmap. The
 * subclass's draw callback paints the picture into a single reused 256×256 tile bitmap, one tile
 * at a time, and each tile is saved as a PNG in external storage. The tiles are then read back one
 * strip at a time with PNGJ, and the matching rows of each tile are joined into full-width RGBA
 * rows of the output file. Tile files are named from the prefix plus their column and row, and all
 * of them are deleted in the final finally block even when writing fails.
 */
package de.solralor.fun.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Environment;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class SafeImageDrawer {

  /**
   * Edge length in pixels of every tile bitmap.
   */
  private static final int PART_SIZE = 256;

  public void safelyDraw(File file, int width, int height, int background, final String filePrefixName) throws IOException {
    int xPartCount, yPartCount;

    Bitmap smallBitmap = Bitmap.createBitmap(PART_SIZE, PART_SIZE, Bitmap.Config.ARGB_8888);
    // One is always added: width 600 gives 3 columns, and width 512 also gives 3, the last of
    // which covers no pixels.
    xPartCount = width / PART_SIZE + 1;
    yPartCount = height / PART_SIZE + 1;

    Canvas canvas = new Canvas(smallBitmap);

    // Pixels of the last column or row that lie inside the image: width 600 leaves 600 - 2 * 256 =
    // 88.
    int partialWidth = width - (xPartCount - 1) * PART_SIZE;
    int partialHeight = height - (yPartCount - 1) * PART_SIZE;

    RectF wholeRect = new RectF(0, 0, width, height);
    
    //creating part images
    for (int y = 0; y < yPartCount; y++) {
      for (int x = 0; x < xPartCount; x++) {
        int saveCount = canvas.save();
        // Shifts the canvas so this tile's region of the whole image lands on the tile bitmap's
        // origin.
        canvas.translate(-PART_SIZE * x, -PART_SIZE * y);
        // SRC mode replaces every pixel, wiping what the previous tile drew.
        canvas.drawColor(background, PorterDuff.Mode.SRC);

        RectF drawingRect = new RectF(PART_SIZE * x, PART_SIZE * y, PART_SIZE * (x + 1), PART_SIZE * (y + 1));
        RectF visibleRect = new RectF();
        
        // The tile's area clipped to the image bounds, in whole-image coordinates, so draw can
        // skip content outside the tile.
        visibleRect.setIntersect(wholeRect, drawingRect);
        
        draw(canvas, visibleRect);
        canvas.restoreToCount(saveCount);

        final File smallFile = new File(Environment.getExternalStorageDirectory(), String.format(filePrefixName + "%dx%d.png", x, y));
        FileOutputStream out = null;
        try {
          out = new FileOutputStream(smallFile);
          smallBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
          if (out != null)
            out.close();
        }
      }
    }

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      PngWriter pngWriter = new PngWriter(fos, new ImageInfo(width, height, 8, true));
      // Four ints per pixel, for the 8-bit RGBA layout declared by the ImageInfo with alpha
      // enabled.
      int[] rowUnited = new int[width * 4];
      int[] rowIndividual;
      for (int y = 0; y < yPartCount; y++) {
        FileInputStream[] foss = new FileInputStream[xPartCount];
        // One open reader per column lets each output row be built from the same row of every tile
        // in this strip.
        PngReader[] pngReaders = new PngReader[xPartCount];
        try {
          for (int x = 0; x < xPartCount; x++) {
            File smallFile = new File(Environment.getExternalStorageDirectory(), String.format(filePrefixName + "%dx%d.png", x, y));
            foss[x] = new FileInputStream(smallFile);
            pngReaders[x] = new PngReader(foss[x]);
          }
          int endY = PART_SIZE;
          if (y == yPartCount - 1) {
            endY = partialHeight;
          }
          for (int py = 0; py < endY; py++) {
            for (int x = 0; x < xPartCount; x++) {
              int currentWidth = PART_SIZE;
              if (x == xPartCount - 1) {
                currentWidth = partialWidth;
              }
              rowIndividual = ((ImageLineInt) pngReaders[x].readRow(py)).getScanline();
              // Only currentWidth pixels are copied at the tile's offset, so the unused part of
              // the last column never goes past the image width.
              System.arraycopy(rowIndividual, 0, rowUnited, x * PART_SIZE * 4, currentWidth * 4);
            }
            
            int globalRow = y * PART_SIZE + py;
            // Rows are written in strictly increasing order: all rows of strip 0, then strip 1,
            // and so on.
            pngWriter.writeRow(new ImageLineInt(pngWriter.imgInfo, rowUnited), globalRow);
          }
        } finally {
          // Each strip's readers and streams are closed before the next strip opens its own, and a
          // failure closing one does not stop the rest.
          for (int x = 0; x < xPartCount; x++) {
            try {
              if (pngReaders[x] != null) {
                pngReaders[x].end();
              }
              if (foss[x] != null) {
                foss[x].close();
              }
            } catch (Exception e) {
              //do nothing
            }
          }
        }
      }
      // Finishes the PNG while its stream is still open; the stream is closed afterwards in the
      // finally block.
      pngWriter.end();
    } finally {
      if (fos != null) {
        fos.close();
      }
      for (int x = 0; x < xPartCount; x++) {
        for (int y = 0; y < yPartCount; y++) {
          new File(Environment.getExternalStorageDirectory(), String.format(filePrefixName + "%dx%d.png", x, y)).delete();
        }
      }
    }
  }

  /**
   * Called once per tile with the canvas already translated into whole-image coordinates;
   * implementations paint whatever falls inside visibleRect.
   */
  protected abstract void draw(final Canvas canvas, final RectF visibleRect);

}
