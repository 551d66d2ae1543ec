package unnamed;

/**
 * Drawing surface interface. ImageData.getGraphics returns an implementation that draws into that
 * image's bitmap.
 */
public interface Graphics {
	int getColor();
	void setColor(int rgb);
	void moveTo(int x, int y);
	void fillRect(int x, int y, int w, int h);
	void drawArc(int x1, int y1, int x2, int y2, int a1, int a2);
	void setTextStyle(TextStyle textStyle2);
	void drawImage(ImageData image2, int x, int y, int anchor2);
	void drawImageScaled(ImageData image2, int x, int y, int wContent, int hContent, int vCenter, int hCenter);

	void drawText(String string, int x, int y, int anchor);
	void drawPixels(int[] pixels, int scanLength, int x, int y, int width, int height, boolean processAlpha);
	void save();
	void drawRect(int x, int y, int w, int h);
	int getAlpha();
	void strokeRect(int i, int j, int k, int l);
	int getWidth();
	int getHeight();
	int getDensity();
}
