/*
 * Shrinks an EditText's font until its current text fits the view's width and height. It measures
 * with a private copy of the widget's Paint, so the real paint changes only through setTextSize.
 * onMeasure, and onSizeChanged when the width changes, pass the view's width and measured height
 * into refitText. When no size above the minimum fits, it removes one character (before the
 * cursor, or the last one) and keeps the smallest size tried, so typing past the limit does not
 * shrink the font further.
 */
package de.solralor.fun.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;

public class FontFitEdittext extends EditText {

  //values used to fit text
  private static final int PADDING = 1;
  /**
   * Lower bound in pixels for the scan; the loop stops once the size reaches it or goes below, and
   * that path counts as overflow.
   */
  private static final int MIN_TEXT_SIZE = 11;
  /**
   * Pixel step between tried sizes, also added back once when the text overflows.
   */
  private static final int DECREASING_FONT_CONST = 2;

  private float maxTextSize;

  /**
   * Scratch paint used only for measuring, so trial sizes never touch the paint the widget draws
   * with.
   */
  private Paint paint;
  private int parentWidth;

  
  private boolean firstSize = true;
  private boolean needCut = false;
  public FontFitEdittext(final Context context) {
    super(context);
    initialise();
  }

  public FontFitEdittext(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initialise();
  }

  public FontFitEdittext(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    initialise();
  }

  /**
   * Every constructor calls this, so the scratch paint exists before the first measure pass.
   */
  private void initialise() {
    paint = new Paint();
    paint.set(this.getPaint());
  }

  /**
   * Scans sizes in steps of DECREASING_FONT_CONST px from the full view height down, stopping at
   * the first one whose measured text fits inside the padded area. Example: height 40 tries 40,
   * 38, 36 and so on.
   */
  private void refitText(final String text, final int textWidth, final int textHeight) {
    
    // Before layout the sizes can be zero, and measuring against them would find no fitting size
    // and start cutting text.
    if (textWidth <= 0 || textHeight <= 0) {
      return;
    }

    final int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
    final int targetHeight = textHeight - this.getPaddingBottom() - this.getPaddingTop();

    // Copied again on each pass so typeface or style changes made after construction are measured
    // too.
    paint.set(this.getPaint());

    float size;
    for (size = textHeight; size > MIN_TEXT_SIZE; size -= DECREASING_FONT_CONST) {
      final Rect bounds = new Rect();

      paint.setTextSize(size);
      paint.getTextBounds(text, 0, text.length(), bounds);

      // getTextBounds gives the ink box of the glyphs, and both sides must be strictly smaller
      // than the padded area.
      if (bounds.width() < targetWidth && bounds.height() < targetHeight)
        break;
      else {
        // A size that does not fit resets the vertical padding to center a smaller font: view
        // height 60 and size 40 give a top padding of (60 - 40) / 2 = 10.
        int padding = PADDING;
        if (getHeight() > size) {
          padding = (int)((getHeight()-size)/2f);
          Log.d("padding", padding+"");
        }
        this.setPadding(PADDING, padding, PADDING, PADDING);
      }
    }

    // Behaviour for text overflow
    if (size > MIN_TEXT_SIZE) {
      this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    } else {
      // With the cursor inside the text, the character just before it is removed: "abcd" with the
      // cursor at 2 keeps "a" and "cd", giving "acd".
      if(this.getSelectionStart() > 0 && this.getSelectionStart() != this.getText().length()){
        String stringStart = (String)this.getText().toString().subSequence(0, this.getSelectionStart()-1);
        String stringEnd = (String)this.getText().toString().subSequence(this.getSelectionStart(),this.getText().length() );
        stringStart = stringStart.concat(stringEnd);
        this.setText(stringStart);
      } else if(this.getText().length() == 0)
        this.setText(this.getText().subSequence(0, 0));
      else
        this.setText(this.getText().subSequence(0, this.getText().length() - 1));
      // The loop leaves size one step past the last size tried: starting at 40 it ends at 10, so
      // 12 is applied.
      this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size+DECREASING_FONT_CONST);
      // setText moves the cursor, so it is put back at the end of the shortened text.
      this.setSelection(this.getText().length());
    }
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Uses the spec size whatever its mode, so the view claims the full width the parent offers.
    parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int height = this.getMeasuredHeight();
    // Runs after super.onMeasure so getMeasuredHeight already holds this pass's height.
    refitText(this.getText().toString(), parentWidth, height);
    this.setMeasuredDimension(parentWidth, height);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    // A change in height alone is left to onMeasure.
    if (w != oldw) {
      refitText(this.getText().toString(), w, h);
    }
  }
}
