package unnamed;

import android.graphics.Bitmap;

/**
 * Runs the beat timing thread and draws a cursor that moves over the beat pattern of the bar.
 */
final class BeatTimer implements Runnable {
	// DISPLAY variables
	private int beatWidth;
	private int beatCount, currentBeat;
	private int height, innerWidth, innerHeight, totalWidth;
	private int originX;
	private ImageData buffer;
	private int[] pixels;
	private MetronomeScreen view;
	private BeatPattern sequence;
	private int sequenceIndex, lastX;
	private int [] beatDivisions;
	private boolean drawn, late;
	private volatile Thread thread;
	private long startTime;

	/**
	 * Turns a value kept in tenths back into whole units, rounding half up. For example, 1277
	 * gives 128 and 1274 gives 127. It only rounds this way for non-negative n.
	 */
	public static int roundToTens(int n) {return (n + 5) / 10;}

    /**
     * Builds the pattern image and starts the timing thread at once. The thread waits one second
     * before the first bar.
     */
    public BeatTimer(MetronomeScreen view, BeatPattern sequence, int sequenceIndex, int maxHeight) {
    	this.height = maxHeight;
    	late = false;
    	this.sequence = sequence;
    	this.sequenceIndex = sequenceIndex;
    	this.view = view;
    	beatCount = this.sequence.getPeriod();
    	beatDivisions = this.sequence.getCycle();
    	this.view.repaint();
		// -1 means no beat has played yet, so draw() paints no cursor.
		currentBeat = -1;
		buildBitmap();
		drawn = false;
		currentBeat = -1;
		this.view.refresh();
		MetronomeScreen.isOpaque();
		thread = new Thread(this);
		thread.start();
	}

    private void buildBitmap() {
		int viewWidth = view.getWidth();
		int viewHeight = height;
		int beatsPerBar = beatCount;
		// The inner area is the view less a 10 pixel margin on each side.
		int width = innerWidth = viewWidth - 20;
		int height = innerHeight = viewHeight - 20;
		int patternLength;
		int screenWidth = viewWidth;

		// Create bitmap
		Bitmap bitmap = Bitmap.createBitmap(screenWidth, viewHeight, Bitmap.Config.ARGB_8888);
		buffer = new ImageData(bitmap);
		Graphics g = buffer.getGraphics();
		TextStyle font = MetronomeScreen.plainFont;
		g.setTextStyle(font);

		// Draw border
        MetronomeScreen.drawBevelBox(g, 7, 7, innerWidth + 6, innerHeight + 6, 0xFFFFFF, true, 2, 0, 0);

		int[] beats = sequence.getTupletBeats();
		// The pattern must have at least one row; an empty one divides by zero when computing row
		// height.
		patternLength = beats.length;
		// Make numbers and lines approx equal width
		int tWidth = Math.min(beatsPerBar, width);
		int maxSubDiv = 0;
		for (int i = 0; i < beats.length; i++)
			maxSubDiv = Math.max(maxSubDiv, beats[i]);
		// Pitch is kept in tenths of a pixel so beat positions do not add up rounding error. For
		// example, width 300 with 7 beats gives 10*299/7 = 427, so beatWidth is 42 and totalWidth
		// is 427*7/10 = 298.
		int beatPitch10 = 10 * (width - 1) / tWidth;
        beatWidth = beatPitch10 / 10;
        if (maxSubDiv == beatsPerBar && beatWidth > 1)
        	--beatWidth;
		// At least one column, so the pixel buffer and the cursor are never empty.
		if (beatWidth <= 0)
			beatWidth = 1;
		pixels = new int[beatWidth * height];
		// This ensures all bars have the same width
		totalWidth = beatPitch10 * tWidth / 10;
		// Centres the bar horizontally in the view.
		originX = (screenWidth - totalWidth) / 2 + 1;
		int labelHeight;
		boolean hasLabels;
		{
			// Labels are shown only if a number as wide as maxSubDiv fits in one beat. The test
			// string holds one '8' per digit; for example, 12 gives "88".
			String temp = "";
			for (int n = maxSubDiv; n > 0 ; n /= 10)
				temp += '8';
			hasLabels = font.measureWidth(temp)<=beatWidth;
		}
		if (hasLabels)
			labelHeight = font.getLineHeight();
		else
			labelHeight = 0;
		// Height of one row of the pattern
		int rowHeight = (height - labelHeight) / patternLength;
		int boxHeight = rowHeight - 2;
		// Draw beats
		int labelColor = MetronomeScreen.palette[0];
		for (int beatCount = 0; beatCount < this.beatCount; beatCount++) {
			// For example, totalWidth 298 with 7 beats puts beat 3 at 298*3*10/7 = 1277 tenths,
			// which rounds to 128 pixels after originX.
			int beatX = originX + roundToTens(totalWidth * beatCount * 10 / this.beatCount);
			String beatLabel = null;
			for (int j = 0; j < patternLength; j++) {
				// beatDivisions must have at least patternLength entries, none of them zero.
				if (beatCount % beatDivisions[j] != 0)
					continue; // Only draw on beat
				g.setColor(MetronomeScreen.palette[j % 4]); // Cycle through palette
				if (j == 0)
					beatLabel = Integer.toString(beatCount / beatDivisions[j]+1); // Label for first division
				// Rectangle for the cycle
				g.fillRect(beatX, labelHeight + 10 + j * rowHeight, beatWidth, boxHeight);
			}
			int textX = beatX + beatWidth / 2;
			// Draw label
			if (hasLabels) {
				g.setColor(labelColor);
				// Anchor 17 centres the label horizontally and aligns its top at y = 10.
				if (beatLabel != null) // Text
					g.drawText(beatLabel, textX, 10, 17);
				else { // Shorter mark for intermediate beats
					// Centres the small mark on textX: an even width gets 4 pixels starting 2 to
					// the left, an odd width gets 3 pixels starting 1 to the left.
					int half = beatWidth % 2 == 0 ? 2 : 1;
					int length = beatWidth % 2 == 0 ? 4 : 3;
					g.fillRect(textX - half, 15, length, 4);
				}
			}
		}
	}

	public final int getHeight() {return height;}

    /**
	 * Draws the whole pattern when asked to or on the first beat, then moves the cursor to the current beat.
	 */
	public final void draw(Graphics g, boolean all) {
		int x, w, off;
        // A full redraw at the start of each bar wipes the old cursor, so lastX is reset to stop
        // it being restored again.
        if (all || currentBeat == 0) {
        	g.drawRegion(buffer, 7, 7, innerWidth+6, innerHeight+6, 7, 7);
			lastX = -1;
			drawn = true;
		}
		if (currentBeat == -1)
			return;
		if (currentBeat == -1)
			return;
		int beat = currentBeat;
		x = originX + roundToTens(totalWidth * beat * 10 / beatCount);
		w = beatWidth;
		// The cursor is capped at 8 or 7 pixels, keeping the parity of beatWidth so off centres it
		// exactly. For example, beatWidth 42 gives w = 8 and off = 17.
		if (w > 7)
			w = beatWidth % 2 == 0 ? 8 : 7;
		off = (beatWidth - w) >> 1;
	  // Restores the image from the previous cursor position up to the new x.
	  if (lastX != -1) {
			// Clear existing cursor
			g.drawRegion(buffer, lastX, 10, x - lastX, innerHeight, lastX, 10);
			lastX = -1;
		}
		// The pixel buffer holds beatWidth * innerHeight values, exactly one column strip of the
		// inner area.
		try {
	        // Get data
			buffer.getPixels(pixels, beatWidth, x, 10, beatWidth, innerHeight);
			int i = 0;
			// Lighten the cursor columns
			for (int col = 0; col < innerHeight; col++) {
				for (int j = i+off; j < i+off+w; j++) {
					// Setting the high bits of each colour channel lightens the pixel and leaves
					// alpha unchanged.
					pixels[j] |= 0xCCCCCC;
				}
				i += beatWidth;
			}
			// Show new
			g.drawPixels(pixels, beatWidth, x, 10, beatWidth, innerHeight, false);
			g.setColor(0x00CCCCCC);
			g.drawRect(x+off, 10, w-1, innerHeight-1);
			// Draw vertical centre mark
			if (beatWidth >= 3) {
				g.setColor(0xFF0000);
				int mid = beatWidth / 2;
				i = beatWidth % 2 == 0 ? mid-1 : mid;
				while (i <= mid) {
					g.drawLine(x+i, 10, x+i, innerHeight+10-1);
					++i;
				}
			}
		} catch (Exception e) {
			// Drawing failures are ignored
		}
        lastX = x;
	  }

	public final void stop() {
		// The run loop exits at its next check because the thread no longer matches. There is no
		// interrupt, so a sleep or a wait for a beat in progress finishes first.
		thread = null;
	}

	public final boolean isOnBeat() {return !late;}

	public final boolean isDrawn() {return drawn;}

	public final void run() {
		int soundCount;
		// TIMER variables
		int estimatedBarTime; // Total time for bar!
		long barTime;
		FixedDecimal time;
		try {

		// Calculate beat length
		FixedDecimal beatLength = sequence.getDuration(sequenceIndex);
		// Bar length in milliseconds is beatCount times the beat length, rounded once. For
		// example, 4 beats of 500 give 2000.
		FixedDecimal c = new FixedDecimal(beatCount);
		c.multiply(beatLength);
		estimatedBarTime = c.round().toInt();

		soundCount = beatDivisions.length;

		int okCount = 0;
		int total = sequence.getTotal();
		{
            // Start thread
            {
            	Thread t = Thread.currentThread();
            	// One second passes before timing starts.
            	t.sleep(1000);
            }
			startTime = System.currentTimeMillis();
            view.setMessage((String)null);
			int ng = 0;

            while (thread == Thread.currentThread()) {
				boolean first = true;
				// Each bar's start is computed from startTime plus ng bars rather than
				// accumulated, so errors do not drift from bar to bar.
				time = new FixedDecimal(estimatedBarTime * ng);
				int ticks = 0;
				long bar = estimatedBarTime + (startTime + time.toInt());
				for (int beat = 0; beat < beatCount; beat++) {
        			// Find exact time
					barTime = startTime + time.toInt();
					// A beat whose time has passed is skipped, not played late. Once the whole bar
					// is over, the rest of it is abandoned.
					long currentTime = System.currentTimeMillis();
					// Check if beat has been missed
            if (barTime < currentTime) {
							// Give up on the rest of the bar once it is over
							if (currentTime >= bar)
								break;
							time.add(beatLength);
							continue;
						}
            if (currentTime < barTime) {
            	// Spins with yield instead of sleeping, to hit the beat time closely.
            	while ( System.currentTimeMillis() < barTime)
                	Thread.yield();
            }
            // Flash mark on beat
            boolean onBeat = false;
            // ticks counts one for each division sounding on this beat, for comparison with the
            // sequence total.
            for (int n = 0; n < soundCount; n++) {
            	if (beat % beatDivisions[n] == 0) {
            		onBeat = true;
            		++ticks;
            	}
            }
            if (onBeat) {
			            if (thread != Thread.currentThread())
                          break;
                        currentBeat = beat; // Draw red line
                        // The first sounding beat of each bar repaints the whole view; later beats
                        // only update the strip from the old cursor to the new one.
                        if (!first && drawn){
                                int y = originX + roundToTens(totalWidth * currentBeat * 10 / beatCount);
                                int from = lastX != -1 ? lastX : y;
                                view.repaintStrip(from, y - from + beatWidth, innerHeight);
                        } else {
                        	view.refresh();
							first = false;
                        }
            }
				time.add(beatLength);
			}
			late = false;

			// From the twelfth bar on, late is set when fewer than 90% of bars sounded every tick.
			// For example, at ng = 20 at least 18 full bars are needed.
			if (ticks >= total) {
				// All ok
				++okCount;
			} else if (ng > 10 && okCount < ng*9/10){ // Tolerate small number of missed beats
				late = true;
			}
			ng++;
		}
		}

		} catch (Throwable t) {
			LicenceManager.throwIfUnchecked(t);
			return;
		} finally {
	        // Runs after a normal stop too, dropping references to the view and the image.
	        view.repaint();
	        view = null;
	        buffer = null;
	        pixels = null;
		}
	}
}
