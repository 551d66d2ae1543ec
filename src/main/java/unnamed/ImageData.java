package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class ImageData {
	private Bitmap bitmap;

	public ImageData(Bitmap image) {
		this.bitmap = image;
	}

    /**
     * Keeps the top-left width by height region; Bitmap.createBitmap throws if this exceeds the
     * source size.
     */
    public static ImageData crop(ImageData cropImage, int width, int height) {
    	return new ImageData(Bitmap.createBitmap(cropImage.bitmap, 0, 0, width, height));
    }

	public final Bitmap getBitmap() {
		return bitmap;
	}
	
	public final void getPixels(int[] rgbData2, int scanLength2, int i, int j, int testWidth2, int testHeight2) {
		// Pixels are written from array offset 0, and scanLength is the row stride.
		bitmap.getPixels(rgbData2, 0, scanLength2, i, j, testWidth2, testHeight2);
	}

	public final int getWidth() {
		return bitmap.getWidth();
	}

	public final int getHeight() {
		return bitmap.getHeight();
	}

	public final Graphics getGraphics() {
		// Drawing changes this bitmap in place, and Canvas requires the bitmap to be mutable.
		Canvas graphics = new Canvas(bitmap);
		AndroidGraphics g = new AndroidGraphics();
		g.setCanvas(graphics);
		return g;
	}	
	
}
