/*
 * Robolectric tests, run under AppRunner, of two drawing helpers. The first draws three bars
 * through SafeImageDrawer into a PNG and compares it pixel by pixel with the same bars drawn
 * straight onto a white 600 by 300 bitmap. It also checks that no file named "tile…" is left in
 * external storage. The second lays out FontFitEdittext fields 60 px high at given widths, then
 * checks the text size they settle on and which characters they drop when the text cannot fit.
 */
package de.solralor.fun.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import de.solralor.fun.AppRunner;
import de.solralor.fun.ui.views.FontFitEdittext;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class DrawingTest {

    /** Red, green and blue bars across the tile borders, on the background. */
    private static void paint(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(100, 50, 400, 280, paint);
        paint.setColor(Color.GREEN);
        // The green bar overlaps the blue one at x 500 to 560, so the order of drawing decides
        // those pixels, and both images must paint in this same order.
        canvas.drawRect(20, 240, 560, 270, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(500, 10, 590, 290, paint);
    }

    @Test
    public void tilesAreStitchedIntoOnePngOfWhatDrawPainted() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // File.list returns null for a folder that does not exist, so the folder is made first to
        // let the final length check work.
        storage.mkdirs();
        // The output goes to the JVM temp folder, outside storage and not named "tile", so the
        // leftover check at the end does not count it.
        File out = File.createTempFile("stitched", ".png");
        // The expected bitmap below uses the same 600 by 300 size and white background, so the
        // arrays match only if the stitched PNG has that size and background.
        new SafeImageDrawer() {
            @Override
            protected void draw(Canvas canvas, RectF visibleRect) {
                paint(canvas);
            }
        }.safelyDraw(out, 600, 300, Color.WHITE, "tile");

        Bitmap expected = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(expected);
        canvas.drawColor(Color.WHITE);
        paint(canvas);
        Bitmap stitched = BitmapFactory.decodeFile(out.getPath());
        // Both arrays hold 180000 pixels, read row by row with a stride of 600.
        int[] want = new int[600 * 300];
        int[] got = new int[600 * 300];
        expected.getPixels(want, 0, 600, 0, 0, 600, 300);
        stitched.getPixels(got, 0, 600, 0, 0, 600, 300);
        assertArrayEquals(want, got);
        assertEquals(0, storage.list((dir, name) -> name.startsWith("tile")).length);
    }

    private static FontFitEdittext field(String text, int width) {
        FontFitEdittext field = new FontFitEdittext(RuntimeEnvironment.getApplication());
        field.setLayoutParams(new ViewGroup.LayoutParams(width, 60));
        field.setText(text);
        // The cursor sits at the end of the text, as typing would leave it.
        field.setSelection(text.length());
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        layout(field, width);
        return field;
    }

    private static void layout(FontFitEdittext field, int width) {
        // Both sizes are EXACTLY, so the field is 60 px high at the given width whatever its text.
        // The assertions after each change show that fitting takes effect here, which is why every
        // edit is followed by this call.
        field.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void textShrinksUntilItFitsAndTextThatCannotFitIsTrimmed() {
        FontFitEdittext fitted = field("A longer line of text", 300);
        Paint paint = new Paint(fitted.getPaint());
        Rect bounds = new Rect();
        // 21 is the full length of the string, measured with a copy of the field's own paint at
        // the size it settled on.
        paint.getTextBounds("A longer line of text", 0, 21, bounds);
        assertTrue(fitted.getTextSize() < 40 && bounds.width() < 300);

        FontFitEdittext trimmed = field("This text can never fit in so narrow a field", 40);
        assertEquals("This text can never fit in so narrow a fiel", trimmed.getText().toString());

        // a character typed in the middle of the full field is the only one removed
        trimmed.setSelection(3);
        trimmed.getText().insert(3, "Q");
        // After the insert the text reads "ThiQs…", and the assertion shows that only the Q is
        // dropped.
        layout(trimmed, 40);
        assertEquals("This text can never fit in so narrow a fiel", trimmed.getText().toString());

        // a too-long text set by a caller leaves the cursor at 0, and is trimmed at its end
        trimmed.setText("A caller sets a text far too long for this field");
        layout(trimmed, 40);
        assertEquals("A caller sets a text far too long for this fiel", trimmed.getText().toString());
    }
}
