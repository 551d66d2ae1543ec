/*
 * Drawing surface contract: colour, shapes, arcs, text and images placed by anchor, raw pixel
 * arrays, and clip bounds. ImageData.getGraphics returns an AndroidGraphics that draws on a Canvas
 * over the image's bitmap.
 */
package unnamed;

public interface Graphics {
	int getColor();
	void setColor(int rgb);
	void fillCircle(int x, int y);
	void drawRect(int x, int y, int w, int h);
	void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);
	void setTextStyle(TextStyle style);
	void drawImage(ImageData image, int x, int y, int anchor);
	void drawRegion(ImageData image, int x, int y, int width, int height, int dx, int dy);

	void drawText(String string, int x, int y, int anchor);
	void drawPixels(int[] pixels, int scanLength, int x, int y, int width, int height, boolean processAlpha);
	void setDarkGray();
	void fillRect(int x, int y, int w, int h);
	int getClipWidth();
	void drawLine(int x1, int y1, int x2, int y2);
	int getClipHeight();
	int getClipX();
	int getClipY();
}
