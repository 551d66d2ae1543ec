package unnamed;

/**
 * Theme colour used for field frames and as the default text colour. loadColors copies it from the
 * ThemeColors2 palette, so ThemeColors2.init must have run first.
 */
public final class ThemeColors {

	public static int borderColor;

	public static void loadColors() {
		borderColor = ThemeColors2.colorAt(4);
	}

	/**
	 * Margin 0 draws nothing. Otherwise an outline is drawn inset by margin on each side.
	 */
	public static void drawFrame(Graphics g, int w, int h, int margin) {
		if (margin > 0) {
			g.setColor(borderColor);
			// fillRect strokes the outline in AndroidGraphics.
			g.fillRect(margin, margin, w - (margin << 1) - 1, h - (margin << 1) - 1);
		}
	}
}
