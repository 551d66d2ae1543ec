/*
 * Draws a metronome screen and turns its keys and touch gestures into calls on a Metronome
 * controller. paint rebuilds the button layout whenever buttonBounds is empty. That happens after
 * dirty is set by invalidate, onOpen, setStatus(null), a mode change, or a change in the
 * controller's concert A, visual or idle-visual flags. At controller mode 1 it lays out a 3 by 4
 * keypad grid; otherwise layoutButtons lays out labelled rows with decrease and increase icons.
 * The upper area shows the beat display, drawn either by the shared static BeatTimer or as bars
 * from the controller's beat pattern; key presses and touch areas all end in onRepeat, which maps
 * row button ids to keypad codes 7 to 18, acts on the controller and then calls setMode and
 * repaint. The static beatAnimation and pendingBeatPattern are shared by all instances:
 * canShowAllBeats creates the animation lazily, while the constructor, setBeatPattern, invalidate,
 * onOpen and paint stop and drop it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MetronomeScreen extends KeyHandler
{
	/**
	 * Last pattern given to setBeatPattern. canShowAllBeats builds a BeatTimer from it only when
	 * isTuplet() holds, and paint holds back the bar display while a tuplet pattern has no
	 * animation yet.
	 */
	private static BeatPattern pendingBeatPattern;

	/**
	 * When non-null, drawDisplay hands the whole beat display to it instead of drawing bars; paint
	 * discards it once its height no longer equals half the screen height.
	 */
	private static BeatTimer beatAnimation;

	private static int instanceCount = 0;

	private int frameCount;

	private static TextStyle boldFont;

	private static TextStyle smallFont;

	private static TextStyle boldSmallFont;

	static TextStyle plainFont;

	private static TextStyle[] fonts;

	private static int whiteColor;

	private static int grayColor;

	private static String backgroundPath;

	private static int redColor;

	/**
	 * Fill for the background, the display box and the space above each bar; set only once, to
	 * whiteColor, in the constructor.
	 */
	private int highlightColor;

	/**
	 * Colours for additive beat groups in drawDisplay, taken by group index modulo the array
	 * length, so a fifth group reuses the first colour.
	 */
	static final int[] palette;

	private static ExpandableImage backgroundSprite;

	public static int defaultWidth;

	public static int defaultHeight;

	private ImageData keypadCellIcon;

	private ImageData metronomeIcon;

	private ImageData decreaseIcon;

	private ImageData increaseIcon;

	private ImageData beatDetectIcon;

	/**
	 * Last controller mode seen. Starting at -1 makes the first comparison in paint, onRepeat or
	 * canShowAllBeats mark the layout dirty.
	 */
	private int lastLevel;

	/**
	 * Text that paint shows in place of the rows, or inside the display box in visual mode; set by
	 * setMessage.
	 */
	private String statusText;

	/**
	 * Tempo step sizes for keys 8 and 10, picked by stepIndex.
	 */
	private static final int[] tempoSteps;

	/**
	 * Static, so shared across instances. Outside the keypad level onRepeat sets it to 0 or 1 from
	 * the press and repeat counts, and at the keypad level key 9 cycles it from 0 to 2; drawKeypad
	 * shows stepIndex + 1 minus or plus signs.
	 */
	private static int stepIndex;

	/**
	 * Concert A step sizes for keys 8 and 10 in pitch adjust mode, picked by pitchStepIndex.
	 */
	private static final int[] pitchSteps;

	/**
	 * Index into pitchSteps. The constructor starts it at 2, so the first step is 50.
	 */
	private int pitchStepIndex;

	private int width;

	private int height;

	/**
	 * Height of the beat display area: half the screen, or the full height during a full-screen
	 * flash.
	 */
	private int halfHeight;

	private int headerHeight;

	/**
	 * Top of the control rows: the header height in normal mode, or halfHeight + 10 in visual or
	 * concert A mode.
	 */
	private int footerTop;

	private int cellWidth;

	private int cellHeight;

	private int gap;

	/**
	 * Screen width at construction. onEventEnd divides swipe speed by it, so the speed thresholds
	 * scale with the screen.
	 */
	private int scale;

	/**
	 * Icon edge length. It starts at 80 percent of the width, is replaced in paint by the decrease
	 * icon's width on devices without a touchscreen, and is shrunk by layoutButtons to fit beside
	 * the labels.
	 */
	private int iconSize;

	/**
	 * Maps Integer button ids to the Rectangle they are drawn in. An empty map is the signal for
	 * paint to lay out again; a dirty layout replaces it with a new empty one.
	 */
	private Hashtable buttonBounds;

	/**
	 * Mirror of controller.isConcertAMode(), refreshed in paint; a change marks the layout dirty.
	 */
	private boolean pitchAdjust;

	/**
	 * Mirror of controller.isVisualMode(), refreshed in paint; a change marks the layout dirty.
	 */
	private boolean visualMode;

	/**
	 * Title and percent for the demo box that paint draws while superIsLicensed() holds; both are
	 * set by setStatus.
	 */
	private String demoTitle;

	private int demoProgress;

	/**
	 * Font that layoutButtons picks for the row labels; drawRows draws with it.
	 */
	private TextStyle currentFont;

	/**
	 * Width of the sample label "Volume 100" in currentFont; drawRows shortens the beats label to
	 * fit it.
	 */
	private int labelWidth;

	/**
	 * Row ids shown outside the keypad level. Each id has its two low bits clear, so id | 2 names
	 * the row's decrease button and id | 1 its increase button.
	 */
	private int[] buttonIds;

	/**
	 * Row id currently selected, -1 until layoutButtons picks one. Keyboard left and right act on
	 * this row.
	 */
	private int selectedId;

	/**
	 * Set when the layout must be rebuilt. paint consumes it by emptying buttonBounds and clearing
	 * the touch events.
	 */
	private boolean dirty;

	private Metronome controller;

	private ImageData musicIcon;

	private TextStyle baseFont;

	/**
	 * Mirror of controller.isIdleVisual(). While it is true, the display takes the whole height,
	 * no rows are drawn and flashBeat repaints everything.
	 */
	private boolean fullScreenFlash;

	/**
	 * For each TextStyle, a Hashtable from a string to its Integer width; filled by textWidth.
	 */
	private Hashtable textWidthCache;

	/**
	 * Caches keypad cell labels by Integer id for drawKeypad.
	 */
	private Hashtable keyLabels;

	/**
	 * Builds the shared fonts and colours once. fonts lists the row label candidates in the order
	 * layoutButtons tries them.
	 */
	static
	{
		boldFont = TextStyle.create(1, 16);
		smallFont = TextStyle.create(1, 0);
		boldSmallFont = TextStyle.create(1, 8);
		plainFont = TextStyle.create(0, 8);
		fonts = new TextStyle[] { boldFont, smallFont, boldSmallFont, plainFont };
		plainFont.getLineHeight();
		whiteColor = 16777215;
		grayColor = 13421823;
		backgroundPath = "/images/blackBack.png";
		redColor = 16711680;
		palette = new int[] { 4210864, 11550784, 10066431, 16751001 };
		backgroundSprite = null;
		defaultWidth = 64;
		defaultHeight = 60;
		tempoSteps = new int[] { 1, 2, 3 };
		stepIndex = 1;
		pitchSteps = new int[] { 1, 10, 50, 100 };
	}

	/**
	 * Sets per-screen defaults and stops any BeatTimer left by an earlier screen, since
	 * beatAnimation is static. No layout is computed here; it waits for paint.
	 */
	public MetronomeScreen(Metronome controller)
	{
		this.frameCount = 0;
		this.highlightColor = whiteColor;
		this.keypadCellIcon = null;
		this.metronomeIcon = null;
		this.decreaseIcon = null;
		this.increaseIcon = null;
		this.beatDetectIcon = null;
		this.lastLevel = -1;
		this.statusText = null;
		this.gap = 3;
		this.pitchStepIndex = 2;
		this.selectedId = -1;
		++instanceCount;
		this.setTitle("Metronome");
		this.controller = controller;

		if (beatAnimation != null)
		{
			beatAnimation.stop();
			beatAnimation = null;
		}

		this.scale = this.getWidth();
		// A 240 px wide screen starts with iconSize 192; paint and layoutButtons reduce it later.
		this.iconSize = this.scale * 8 / 10;
		this.visualMode = false;
		this.textWidthCache = new Hashtable();
		this.keyLabels = new Hashtable();
	}

	public static boolean isOpaque()
	{
		return true;
	}

	/**
	 * Builds the row layout for every mode except the keypad: it chooses the row ids, keeps or
	 * resets the selection, picks a font, sizes the icons and registers touch areas. paint calls
	 * it with buttonBounds empty, so the icon rectangles stored here are the only entries drawRows
	 * will find.
	 */
	private void layoutButtons()
	{
		boolean visualMode = this.controller.isVisualMode();
		boolean concertA = this.controller.isConcertAMode();
		boolean touchscreen = super.hasTouchscreen();
		// Concert A shows only the volume row, visual mode drops the volume row, and every other
		// mode shows all four rows.
		if (concertA)
		{
			this.buttonIds = new int[] { 32528 };
		}
		else if (visualMode)
		{
			this.buttonIds = new int[] { 32516, 32520, 32544 };
		}
		else
		{
			this.buttonIds = new int[] { 32516, 32528, 32520, 32544 };
		}

		// Keeps the previous selection if that id is still among the rows.
		boolean found = false;
		for (int index = 0; index < this.buttonIds.length; ++index)
		{
			if (this.selectedId == this.buttonIds[index])
			{
				found = true;
				break;
			}
		}

		// While superIsLicensed() holds, the volume row is selected even when it is not among the
		// rows.
		if (this.controller.superIsLicensed())
		{
			this.selectedId = 32528;
			found = true;
		}

		if (!found)
		{
			this.selectedId = this.buttonIds[0];
		}

		// detectX and detectY start at the far corner. On a touchscreen they move to the detect
		// row's left icon, and they bound the touch area added at the end.
		int detectX = this.width;
		int detectY = this.height;
		int rowY = this.footerTop;
		int count = this.buttonIds.length;
		// Rows share the space below footerTop minus a 10 px margin. For height 320, footerTop 56
		// and four rows, each row is (320 - 56 - 10) / 4 = 63 px.
		int rowHeight = (this.height - rowY - 10) / count;

		// pick the first font whose line fits a row and whose label leaves room for the icons
		for (int index = 0; index < fonts.length; ++index)
		{
			this.currentFont = fonts[index];
			if (this.currentFont.getLineHeight() <= rowHeight)
			{
				this.labelWidth = this.currentFont.measureWidth("Volume 100");
				// The shift doubles the sum, leaving room for an icon, a 10 px margin and the gap
				// on each side. With iconSize 40 and gap 3, the label may be at most width - 106
				// px.
				if (this.labelWidth + (this.iconSize + 10 + this.gap << 1) <= this.width)
				{
					break;
				}
			}
		}

		// labelWidth stays 0 only while no measurement has happened, that is when no font has yet
		// passed the line height test; the last font tried is then measured anyway.
		if (this.labelWidth == 0)
		{
			this.labelWidth = this.currentFont.measureWidth("Volume 100");
		}

		// Space left on each side of the label after the gap and a 10 px margin. For width 240 and
		// label width 134 it is (240 - 134) / 2 - 3 - 10 = 40, and iconSize is cut to that if it
		// is larger.
		int sideSpace = (this.width - this.labelWidth) / 2 - this.gap - 10;
		if (sideSpace < this.iconSize)
		{
			this.iconSize = sideSpace;
		}

		// Centres the icon in its side space, 10 px in from the edge.
		int left = (sideSpace - this.iconSize) / 2 + 10;
		this.currentFont.getLineHeight();
		// Touch areas are added only when none are registered, so the events that paint clears on
		// a dirty layout are rebuilt here once.
		if (this.getTouchAreas().size() == 0)
		{
			// Buttons are square icons unless the row is too short, and they leave gap px free
			// between rows.
			int buttonHeight = Math.min(this.iconSize, rowHeight - this.gap);

			for (int index = 0; index < count; ++index)
			{
				int id = this.buttonIds[index];
				// The direction is encoded in the low bits: | 2 decreases and | 1 increases.
				int decreaseId = id | 2;
				int increaseId = id | 1;
				int iconX;
				// On a touchscreen, the detect icons sit beside the centred "Detect" text rather than
				// at the row edges.
				if (touchscreen && id == 32544)
				{
					iconX = (this.width - this.currentFont.measureWidth("Detect")) / 2 - this.iconSize - 3;
					detectY = rowY;
					detectX = iconX;
				}
				else
				{
					iconX = left;
				}

				// Icon buttons keep their bounds for drawRows and get 10 px of extra touch
				// area left, right and below.
				this.putButton(decreaseId, iconX, rowY, this.iconSize, buttonHeight, 10, 10, 10, true);
				// The increase button mirrors the decrease button around the vertical centre line.
				this.putButton(increaseId, this.width - iconX - this.iconSize, rowY, this.iconSize, buttonHeight, 10, 10, 10, true);
				// The label button spans the row between the margins and is not remembered, so
				// drawRows finds only the icon ids.
				this.putButton(id, left, rowY, this.width - (left << 1), buttonHeight, 0, 0, 10, false);
				rowY += rowHeight;
			}

			if (touchscreen)
			{
				// On a touchscreen, the header acts as 32511, which onRepeat maps to code 12, the
				// play toggle. Everything below the detect row acts as 7.
				this.putButton(32511, 0, 0, this.width, this.footerTop, 0, 0, 0, false);
				this.putButton(7, detectX, detectY, this.width - (detectX << 1), this.height - detectY, 0, 0, 0, false);
			}
		}
	}

	/**
	 * Returns the width of text in style. Results for strings of up to 20 characters are cached
	 * per style; longer strings are measured on each call and not stored. The cache is never
	 * emptied, so every distinct short string stays in it.
	 */
	private int textWidth(TextStyle style, String text)
	{
		int width;
		if (text.length() <= 20)
		{
			Hashtable widths = (Hashtable) this.textWidthCache.get(style);
			Integer cached;
			if (widths == null)
			{
				widths = new Hashtable();
				this.textWidthCache.put(style, widths);
				cached = null;
			}
			else
			{
				cached = (Integer) widths.get(text);
			}

			if (cached == null)
			{
				cached = new Integer(style.measureWidth(text));
				widths.put(text, cached);
			}

			width = cached.intValue();
		}
		else
		{
			width = style.measureWidth(text);
		}
		return width;
	}

	/**
	 * Returns image cropped to at most w by h and never larger than the image itself. Any
	 * Throwable, such as the NullPointerException from a null image, is caught and null is
	 * returned; drawKeypad then keeps drawing filled cells and tries the crop again on its next
	 * draw.
	 */
	private static ImageData cropImage(int w, int h, ImageData image)
	{
		int imageWidth = 0;
		int imageHeight = 0;
		ImageData scaled = null;

		try
		{
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			scaled = ImageData.crop(image, Math.min(w, imageWidth), Math.min(h, imageHeight));
		}
		catch (Throwable error)
		{
			;
		}

		return scaled;
	}

	/**
	 * Draws a box grown by padding on every side and returns the adjusted bounds. width and height
	 * become inclusive extents, so the fill is one pixel wider than width: x 10, width 20 and
	 * padding 3 give x 7, width 25 and a fill 26 px wide. filled decides whether backColor is
	 * painted before the edge.
	 */
	public static Rectangle drawBevelBox(Graphics graphics, int x, int y, int width, int height, int backColor, boolean filled, int thickness, int edgeColor, int padding)
	{
		width += padding * 2 - 1;
		height += padding * 2 - 1;
		x -= padding;
		y -= padding;
		graphics.setColor(backColor);
		if (filled)
		{
			graphics.fillRect(x, y, width + 1 + 0, height + 1 + 0);
		}

		// Thickness 1 outlines the box in edgeColor. Any other thickness draws that many nested edge
		// lines, with top and left in one tone and bottom and right in another, each OR'd with edgeColor.
		if (thickness == 1)
		{
			graphics.setColor(edgeColor);
			graphics.drawRect(x, y, width, height);
		}
		else
		{
			for (int step = 0; step < thickness; ++step)
			{
				graphics.setColor(4473924 | edgeColor);
				graphics.drawLine(x + step, y + step, x + width - step, y + step);
				graphics.drawLine(x + step, y + step, x + step, y + height - step);
				graphics.setColor(13421772 | edgeColor);
				graphics.drawLine(x + width - step, y + height - step, x + width - step, y + step);
				graphics.drawLine(x + width - step, y + height - step, x + step, y + height - step);
			}
		}

		return new Rectangle(x, y, width, height);
	}

	private Rectangle drawText(Graphics graphics, TextStyle font, int centerX, int centerY, int boxColor, int textColor, String text)
	{
		return this.drawTextWithValue(graphics, font, centerX, centerY, boxColor, textColor, text, null);
	}

	/**
	 * Draws centred, possibly multi-line text, with value.toString() as an extra last line, and
	 * returns the block's bounds. A bevelled box is drawn behind the text only when boxColor
	 * differs from textColor; callers pass equal colours to get plain text.
	 */
	private Rectangle drawTextWithValue(Graphics graphics, TextStyle font, int centerX, int centerY, int boxColor, int textColor, String text, Object value)
	{
		Vector lines = new Vector();

		int start = 0;
		int newline;
		while ((newline = text.indexOf('\n', start)) != -1)
		{
			lines.addElement(text.substring(start, newline));
			start = newline + 1;
		}

		lines.addElement(text.substring(start));
		if (value != null)
		{
			lines.addElement(value.toString());
		}

		int lineCount = lines.size();
		int[][] positions = new int[lineCount][2];
		int maxWidth = 0;
		int minX = Integer.MAX_VALUE;
		int lineHeight = font.getLineHeight();
		this.baseFont.getLineHeight();
		// Centres the block vertically: three 12 px lines around y 100 start at 100 - (36 + 1) / 2
		// = 82.
		int lineY = centerY - (lineHeight * lineCount + 1) / 2;

		for (int index = 0; index < lineCount; ++index)
		{
			String line = (String) lines.elementAt(index);
			int lineWidth;
			if (index == lineCount - 1 && value instanceof Integer)
			{
				// reserve room for the widest digits so the box does not jump while the number changes
				int length = line.length();
				StringBuffer digits = new StringBuffer(length);

				for (int digit = 0; digit < length; ++digit)
				{
					digits.append('9');
				}

				lineWidth = this.textWidth(font, digits.toString());
			}
			else
			{
				lineWidth = this.textWidth(font, line);
			}

			// Widths are rounded up to an even number so that centerX - lineWidth / 2 centres
			// exactly; a 37 px line is treated as 38 px.
			lineWidth += lineWidth % 2 == 0 ? 0 : 1;
			if (lineWidth > maxWidth)
			{
				maxWidth = lineWidth;
			}

			int lineX = centerX - lineWidth / 2;
			if (lineX < minX)
			{
				minX = lineX;
			}

			positions[index][0] = lineX;
			positions[index][1] = lineY;
			lineY += lineHeight;
		}

		int totalHeight = lineHeight * lineCount;
		Rectangle bounds;
		if (boxColor != textColor)
		{
			// The box starts at the leftmost line and the first line's top, and maxWidth makes it
			// as wide as the widest line.
			bounds = drawBevelBox(graphics, minX, positions[0][1], maxWidth, totalHeight, boxColor, true, 2, grayColor, 3);
		}
		else
		{
			bounds = new Rectangle(minX, positions[0][1], maxWidth, totalHeight);
		}

		for (int index = 0; index < lineCount; ++index)
		{
			graphics.setTextStyle(font);
			graphics.setColor(textColor);
			int lineX = positions[index][0];
			graphics.drawText((String) lines.elementAt(index), lineX, positions[index][1], 20);
		}

		return bounds;
	}

	/**
	 * Registers a touch area for id and, when remember is true, stores the unpadded bounds in
	 * buttonBounds for drawing. The touch area grows by padLeft to the left, padRight to the right
	 * and padBottom downward; its top edge does not move.
	 */
	private void putButton(int id, int x, int y, int width, int height, int padLeft, int padRight, int padBottom, boolean remember)
	{
		if (remember)
		{
			Rectangle bounds = new Rectangle(x, y, width, height);
			this.buttonBounds.put(new Integer(id), bounds);
		}

		this.addEvent(id, x + 0 - padLeft, y + 0 + 0, width + padRight + padLeft, height + 0 + padBottom);
	}

	private static void drawBrand(Graphics graphics, int x, int y)
	{
		graphics.setTextStyle(plainFont);
		graphics.setColor(grayColor);
		graphics.drawText("Examplesoft", x, y, 24);
	}

	private void drawButtonLabel(Graphics graphics, int key, String label)
	{
		this.drawButtonLabelWithValue(graphics, key, label, null);
	}

	/// <summary>
	/// draw button label with value
	/// </summary>
	/// <param name="graphics">drawing canvas</param>
	/// <param name="key">id of the button</param>
	/// <param name="label">label text</param>
	/// <param name="value">matching value</param>
	private void drawButtonLabelWithValue(Graphics graphics, int key, String label, Object value)
	{
		Rectangle bounds = (Rectangle) this.buttonBounds.get(new Integer(key));

		// Ids without stored bounds draw nothing. On the keypad level all twelve cells are stored.
		if (bounds != null)
		{
			int buttonWidth = bounds.width;
			int buttonHeight = bounds.height;
			int centerX = bounds.x + buttonWidth / 2;
			int centerY = bounds.y + buttonHeight / 2;
			// isKeyActive, not the row selection, decides which of the two colours the label gets.
			boolean selected = this.isKeyActive(key);
			int buttonColor = !selected ? 8421631 : 255;
			TextStyle font = boldFont;
			// A value adds a second line, so the font drops to boldSmallFont when two bold lines
			// would not fit the cell height. Without a value, labels wider than the cell minus 4
			// px, or longer than 3 characters, also use boldSmallFont.
			if (value != null)
			{
				if (font.getLineHeight() * 2 > this.cellHeight)
				{
					font = boldSmallFont;
				}
			}
			else if (font == boldFont && (this.textWidth(boldFont, label) > this.cellWidth - 4 || label.length() > 3))
			{
				font = boldSmallFont;
			}

			// The key being held is outlined 5 px outside its bounds.
			if (key == this.repeatKey)
			{
				drawBevelBox(graphics, bounds.x, bounds.y, buttonWidth, buttonHeight, 255, false, 2, 255, 5);
			}

			if (label.length() > 0)
			{
				this.drawTextWithValue(graphics, font, centerX, centerY, buttonColor, buttonColor, label, value);
			}
			else
			{
				int halfW = buttonWidth / 2 - 5;
				int halfH = buttonHeight / 2 - 5;
				graphics.setColor(255);
				// Key 12, play, is drawn as a filled circle that is red when the key is active.
				if (key == 12)
				{
					graphics.setColor(!selected ? 16744576 : redColor);
					graphics.fillCircle(centerX - 8, centerY - 8);
					graphics.setColor(255);
					graphics.drawArc(centerX - 8, centerY - 8, 16, 16, 0, 360);
					graphics.drawArc(centerX - 8 + 1, centerY - 8 + 1, 14, 14, 0, 360);
				}
				else if (key == 11 || key == 13)
				{
					int volume = this.controller.getVolume();
					// 45 and 43 are the characters '-' and '+', drawn in the upper part of the
					// cell, right of centre.
					int sign = key == 11 ? 45 : 43;
					int textHeight = font.getLineHeight();
					graphics.setTextStyle(font);
					graphics.drawText(String.valueOf((char) sign), centerX + this.cellWidth * 1 / 4, (buttonHeight - textHeight) / 2 + bounds.y, 17);
					int size = Math.min(halfW, halfH * 2);
					int baseX = centerX - size;
					int baseY = centerY + size / 2;
					int stepWidth = Math.max(size / 10, 4);

					// volume ramp drawn as vertical lines, filled up to the current volume
					for (int column = 0; column < size; ++column)
					{
						// size * column / size is just column. Rounding it down to a multiple of
						// stepWidth gives a staircase ramp: with stepWidth 4, column 13 is 12 px
						// tall.
						int lineHeight = size * column / size;
						lineHeight = lineHeight / stepWidth * stepWidth;
						int lineX = baseX + column;
						// Columns past the volume percentage are dimmed. With size 40 and volume
						// 50, columns 0 to 20 are lit, because 20 * 100 / 40 = 50 is not above 50.
						if (column * 100 / size > volume)
						{
							graphics.setColor(8421631);
						}
						else
						{
							graphics.setColor(255);
						}

						graphics.drawLine(lineX, baseY, lineX, baseY - lineHeight);
					}
				}
			}
		}
	}

	/**
	 * Draws the beat display in the upper area. With a BeatTimer it delegates entirely; otherwise
	 * it draws a single flashing box or one bar per beat, with the current beat's bar raised.
	 */
	private void drawDisplay(Graphics graphics, boolean tight)
	{
		int areaWidth = this.width;
		int areaHeight = this.halfHeight;
		int boxWidth = this.width - 20;
		int boxHeight = this.halfHeight - 20;
		if (beatAnimation != null)
		{
			beatAnimation.draw(graphics, tight);
		}
		else
		{
			int beatCount = this.controller.readByte(0);
			int beat = this.controller.getBeatCounter();
			BeatPattern pattern = this.controller.getBeatPattern();
			int[] numbers;
			int[] colors;
			// For an additive pattern each beat takes its group's colour and a number that
			// restarts at 1 in each group. Groups {3, 2} give the numbers 1, 2, 3, 1, 2, with
			// palette[0] for the first three beats and palette[1] for the last two.
			if (pattern != null)
			{
				beatCount = pattern.getTotal();
				int[] groups = pattern.getAdditiveBeats();
				// With no additive groups nothing is drawn at all.
				if (groups == null)
				{
					return;
				}

				colors = new int[beatCount];
				numbers = new int[beatCount];
				int position = 0;

				for (int group = 0; group < groups.length; ++group)
				{
					int color = palette[group % palette.length];

					for (int index = 0; index < groups[group]; ++index, ++position)
					{
						colors[position] = color;
						numbers[position] = index + 1;
					}
				}
			}
			else
			{
				// Without a pattern, readByte(0) gives the beat count and every bar uses
				// palette[0], because the colour lookup falls back to index 0.
				colors = new int[] { palette[0] };
				numbers = null;
			}

			int current;
			// Counts below 2 are drawn as a single box.
			if (beatCount < 2)
			{
				current = 0;
				beatCount = 1;
			}
			else
			{
				current = beat % beatCount;
			}

			if (beatCount == 1)
			{
				// The single box swaps its fill and text colours on every beat, and the beat
				// number shows once beat is above 0.
				boolean even = beat % 2 == 0;
				drawBevelBox(graphics, 7, 7, boxWidth + 6, boxHeight + 6, even ? whiteColor : 102, true, 2, 0, 0);
				graphics.setColor(even ? 102 : whiteColor);
				if (beat > 0)
				{
					graphics.setTextStyle(boldFont);
					graphics.drawText(String.valueOf(beat), this.width / 2, boxHeight / 2 + 10, 0x40 | 0x1);
				}
			}
			else
			{
				drawBevelBox(graphics, 7, 7, boxWidth + 6, boxHeight + 6, this.highlightColor, true, 2, 0, 0);
				int usableWidth = areaWidth + 0 - 20;
				int bottom = areaHeight + 0 - 10;
				// bar positions are kept in tenths of a pixel
				int spacing = usableWidth * 10 / (beatCount * 2 - 1) << 1;
				int rounded = BeatTimer.roundToTens(spacing / 2 + 1);
				// The bar width is at least 1 and at most 25 px.
				int barWidth = Math.min(rounded <= 0 ? 1 : rounded, 25);
				// Bars other than the current one start at 7/8 of the area's height; the current
				// bar starts near the top.
				int barTop = bottom * 7 / 8;
				// barX starts where the row of bars is centred within the 10 px margins, and is
				// then scaled to tenths.
				int barX = ((usableWidth - ((beatCount - 1) * spacing / 10 + barWidth)) / 2 + 10) * 10;
				int currentTop = 10;
				TextStyle numberFont = plainFont;
				boolean numbersFit = true;
				// If the beat count does not fit inside a bar, only the current bar shows its
				// number, and that bar starts one bold line lower to make room.
				if (numberFont.measureWidth(String.valueOf(beatCount)) > barWidth - 2)
				{
					numbersFit = false;
					currentTop = boldFont.getLineHeight() + 10;
				}

				graphics.setTextStyle(plainFont);

				for (int index = 0; index < beatCount; ++index)
				{
					boolean isCurrent = index == current;
					int top = isCurrent ? currentTop : barTop;
					int x = BeatTimer.roundToTens(barX);
					graphics.setColor(this.highlightColor);
					// Paints highlightColor above the bar, over whatever was drawn there before.
					graphics.fillRect(x, 10, barWidth, top - 10);
					int color = colors[index >= colors.length ? 0 : index];
					// Bars other than the current one use the group colour OR'd with 13421772; the
					// current bar keeps the plain group colour.
					int textColor = color | 13421772;
					graphics.setColor(isCurrent ? color : textColor);
					graphics.fillRect(x, top, barWidth, bottom - top);
					String text;
					if (!numbersFit && !isCurrent)
					{
						textColor = 0;
						text = null;
					}
					else
					{
						// Numbers come from the pattern's count within each group, or run from 1
						// upward when there is no pattern.
						text = "" + (numbers == null ? index + 1 : numbers[index]);
						if (numbersFit)
						{
							if (isCurrent)
							{
								textColor = this.highlightColor;
							}
						}
						else
						{
							textColor = color;
						}
					}

					if (text != null)
					{
						graphics.setColor(textColor);
						graphics.drawText(text, (barWidth >> 1) + x, 10, 17);
					}

					barX += spacing;
				}
			}
		}
	}

	/**
	 * Draws the given rows: an icon for each row's decrease and increase buttons, then the row's
	 * centred label. Positions come from the icon rectangles stored by layoutButtons, so a row
	 * whose icon buttons are not in buttonBounds gets no label.
	 */
	private void drawRows(Graphics graphics, int[] rowIds)
	{
		for (int num = 0; num < rowIds.length; num++)
		{
			int id = rowIds[num];
			boolean selected = id == this.selectedId;
			boolean touchscreen = super.hasTouchscreen();
			int centerY = -1;

			for (int side = 0; side < 2; side++)
			{
				int buttonId;
				ImageData icon;
				if (side == 0)
				{
					icon = this.decreaseIcon;
					buttonId = id | 2;
				}
				else
				{
					icon = this.increaseIcon;
					buttonId = id | 1;
				}

				// The detect row shows beatDetectIcon on both sides.
				if (id == 32544)
				{
					icon = this.beatDetectIcon;
				}

				boolean active = this.isKeyActive(buttonId);
				Rectangle bounds = (Rectangle) this.buttonBounds.get(new Integer(buttonId));
				if (bounds != null)
				{
					int x = bounds.x;
					int y = bounds.y;
					int w = bounds.width;
					int h = bounds.height;
					int centerX = w / 2 + x;
					// centerY ends as the centre of the last icon found and places the label.
					centerY = y + h / 2;
					// Icons show only on the selected row, or on every row on a touchscreen.
					if (selected || touchscreen)
					{
						// Inactive buttons and missing images show no icon.
						if (active && icon != null)
						{
							graphics.drawImage(icon, centerX, centerY, 3);
						}

						if (buttonId == this.repeatKey)
						{
							drawBevelBox(graphics, x, y, w, h, 255, false, 2, 255, 5);
						}
					}
				}
			}

			if (centerY != -1)
			{
				int textY = centerY - this.currentFont.getLineHeight() / 2;
				String label;
				if (id == 32516)
				{
					label = "Tempo " + (int) this.controller.readLong(1);
				}
				else if (id == 32528)
				{
					label = "Volume " + this.controller.getVolume();
				}
				else if (id == 32544)
				{
					label = "Detect";
				}
				else if (id == 32520)
				{
					label = this.controller.getBeatPatternText();
					String beatsLabel = "Beats " + label;
					// The beats label drops its "Beats " prefix when the full text is too wide,
					// and is then cut with an ellipsis to fit labelWidth. The loop removes
					// characters from the end, and if nothing fits it stops at the first character
					// plus "...". Labels of 3 characters or fewer always keep the prefix.
					if (label.length() > 3 && this.currentFont.measureWidth(beatsLabel) > this.labelWidth)
					{
						if (this.currentFont.measureWidth(label) > this.labelWidth)
						{
							// shorten the label with an ellipsis until it fits
							int length = label.length() - 3;
							String shortened = "";
							for (; length > 0; --length)
							{
								shortened = label.substring(0, length) + "...";
								if (this.currentFont.measureWidth(shortened) <= this.labelWidth)
								{
									break;
								}
							}

							label = shortened;
						}
					}
					else
					{
						label = beatsLabel;
					}
				}
				else
				{
					label = null;
				}

				if (label != null)
				{
					// The selected row is drawn white and the other rows red.
					int color = redColor;
					if (selected)
					{
						color = whiteColor;
					}

					graphics.setColor(color);
					graphics.setTextStyle(this.currentFont);
					graphics.drawText(label, this.width / 2, textY, 17);
				}
			}
		}
	}

	/**
	 * Static and shared by all instances. A different pattern stops the running animation so
	 * canShowAllBeats can build a new one; the same instance is ignored.
	 */
	public static void setBeatPattern(BeatPattern pattern)
	{
		if (pattern != pendingBeatPattern)
		{
			if (beatAnimation != null)
			{
				beatAnimation.stop();
				beatAnimation = null;
			}

			pendingBeatPattern = pattern;
		}
	}

	/**
	 * Draws the keypad level: every stored cell with its digit, then labels and graphics on the
	 * cells in use. While superIsLicensed() holds, only cells 11, 12 and 13 get this extra
	 * drawing.
	 */
	private void drawKeypad(Graphics graphics)
	{
		boolean fullMode = this.controller.superIsLicensed();
		if (this.height > 116)
		{
			graphics.setTextStyle(boldSmallFont);
			graphics.setColor(255);
			graphics.drawText("Keypad Menu", 0, 0, 20);
		}

		// stepIndex + 1 signs show the current tempo step: stepIndex 1 gives "-- " and "++ ".
		StringBuffer minusLabel = new StringBuffer("   ");
		StringBuffer plusLabel = new StringBuffer("   ");

		for (int index = 0; index <= stepIndex; index++)
		{
			minusLabel.setCharAt(index, '-');
			plusLabel.setCharAt(index, '+');
		}

		String stepText = "" + pitchSteps[this.pitchStepIndex];
		int pitchA = this.controller.getLatency();
		// The cell image is cropped from the music icon once and then reused.
		if (this.keypadCellIcon == null && this.musicIcon != null)
		{
			this.keypadCellIcon = cropImage(this.cellWidth - 2, this.cellHeight - 2, this.musicIcon);
		}

		graphics.setTextStyle(boldFont);
		int digitWidth = this.textWidth(boldFont, "5") + 2;
		int lineHeight = boldFont.getLineHeight();
		Enumeration en = this.buttonBounds.keys();

		while (en.hasMoreElements())
		{
			Integer keyId = (Integer) en.nextElement();
			Rectangle bounds = (Rectangle) this.buttonBounds.get(keyId);
			int x = bounds.x;
			int y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;
			int labelX = x + 1;
			int labelY = y + 1;
			graphics.setColor(grayColor);
			int textColor;
			if (this.keypadCellIcon != null)
			{
				graphics.drawRect(x, y, w, h);
				graphics.drawImage(this.keypadCellIcon, w / 2 + x, h / 2 + y, 3);
				graphics.setColor(whiteColor);
				graphics.fillRect(labelX, labelY, digitWidth, lineHeight);
				textColor = grayColor;
			}
			else
			{
				graphics.fillRect(x, y, w, this.cellHeight);
				textColor = whiteColor;
			}

			int id = keyId.intValue();
			// Active cells are registered again as touch areas, with their exact bounds, on every
			// draw.
			if (this.isKeyActive(id))
			{
				x += 0;
				y += 0;
				this.addEvent(id, x, y, w, h);
			}

			graphics.setColor(textColor);
			graphics.setTextStyle(boldFont);
			String label;
			// Ids 7 to 16 show the digits 0 to 9, and 17 and 18 show * and #; labels found through
			// the default branch are cached in keyLabels.
			switch (id)
			{
			case 17:
				label = "*";
				break;
			case 18:
				label = "#";
				break;
			default:
				label = (String) this.keyLabels.get(keyId);
				if (label == null)
				{
					if (id == 7)
					{
						label = "0";
					}
					else if (id == 8)
					{
						label = "1";
					}
					else if (id == 9)
					{
						label = "2";
					}
					else if (id == 10)
					{
						label = "3";
					}
					else if (id == 11)
					{
						label = "4";
					}
					else if (id == 12)
					{
						label = "5";
					}
					else if (id == 13)
					{
						label = "6";
					}
					else if (id == 14)
					{
						label = "7";
					}
					else if (id == 15)
					{
						label = "8";
					}
					else if (id == 16)
					{
						label = "9";
					}
					else if (id == 18)
					{
						label = "#";
					}
					else if (id == 17)
					{
						label = "*";
					}
					else
					{
						label = "";
					}

					this.keyLabels.put(keyId, label);
				}

				if (label == null)
				{
					label = "";
					break;
				}

				if (label.toLowerCase().startsWith("num"))
				{
					label = label.substring(3);
				}
				break;
			}

			graphics.drawText(label, digitWidth / 2 + labelX, labelY, 17);
		}

		if (!fullMode)
		{
			// Integer.MIN_VALUE from getLatency means there is no pitch value, so the top row
			// keeps the tempo controls.
			if (Metronome.mmapi && this.pitchAdjust && pitchA != Integer.MIN_VALUE)
			{
				this.drawButtonLabel(graphics, 8, "- " + stepText);
				this.drawButtonLabelWithValue(graphics, 9, "Pitch Adj", new Integer(pitchA));
				this.drawButtonLabel(graphics, 10, "+ " + stepText);
			}
			else
			{
				this.drawButtonLabel(graphics, 8, minusLabel.toString());
				this.drawButtonLabelWithValue(graphics, 9, "Tempo", new Integer((int) this.controller.readLong(1)));
				this.drawButtonLabel(graphics, 10, plusLabel.toString());
			}
		}

		this.drawButtonLabel(graphics, 11, "");
		this.drawButtonLabel(graphics, 12, "");
		this.drawButtonLabel(graphics, 13, "");
		// The beats and detect cells are labelled only while superIsLicensed() is false.
		if (!fullMode)
		{
			this.drawButtonLabel(graphics, 14, "-");
			this.drawButtonLabelWithValue(graphics, 15, "Beats", this.controller.getBeatPatternText());
			this.drawButtonLabel(graphics, 16, "+");
			this.drawButtonLabel(graphics, 7, "Detect Tempo");
		}
	}

	/**
	 * Fills the whole screen with highlightColor.
	 */
	private void clearBackground(Graphics graphics)
	{
		graphics.setColor(this.highlightColor);
		int height = this.height + 0;
		graphics.fillRect(0, 0, this.width + 0, height);
	}

	/**
	 * When the background image has loaded, it is stretched over the screen. Otherwise the fill is
	 * skipped when the clip ends above footerTop, as a half-height repaint from flashBeat does in
	 * visual mode, and a frame is drawn.
	 */
	private void drawBackground(Graphics graphics)
	{
		if (backgroundSprite != null)
		{
			backgroundSprite.drawExpanded(graphics, this.width, this.height);
		}
		else
		{
			if (graphics.getClipY() + graphics.getClipHeight() > this.footerTop)
			{
				this.clearBackground(graphics);
			}

			graphics.setColor(102);
			graphics.drawRect(1, 1, this.width - 3, this.height - 3);
		}
	}

	/**
	 * Tells whether a keypad code or button id responds and is drawn active. While
	 * superIsLicensed() holds, only volume keys 11 and 13 and volume buttons 32529 and 32530 pass.
	 * Otherwise keys 8 to 10 are active outside pitch adjust, or inside it when mmapi is set and
	 * getLatency() gives a value; keys 11 to 13 are always active, and any other id only outside
	 * pitch adjust.
	 */
	private boolean isKeyActive(int key)
	{
		boolean valid = false;
		if (!this.controller.superIsLicensed() || key == 11 || key == 13 || key == 32530 || key == 32529)
		{
			switch (key)
			{
			case 8:
			case 9:
			case 10:
				if (!this.pitchAdjust || Metronome.mmapi && this.controller.getLatency() != Integer.MIN_VALUE)
				{
					valid = true;
				}
				break;
			case 11:
			case 12:
			case 13:
			case 32529:
			case 32530:
				valid = true;
				break;
			default:
				if (!this.pitchAdjust)
				{
					valid = true;
				}
			}
		}

		return valid;
	}

	/**
	 * Draws the metronome icon centred near the top and the brand outside visual mode. While
	 * playing, it also draws three widening pairs of arcs on both sides of the icon.
	 */
	private void drawBeatIndicator(Graphics graphics)
	{
		int iconWidth = 0;
		int iconY = this.height / 6;
		if (this.metronomeIcon != null)
		{
			iconWidth = this.metronomeIcon.getWidth();
			iconY = this.metronomeIcon.getHeight() / 2 + 5;
			graphics.drawImage(this.metronomeIcon, this.width / 2, iconY, 0x1 | 0x2);
		}

		int iconLeft = (this.width - iconWidth) / 2;
		if (!this.controller.isVisualMode())
		{
			drawBrand(graphics, this.width - 5, 4);
		}

		if (this.controller.isPlaying())
		{
			// sound waves on both sides of the icon
			graphics.setColor(redColor);
			int arcY = iconY - 5;
			int arcHeight = 15;
			int arcWidth = 10;

			// Each wave is 5 px wider, 10 px taller and starts 5 px higher than the one before.
			// The second arc on each side is one pixel wider, which thickens the line.
			for (int wave = 0; wave < 3; wave++)
			{
				graphics.drawArc(iconLeft + iconWidth + 5, arcY, arcWidth, arcHeight, -30, 60);
				graphics.drawArc(iconLeft + iconWidth + 5, arcY, arcWidth + 1, arcHeight, -30, 60);
				graphics.drawArc(iconLeft - arcWidth - 5, arcY, arcWidth, arcHeight, 150, 60);
				graphics.drawArc(iconLeft - arcWidth - 1 - 5, arcY, arcWidth + 1, arcHeight, 150, 60);
				arcWidth += 5;
				arcHeight += 10;
				arcY -= 5;
			}
		}
	}

	private boolean isActionKey(int key)
	{
		// Action keys skip super.onKeyDown and go straight to onRepeat. They are any detect row id
		// (32544 to 32547), 7, 17, 18, 32 and 65537, plus, on a touchscreen, the tempo and volume
		// rows and header 32511.
		return key > 32512 && (key & 0x7ffc) == 32544 || key == 7 || key == 18 || key == 17 || key == 32 || key == 65537 || super.hasTouchscreen() && (key == 32516 || key == 32528 || key == 32511);
	}

	/**
	 * Moves the selection by num rows. Stepping past the last row wraps to the first row, stepping
	 * before the first wraps to the last, and an unknown selection goes to the first row. With 4
	 * rows, +1 from index 3 gives 0 and -1 from index 0 gives 3.
	 */
	private void moveSelection(int num)
	{
		int target = 0;
		int current = -1;

		for (int index = 0; index < this.buttonIds.length; index++)
		{
			if (this.buttonIds[index] == this.selectedId)
			{
				current = index;
				break;
			}
		}

		if (current != -1)
		{
			int next = current + num;
			if (next <= this.buttonIds.length - 1)
			{
				target = next < 0 ? this.buttonIds.length - 1 : next;
			}
		}

		this.selectedId = this.buttonIds[target];
	}

	public static void init2()
	{
	}

	/**
	 * Requests a full repaint, then calls waitForFrame.
	 */
	public final void refresh()
	{
		this.repaint();
		this.waitForFrame();
	}

	/**
	 * Redraws fully for a full-screen flash or before the animation has drawn. Otherwise only the
	 * upper half is queued.
	 */
	public final void flashBeat()
	{
		boolean fullRepaint = this.fullScreenFlash;
		if (beatAnimation != null && !beatAnimation.isDrawn())
		{
			fullRepaint = true;
		}

		if (fullRepaint)
		{
			this.repaint();
		}
		else
		{
			// Covers the top half, where the beat display is drawn.
			this.repaint(0, 0, this.width, this.height / 2);
		}

		this.waitForFrame();
	}

	/**
	 * Forces a new layout on the next paint and drops the shared animation, which canShowAllBeats
	 * then builds again.
	 */
	public final void invalidate()
	{
		this.dirty = true;
		if (beatAnimation != null)
		{
			beatAnimation.stop();
			beatAnimation = null;
		}

		this.repaint();
	}

	/**
	 * Returns false only while an animation exists and isOnBeat() is false. Does nothing until the
	 * screen has a size. Outside the keypad level it creates the animation lazily, for a tuplet
	 * pending pattern, at the current tempo.
	 */
	public final boolean canShowAllBeats()
	{
		boolean flag = true;
		int animationHeight = this.getHeight() / 2;
		if (this.getWidth() != 0 && animationHeight != 0)
		{
			int level = this.controller.getMode();
			if (level != this.lastLevel)
			{
				this.dirty = true;
			}

			this.lastLevel = level;
			if (level != 1)
			{
				if (beatAnimation == null)
				{
					if (pendingBeatPattern != null && pendingBeatPattern.isTuplet())
					{
						int tempo = (int) this.controller.readLong(1);
						// The animation gets half the screen height; paint drops it when that no
						// longer matches.
						beatAnimation = new BeatTimer(this, pendingBeatPattern, tempo, animationHeight);
					}
				}
				else
				{
					flag = beatAnimation.isOnBeat();
				}
			}
		}

		return flag;
	}

	@Override
	protected final void onKeyDown(int key)
	{
		if (this.isActionKey(key))
		{
			this.onRepeat(key);
		}
		else
		{
			super.onKeyDown(key);
		}
	}

	/**
	 * Repaints a vertical strip starting 10 px down, where drawDisplay's bars begin, then calls
	 * waitForFrame.
	 */
	public final void repaintStrip(int x, int width, int height)
	{
		this.repaint(x, 10, width, height);
		this.waitForFrame();
	}

	/**
	 * Refreshes the mode mirrors and rebuilds the layout if needed. It then draws the background,
	 * the beat display or indicator, and the rows, keypad or messages that fit the current
	 * controller mode.
	 */
	@Override
	protected final void paint(Graphics graphics)
	{
		this.frameCount++;

		int measuredTempo = this.controller.getMeasuredTempo();
		boolean concertA = this.controller.isConcertAMode();
		boolean visualMode = this.controller.isVisualMode();
		boolean fullScreenFlash = this.controller.isIdleVisual();
		// Each of these mode changes forces a new layout, so the row set and positions follow the
		// controller.
		if (concertA != this.pitchAdjust)
		{
			this.dirty = true;
			this.pitchAdjust = concertA;
		}

		if (this.visualMode != visualMode)
		{
			this.dirty = true;
			this.visualMode = visualMode;
		}

		if (this.fullScreenFlash != fullScreenFlash)
		{
			this.dirty = true;
			this.fullScreenFlash = fullScreenFlash;
		}

		// Emptying buttonBounds is what triggers the layout block below. The touch events are
		// cleared with it so that layoutButtons adds them again.
		if (this.dirty)
		{
			this.buttonBounds = new Hashtable();
			this.clearEvents();
			this.dirty = false;
		}

		// A mode change found here only sets dirty for the next paint. The layout below still uses
		// the new level if buttonBounds is already empty.
		int level = this.controller.getMode();
		if (level != this.lastLevel)
		{
			this.dirty = true;
		}

		this.lastLevel = level;
		if (this.buttonBounds == null)
		{
			this.buttonBounds = new Hashtable();
		}

		if (this.buttonBounds.isEmpty())
		{
			boolean touchscreen = super.hasTouchscreen();
			this.width = this.getWidth();
			this.height = this.getHeight();
			this.halfHeight = this.height / 2;
			// A full-screen flash uses the whole height.
			if (this.fullScreenFlash)
			{
				this.halfHeight = this.height;
			}

			graphics.setDarkGray();
			this.baseFont = plainFont;
			if (this.musicIcon == null)
			{
				this.musicIcon = Metronome.getImage("/images/music.gif");
			}

			if (this.metronomeIcon == null)
			{
				this.metronomeIcon = Metronome.getImage("/images/metronomeicon.png");
			}

			if (this.decreaseIcon == null)
			{
				this.decreaseIcon = Metronome.getImage(touchscreen ? "/images/minus.png" : "/images/decrease.png");
				this.increaseIcon = Metronome.getImage(touchscreen ? "/images/plus.png" : "/images/increase.png");
				this.beatDetectIcon = Metronome.getImage("/images/beatDetect.png");
				if (!super.hasTouchscreen() && this.decreaseIcon != null)
				{
					this.iconSize = this.decreaseIcon.getWidth();
				}
			}

			if (backgroundSprite == null)
			{
				ImageData back = Metronome.getImage(backgroundPath);

				if (back != null)
				{
					backgroundSprite = new ExpandableImage(back);
				}
			}

			// The header is as tall as the metronome icon or as half the icon's width plus 20,
			// whichever is more, plus 5 percent of the height. A 40 by 40 icon on a 320 px screen
			// gives 40 + 16 = 56.
			this.headerHeight = 0;
			int iconRight = 5;
			if (this.metronomeIcon != null)
			{
				this.headerHeight = this.metronomeIcon.getHeight();
				iconRight = this.metronomeIcon.getWidth() / 2 + 5;
			}

			iconRight += 15;
			if (iconRight > this.headerHeight)
			{
				this.headerHeight = iconRight;
			}

			this.headerHeight += (this.height * 5) / 100;
			// Rows follow the header in normal mode, but start 10 px below the display in visual
			// or concert A mode.
			if (!visualMode && !concertA)
			{
				this.footerTop = this.headerHeight;
			}
			else
			{
				this.footerTop = this.halfHeight + 10;
			}

			if (level == 1)
			{
				// 3 x 4 phone keypad grid
				int columnWidth = this.width / 4;
				int rowHeight = this.height / 5;
				// The gap is min(columnWidth, rowHeight) clamped to 2..10 px. Width 240 and height
				// 320 give columns of 60 px, rows of 64 px, a gap of 10, cells of 50 by 54, and a
				// first cell at (35, 37).
				this.gap = Math.min(columnWidth, rowHeight);
				this.gap = Math.min(10, this.gap);
				this.gap = Math.max(2, this.gap);
				this.cellWidth = columnWidth - this.gap;
				this.cellHeight = rowHeight - this.gap;
				int offsetX = (this.gap + columnWidth) / 2;
				int offsetY = (this.gap + rowHeight) / 2;
				// The rows hold 8, 9, 10, then 11, 12, 13, then 14, 15, 16, then 17, 7, 18, which
				// drawKeypad labels 1 to 9, *, 0 and #.
				Integer key = new Integer(8);
				Rectangle cell = new Rectangle((columnWidth * 0) + offsetX, (rowHeight * 0) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(9);
				cell = new Rectangle((columnWidth * 1) + offsetX, (rowHeight * 0) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(10);
				cell = new Rectangle((columnWidth * 2) + offsetX, (rowHeight * 0) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(11);
				cell = new Rectangle((columnWidth * 0) + offsetX, (rowHeight * 1) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(12);
				cell = new Rectangle((columnWidth * 1) + offsetX, (rowHeight * 1) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(13);
				cell = new Rectangle((columnWidth * 2) + offsetX, (rowHeight * 1) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(14);
				cell = new Rectangle((columnWidth * 0) + offsetX, (rowHeight * 2) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(15);
				cell = new Rectangle((columnWidth * 1) + offsetX, (rowHeight * 2) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(16);
				cell = new Rectangle((columnWidth * 2) + offsetX, (rowHeight * 2) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(17);
				cell = new Rectangle((columnWidth * 0) + offsetX, (rowHeight * 3) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(7);
				cell = new Rectangle((columnWidth * 1) + offsetX, (rowHeight * 3) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
				key = new Integer(18);
				cell = new Rectangle((columnWidth * 2) + offsetX, (rowHeight * 3) + offsetY, this.cellWidth, this.cellHeight);
				this.buttonBounds.put(key, cell);
			}
			else
			{
				this.layoutButtons();
			}
		}

		int halfHeight = this.height / 2;
		// An animation built for another height is discarded, and canShowAllBeats makes a new one.
		if (beatAnimation != null && halfHeight != beatAnimation.getHeight() && beatAnimation != null)
		{
			beatAnimation.stop();
			beatAnimation = null;
		}

		int centerX = this.width / 2;
		int centerY = this.height / 2;

		if (this.controller.isRunning())
		{
			// With an expired licence while superIsLicensed() is false, only the background is
			// drawn.
			if (this.controller.isLicenceExpired() && !this.controller.superIsLicensed())
			{
				this.drawBackground(graphics);
			}
			else
			{
				if (level == 1)
				{
					if (beatAnimation != null)
					{
						beatAnimation.stop();
						beatAnimation = null;
					}

					this.clearBackground(graphics);
					this.drawKeypad(graphics);
					// A touch area over the whole screen with id Integer.MAX_VALUE. At level 1,
					// onRepeat has no action for this id and only repaints.
					this.addEvent(Integer.MAX_VALUE, 0, 0, this.width, this.height);
				}
				else
				{
					boolean tight = false;
					// tight is true when the repaint reaches below footerTop, and it is passed to
					// the animation.
					if (graphics.getClipY() + graphics.getClipHeight() > this.footerTop)
					{
						tight = true;
					}

					this.drawBackground(graphics);
					String message = null;
					TextStyle textStyle = boldFont;
					if (this.statusText != null)
					{
						message = this.statusText;
					}

					int textY;
					// In visual mode without a measured tempo, the display fills the top and any
					// message moves three quarters of the way down.
					if (visualMode && measuredTempo == 0)
					{
						if (!this.controller.isPlaying())
						{
							message = "Stopped";
						}

						textY = centerY + centerY / 2;
						// Bars are drawn only when there is no message and no tuplet pattern is
						// still waiting for its animation.
						if (!this.controller.isSettingsChanged() && !this.controller.wasTempoJustSet() && message == null && (pendingBeatPattern == null || !pendingBeatPattern.isTuplet() || beatAnimation != null))
						{
							this.drawDisplay(graphics, tight);
						}
						else
						{
							if (message == null)
							{
								message = "Displaying\nBeats";
							}
							else if (message.length() > 30)
							{
								// Messages longer than 30 characters use the plain font.
								textStyle = plainFont;
							}

							drawBevelBox(graphics, 7, 7, this.width - 20 + 6, this.halfHeight - 20 + 6, this.highlightColor, true, 2, 0, 0);
							drawBrand(graphics, this.width - 10 - 5, 14);
							this.drawText(graphics, textStyle, this.width / 2, this.halfHeight / 2, 102, 102, message);
							// Clearing message stops the lower area from drawing it a second time.
							message = null;
						}
					}
					else
					{
						this.drawBeatIndicator(graphics);
						textY = centerY;
					}

					// The lower area is drawn only when the repaint reaches below footerTop.
					if (graphics.getClipY() + graphics.getClipHeight() > this.footerTop)
					{
						if (message != null)
						{
							this.drawText(graphics, textStyle, centerX, textY, whiteColor, whiteColor, message);
						}
						else
						{
							String detectText = null;
							TextStyle detectStyle = boldFont;
							// -1 means detection is running, and a positive value is the detected
							// tempo. In both cases only the detect row is drawn, with the text at
							// the centre.
							if (measuredTempo != 0)
							{
								detectText = measuredTempo == -1 ? "Detecting\nTempo" : "Detected\nTempo: " + measuredTempo;
								this.drawRows(graphics, new int[] { 32544 });
								textY = centerY;
							}
							else if (!this.fullScreenFlash)
							{
								this.drawRows(graphics, this.buttonIds);
							}

							if (detectText != null)
							{
								this.drawText(graphics, detectStyle, centerX, textY, whiteColor, whiteColor, detectText);
							}
						}

						// While superIsLicensed() holds, a demo box shows demoTitle and a bar
						// filled to demoProgress percent: boxWidth 120 at 50 percent gives a fill
						// 57 px wide.
						if (this.controller.superIsLicensed())
						{
							String demoText = "Demo - " + this.demoTitle;
							graphics.setTextStyle(plainFont);
							int boxWidth = Math.max(plainFont.measureWidth(demoText), this.width / 2);
							int boxHeight = plainFont.getLineHeight() * 2;
							int boxY = this.height - boxHeight - 10;
							drawBevelBox(graphics, 10, boxY, boxWidth, boxHeight, this.highlightColor, true, 1, grayColor, 5);
							graphics.setColor(102);
							graphics.drawText(demoText, 10, boxY, 20);
							int barY = boxHeight / 2 + boxY;
							graphics.setColor(102);
							graphics.fillRect(12, barY + 2, this.demoProgress * boxWidth / 100 - 3, boxHeight / 2 - 3);
							graphics.setColor(grayColor);
							graphics.drawRect(10, barY, boxWidth, boxHeight / 2);
						}
					}
				}
			}
		}
		else
		{
			this.drawBackground(graphics);
		}
	}

	/**
	 * Turns a finished swipe on the tempo or volume row into a step in the swipe's direction, and
	 * ignores swipes on any other area. A handled swipe selects its row and repaints the row's
	 * area.
	 */
	@Override
	protected final void onEventEnd(TouchArea event, int duration, int distance, boolean releasedInside)
	{
		boolean apply = true;
		int direction;
		if (distance < 0)
		{
			direction = -1;
			distance = -distance;
		}
		else
		{
			direction = 1;
		}

		// Speed is distance per second times ten, divided by the screen width taken at
		// construction. 60 px in 300 ms on a 240 px wide screen gives 60000 / 300 * 10 / 240 = 8.
		int speed = distance * 1000 / duration * 10 / this.scale;
		int x = event.getX();
		int y = event.getY();
		int w = event.getWidth();
		int h = event.getHeight();
		int id = event.getKey();
		if (id == 32516)
		{
			// Tempo swipes of 20 px or less are ignored. Swipes released outside the row step by 3;
			// others step by 1 below speed 50 and by 2 above it.
			if (distance > 20)
			{
				int step = direction * (!releasedInside ? 3 : (speed < 50 ? 1 : 2));
				this.controller.stepTempo(step);
			}
			else
			{
				apply = false;
			}
		}
		else if (id == 32528)
		{
			// Volume swipes of any length step by 10, or by 30 from speed 200 up.
			int step = direction * (speed < 200 ? 10 : 30);
			this.controller.adjustVolume(step);
		}
		else
		{
			apply = false;
		}

		if (apply)
		{
			this.selectedId = id;
			this.repaint(x, y, w, h);
		}
	}

	/**
	 * Stores the demo title and progress; a null title marks the layout dirty.
	 */
	public final void setStatus(String title, int progress)
	{
		this.demoTitle = title;
		this.demoProgress = progress;
		if (title == null)
		{
			this.dirty = true;
		}

		// Redraws are skipped while visual mode and isPlaying() both hold.
		if (!this.controller.isVisualMode() || !this.controller.isPlaying())
		{
			this.repaint();
		}
	}

	/**
	 * Releasing an action key clears repeatKey and repaints once if a key was held; other keys go
	 * to KeyHandler.
	 */
	@Override
	protected final void onKeyUp(int key)
	{
		if (this.isActionKey(key))
		{
			if (this.repeatKey != 0)
			{
				this.repeatKey = 0;
				this.repaint();
			}
		}
		else
		{
			super.onKeyUp(key);
		}
	}

	/**
	 * Stores the text that paint shows in place of the rows; null removes it.
	 */
	public final void setMessage(String message)
	{
		this.statusText = message;
		if (!this.controller.isVisualMode() || !this.controller.isPlaying())
		{
			this.repaint();
		}
	}

	/**
	 * On opening, the layout is rebuilt on the next paint and the shared animation is dropped.
	 */
	@Override
	protected final void onOpen()
	{
		this.dirty = true;
		if (beatAnimation != null)
		{
			beatAnimation.stop();
			beatAnimation = null;
		}

		this.repaint();
	}

	/**
	 * Handles every key press, repeat and touch through one path. It folds letters to upper case,
	 * applies the navigation keys, maps row button ids to keypad codes and acts on the controller.
	 * Unless the result is -1, it then calls setMode and repaints.
	 */
	@Override
	protected final void onRepeat(int key)
	{
		Metronome.init();
		this.controller.checkSecretKey(key);
		int level = this.controller.getMode();
		if (level != this.lastLevel)
		{
			this.dirty = true;
		}

		this.lastLevel = level;
		boolean keypadKeys = this.controller.readByte(65) != 0;
		boolean visualMode = this.controller.isVisualMode();
		boolean concertA = this.controller.isConcertAMode();
		int code = key;
		// Lower-case ASCII letters a to z are folded to upper case.
		if (key >= 97 && key <= 122)
		{
			code = key - 32;
		}

		// 19 and 20 move the selection up and down, 21 and 22 become the selected row's decrease
		// and increase ids, and 65537 becomes the row id itself.
		switch (level == 1 && code >= 7 && code <= 16 ? 0 : code)
		{
		case 19:
			this.moveSelection(-1);
			break;
		case 20:
			this.moveSelection(1);
			break;
		case 21:
			code = this.selectedId | 2;
			break;
		case 22:
			code = this.selectedId | 1;
			break;
		case 65537:
			code = this.selectedId;
			break;
		default:
			break;
		}

		// In pitch adjust mode the volume row stays selected.
		if (this.pitchAdjust)
		{
			this.selectedId = 32528;
		}

		// map on-screen button ids to keypad codes; the keypad's full-screen event is no button
		if (code >= 32512 && code != Integer.MAX_VALUE)
		{
			// Clearing the two low bits gives the row id: 32518 selects row 32516 and becomes code
			// 8.
			this.selectedId = code & 0x7ffc;
			// Each row is told apart by its own bit above 0x7f00: 0x04 for tempo, 0x10 for volume,
			// 0x08 for beats and 0x20 for detect.
			if ((code & 0x7f04) == 32516)
			{
				if (code == 32518)
				{
					code = 8;
				}
				else if (code == 32517)
				{
					code = 10;
				}
				else
				{
					// Tapping the tempo label plays or stops playback on a device without a
					// touchscreen. On a touchscreen it becomes code 0 and only repaints.
					code = !super.hasTouchscreen() ? 12 : 0;
				}
			}
			else if ((code & 0x7f10) == 32528)
			{
				if (code == 32530)
				{
					code = 11;
				}
				else if (code == 32529)
				{
					code = 13;
				}
				else
				{
					code = !super.hasTouchscreen() ? 12 : 0;
				}
			}
			else if ((code & 0x7f08) == 32520)
			{
				if (code == 32522)
				{
					code = 14;
				}
				else if (code == 32521)
				{
					code = 16;
				}
				else
				{
					// The beats label itself maps to code 15, which calls changeBeat(0).
					code = 15;
				}
			}
			else if ((code & 0x7f20) == 32544)
			{
				if (code == 32546)
				{
					code = 17;
				}
				else if (code == 32545)
				{
					code = 18;
				}
				else
				{
					// The detect label and its increase icon both act as 18, a tap.
					code = 18;
				}
			}
		}
		else if (code == 32511)
		{
			// The touchscreen header acts as 12, play or stop.
			code = 12;
		}

		int newLevel;
		int result;
		// Switches to the keypad level (1) on code Integer.MAX_VALUE. It also switches when
		// readByte(65) is set, the raw key is below 32512, and the code is a digit other than 5
		// (code 12).
		if (level != 1 && (code == Integer.MAX_VALUE || keypadKeys && key > 32 && key < 32512 && code >= 8 && code <= 16 && code != 12))
		{
			newLevel = 1;
			result = 1;
		}
		else
		{
			// Pressing a remembered button, an icon or a keypad cell, makes it repeatKey so that
			// it is drawn outlined.
			if (this.buttonBounds.containsKey(new Integer(key)) && key != this.repeatKey)
			{
				this.repeatKey = key;
				this.repaint();
			}

			// Inactive codes become 0 and fall to the default case, which keeps the level and
			// repaints.
			int action = !this.isKeyActive(code) ? 0 : code;
			boolean notKeypad = level != 1;
			switch (action)
			{
			case 7:
			case 17:
			case 18:
			case 32:
				// Tap keys call registerTap, select the detect row and return to level 0.
				this.controller.registerTap();
				this.selectedId = 32544;
				newLevel = 0;
				result = 0;
				break;
			case 8:
				// Outside the keypad level the step follows the press. Up to max(getTempoStep(), 5)
				// repeats and presses it steps by 1; beyond that it steps by 2.
				if (notKeypad)
				{
					// With getTempoStep() at 3 the limit is 5, so the sixth repeat steps by
					// tempoSteps[1], which is 2.
					int limit = Math.max(this.controller.getTempoStep(), 5);
					if (this.getRepeatCount() <= limit && this.getPressCount() <= limit)
					{
						stepIndex = 0;
					}
					else
					{
						stepIndex = 1;
					}
				}

				if (Metronome.mmapi && this.pitchAdjust)
				{
					this.controller.adjustConcertA(-pitchSteps[this.pitchStepIndex]);
				}
				else
				{
					this.controller.stepTempo(-tempoSteps[stepIndex]);
					this.selectedId = 32516;
				}

				newLevel = level;
				result = 1;
				break;
			case 9:
				if (Metronome.mmapi && this.pitchAdjust)
				{
					// Cycles through the four pitchSteps (1, 10, 50, 100) used as concert A steps
					// by keys 8 and 10. The bound 4 must follow pitchSteps.length.
					++this.pitchStepIndex;
					if (this.pitchStepIndex >= 4)
					{
						this.pitchStepIndex = 0;
					}
				}
				else if (!notKeypad)
				{
					// At the keypad level, key 9 cycles stepIndex through 0, 1 and 2, the step
					// sizes 1, 2 and 3, and calls stepTempo(0).
					if (++stepIndex >= 3)
					{
						stepIndex = 0;
					}

					this.controller.stepTempo(0);
					this.selectedId = 32516;
				}

				newLevel = level;
				result = 1;
				break;
			case 10:
				if (notKeypad)
				{
					int limit = Math.max(this.controller.getTempoStep(), 5);
					if (this.getRepeatCount() <= limit && this.getPressCount() <= limit)
					{
						stepIndex = 0;
					}
					else
					{
						stepIndex = 1;
					}
				}

				if (Metronome.mmapi && this.pitchAdjust)
				{
					this.controller.adjustConcertA(pitchSteps[this.pitchStepIndex]);
				}
				else
				{
					this.controller.stepTempo(tempoSteps[stepIndex]);
					this.selectedId = 32516;
				}

				newLevel = level;
				result = 1;
				break;
			case 11:
				if (visualMode && !concertA)
				{
					// -1 skips setMode and the final redraw.
					newLevel = level;
					result = -1;
					break;
				}

				this.controller.adjustVolume(-10);
				this.selectedId = 32528;
				newLevel = level;
				result = 1;
				break;
			// 12 toggles playback, and starting playback always returns to level 0.
			case 12:
				this.controller.setPlaying(!this.controller.isPlaying());
				if (this.controller.isPlaying())
				{
					newLevel = 0;
					result = 0;
					break;
				}

				// Stopping with raw key 12 while readByte(65) is set steps the level: 0 goes to
				// 1, and 1 wraps back to 0.
				if (keypadKeys && key == 12)
				{
					newLevel = level + 1;
					if (newLevel > 1)
					{
						newLevel = 0;
						result = 0;
						break;
					}

					result = 1;
					break;
				}

				// Stopping in any other case changes nothing else and skips the redraw.
				newLevel = level;
				result = -1;
				break;
			case 13:
				if (visualMode && !concertA)
				{
					newLevel = level;
					result = -1;
					break;
				}

				this.controller.adjustVolume(10);
				this.selectedId = 32528;
				newLevel = level;
				result = 1;
				break;
			case 14:
				this.controller.changeBeat(-1);
				this.selectedId = 32520;
				newLevel = level;
				result = 1;
				break;
			case 15:
				this.controller.changeBeat(0);
				newLevel = level;
				result = 1;
				break;
			case 16:
				this.controller.changeBeat(1);
				this.selectedId = 32520;
				newLevel = level;
				result = 1;
				break;
			default:
				newLevel = level;
				result = 1;
				break;
			}
		}

		// Only a result of -1 skips setMode. When the level changes, no redraw is requested
		// here.
		if (result != -1)
		{
			boolean changed = newLevel != level;
			// The second argument tells setMode whether the level changed.
			this.controller.setMode(newLevel, changed);
			if (!changed)
			{
				this.repaint();
			}
		}
	}

	/**
	 * Makes KeyHandler's touchscreen check public.
	 */
	@Override
	public final boolean hasTouchscreen()
	{
		return super.hasTouchscreen();
	}

	@Override
	public final String toString()
	{
		return super.toString();
	}

}
