package unnamed;

import android.content.Context;
import android.content.res.TypedArray;

public final class ThemeColors {

	public static final int[] palette = new int[6];

	/**
	 * Indices of 6 or more return 0xFF0000, which has no alpha byte.
	 */
	public static int colorAt(int index) {
		return index < 6 ? palette[index] : 0xFF0000;
	}

	public static void init(Context ctx) {
		TypedArray themeArray = ctx.obtainStyledAttributes(
			android.R.style.Theme,
			new int[] {
				android.R.attr.colorBackground,
				android.R.attr.colorForeground,
				android.R.attr.colorForegroundInverse
			}
		);

		// Reads slots from the platform default Theme. The second argument is the value used when
		// an attribute is absent.
		palette[0] = themeArray.getColor(0, 0); // background, default black
		palette[1] = themeArray.getColor(1, 0xFFFFFF); // foreground, default white
		palette[3] = themeArray.getColor(2, 0xCCCCCC); // inverted fg, default gray
		// XOR keeps the background's alpha. 0xFF000000 gives 0xFFCCCCCC.
		palette[2] = palette[0] ^ 0xCCCCCC; // derived from background
		palette[4] = palette[1]; // same as fg
		palette[5] = palette[1]; // same as fg

		themeArray.recycle();
	}

	/**
	 * Theme colour used for field frames and as the default text colour. loadColors copies it from
	 * the palette, so init must have run first.
	 */
	public static int borderColor;

	public static void loadColors() {
		borderColor = colorAt(4);
	}

	/**
	 * Margin 0 draws nothing. Otherwise an outline is drawn inset by margin on each side.
	 */
	public static void drawFrame(Graphics g, int w, int h, int margin) {
		if (margin > 0) {
			g.setColor(borderColor);
			g.drawRect(margin, margin, w - (margin << 1) - 1, h - (margin << 1) - 1);
		}
	}
}
