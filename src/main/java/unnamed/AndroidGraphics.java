/*
 * Draws onto an Android Canvas through the Graphics interface, using one Paint that every call
 * reconfigures, so style, color, alignment and font left by one call carry into the next.
 * setCanvas must come before any drawing or clip query, because canvas starts null. Colors are
 * passed as 24-bit RGB and drawn opaque.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public final class AndroidGraphics implements Graphics {
  private Canvas canvas;
  private Paint paint;
  private TextStyle font;
  /**
   * Added to 24-bit RGB values; the low 24 bits are zero, so adding equals OR-ing, e.g. 0x123456
   * becomes 0xFF123456.
   */
  private int alphaMask = 0xFF000000;
  private Rect clipRect;
  public AndroidGraphics() {
    paint = new Paint();
    font = TextStyle.getDefault();
    font.applyTo(paint);
    clipRect = new Rect();
  }
  public final int getColor() {
    // Drops the alpha byte so the result has the same 24-bit form that setColor accepts.
    return paint.getColor() & 0x00FFFFFF;
  }
  public final void setColor(int rgb) {
    paint.setColor(alphaMask + (rgb & 0x00FFFFFF));
  }
  public final void fillCircle(int x, int y) {
    paint.setStyle(android.graphics.Paint.Style.FILL);
    // The box is a fixed 16 by 16 from (x, y), so (x, y) is its top-left corner, not its centre; a
    // full sweep with FILL fills the circle.
    RectF arcRect = new RectF(x, y, x + 16, y + 16);
    canvas.drawArc(arcRect, 0.0f, -360.0f, false, paint);
  }
  public final void drawRect(int x, int y, int width, int height) {
    paint.setStyle(android.graphics.Paint.Style.STROKE);
    // Clearing all flags affects later calls too, since the Paint is shared, until something sets
    // them again.
    paint.setFlags(0);
    Rect rect = new Rect(x, y, x + width, y + height);
    canvas.drawRect(rect, paint);
  }
  public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    paint.setStyle(android.graphics.Paint.Style.STROKE);
    RectF arcRect = new RectF(x, y, x + width, y + height);
    // Canvas measures angles clockwise, so both are negated to turn counter-clockwise; a start of
    // 90 becomes -90, the top of the oval.
    canvas.drawArc(arcRect, -startAngle, -arcAngle, false, paint);
  }
  public final void setTextStyle(TextStyle font) {
    this.font = font;
    this.font.applyTo(paint);
  }
  public final void drawImage(ImageData image, int x, int y, int anchor) {
    int imageRawWidth = image.getWidth();
    int _x = x;
    // Bit 4 keeps x as the left edge and bit 8 makes it the right edge; otherwise the image is
    // centred, e.g. width 20 moves x left by 10. Bits 0x10 and 0x20 do the same vertically.
    if ((anchor & 4) != 0) {
      _x += 0;
    } else
    if ((anchor & 8) != 0) {
      _x += -imageRawWidth;
    } else {
      _x += -(imageRawWidth / 2);
    }
    int _y = y;
    int imageRawHeight = image.getHeight();
    if ((anchor & 0x10) != 0) {
      _y += 0;
    } else
    if ((anchor & 0x20) != 0) {
      _y += -imageRawHeight;
    } else {
      _y += -(imageRawHeight / 2);
    }
    canvas.drawBitmap(image.getBitmap(), _x, _y, paint);
  }
  public final void drawRegion(ImageData image, int x, int y, int width, int height, int dx, int dy) {
    Rect source = new Rect(x, y, x + width, y + height);
    int dx_final = dx + 0;
    int dy_final = dy + 0;
    Rect dst = new Rect(dx_final, dy_final, dx_final + width, dy_final + height);
    canvas.drawBitmap(image.getBitmap(), source, dst, paint);
  }
  public final void setCanvas(Canvas canvas) {
    this.canvas = canvas;
  }
  public final void drawText(String str, int x, int y, int anchor) {
    if ((anchor & 1) != 0)
      paint.setTextAlign(Paint.Align.CENTER);
    else
    if ((anchor & 8) != 0)
      paint.setTextAlign(Paint.Align.RIGHT);
    else
      paint.setTextAlign(Paint.Align.LEFT);
    paint.setStyle(android.graphics.Paint.Style.FILL);
    Paint.FontMetrics mets = paint.getFontMetrics();
    float yOffset;
    // FontMetrics top is negative and bottom positive relative to the baseline. With top -20,
    // bottom 5 and leading 0, top alignment adds 20, bottom alignment subtracts 5, and centring
    // gives 20 - 25/2 = 7.5, which Math.ceil rounds up to 8.
    if ((anchor & 0x20) != 0) {
      // Bottom aligned
      yOffset = -mets.bottom + mets.leading;
    } else
    if ((anchor & 0x40) != 0) {
      // Baseline
      yOffset = 0;
    } else
    if ((anchor & 2) != 0) {
      // VCentered
      float acscentCentroid = -mets.top;
      float descentCentroid = -mets.top + mets.bottom;
      yOffset = acscentCentroid - (mets.leading + descentCentroid) / 2;
    } else {
      // Top aligned
      yOffset = -mets.top;
    }
    y += (int)Math.ceil(yOffset);
    canvas.drawText(str, x, y, paint);
  }
  public final void drawPixels(int[] pixels, int scanlength, int x, int y, int width, int height, boolean transparency) {
    canvas.drawBitmap(pixels, 0, scanlength, x, y, width, height, transparency, paint);
  }
  public final void setDarkGray() {
    paint.setColor(alphaMask + (0x404040));
  }
  public final void fillRect(int x, int y, int width, int height) {
    paint.setStyle(android.graphics.Paint.Style.FILL);
    Rect rect = new Rect(x, y, x + width, y + height);
    canvas.drawRect(rect, paint);
  }
  public final int getClipWidth() {
    // Reuses one Rect and queries the canvas on each call, so the result follows any clip change.
    canvas.getClipBounds(clipRect);
    return clipRect.width();
  }
  public final void drawLine(int x1, int y1, int x2, int y2) {
    canvas.drawLine(x1, y1, x2, y2, paint);
  }
  public final int getClipHeight() {
    canvas.getClipBounds(clipRect);
    return clipRect.height();
  }
  public final int getClipX() {
    canvas.getClipBounds(clipRect);
    return clipRect.left;
  }
  public final int getClipY() {
    canvas.getClipBounds(clipRect);
    return clipRect.top;
  }
  public final String toString() {
    return "AndroidGraphics" + hashCode() + "(" + canvas + ")";
  }
}
