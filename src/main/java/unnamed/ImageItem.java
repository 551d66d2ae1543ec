/*
 * Form item that shows a fixed bitmap in an ImageView.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

public final class ImageItem extends FormItem {

	private ImageView imageView;
	private ImageData image;
	
	public ImageItem(String label, ImageData i) {
		super(label);
		// 17155 is 0x4303: alignment 3 (centred), plus bits 0x100 and 0x200, which make Form place
		// the image on a row of its own.
		setFlags(17155);
		image = i;
	}

	@Override
	protected final View createContentView() {
		imageView = new ImageView(AndroidPlatform.context);
		imageView.setImageBitmap(image.getBitmap());
    	applyLayout(imageView, getFlags());
    	return imageView;
	}

}
