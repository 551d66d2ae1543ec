/*
 * Wraps an Android Bitmap for pixel reads, sizing, cropping and drawing through the Graphics
 * interface.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class ImageData {
	private Bitmap bitmap;

	public ImageData(Bitmap image) {
		this.bitmap = image;
	}

    /**
     * Copies the top-left region of the given width and height; Bitmap.createBitmap throws if that
     * region exceeds the source.
     */
    public static ImageData crop(ImageData image, int width, int height) {
    	return new ImageData(Bitmap.createBitmap(image.bitmap, 0, 0, width, height));
    }

	public final Bitmap getBitmap() {
		return bitmap;
	}
	
	public final void getPixels(int[] pixels, int scanLength, int x, int y, int width, int height) {
		bitmap.getPixels(pixels, 0, scanLength, x, y, width, height);
	}

	public final int getWidth() {
		return bitmap.getWidth();
	}

	public final int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * Each call makes a new Canvas over the same bitmap, so drawing changes this image; Canvas
	 * requires the bitmap to be mutable.
	 */
	public final Graphics getGraphics() {
		Canvas canvas = new Canvas(bitmap);
		AndroidGraphics g = new AndroidGraphics();
		g.setCanvas(canvas);
		return g;
	}	
	
}
