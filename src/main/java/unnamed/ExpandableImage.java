/*
 * Draws a source image at a requested size in nine-patch style: fixed 10-pixel borders, with the
 * middle row and column repeated as tiles to fill the extra space. drawExpanded renders into an
 * offscreen bitmap, caches it by size and blits it, so repeat sizes reuse the cached bitmap. After
 * the first OutOfMemoryError it paints straight onto the caller's Graphics from then on and
 * reports false. It also reports false when drawing fails.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Hashtable;

public final class ExpandableImage {
	/* ─────────────── Constructor / Initialization ─────────────── */
    public ExpandableImage(ImageData image) {
        this.cache = new Hashtable();
        this.outOfMemory = false;
        this.source = image;
        int width = image.getWidth();
        int height = image.getHeight();
        // The bands are left/top margin, middle band and right/bottom margin; a 40-pixel-wide
        // source gives {10, 20, 10}.
        this.gridX = new int[] { 10, width - 2 * 10, 10 };
        this.gridY = new int[] { 10, height - 2 * 10, 10 };
        ("" + this +
                " ExpandableImage initialization " +
                width + "," +
                height +
                " margins: (" + 10 +
                "," + 10 + ")").toString();
    }

    /* ─────────────── Public API ─────────────── */
    public final boolean drawExpanded(Graphics graphics, int maxWidth, int maxHeight) {
        // Packs the size into one key: 100 by 50 gives (100 << 16) + 50 = 6553650.
        Integer cacheKey = new Integer((maxWidth << 16) + maxHeight);
        ImageData imageData = null;
        boolean dirty = true;
        boolean saveData = true;
        Graphics g;
        // Once memory has run out, no bitmaps are made or cached, and the tiles go straight to the
        // caller's Graphics.
        if (this.outOfMemory) {
            g = graphics;
            saveData = false;
        } else {
            imageData = (ImageData) this.cache.get(cacheKey);
            if (imageData == null) {
                ("" + this +
                        " create image for " +
                        maxWidth +
                        "," +
                        maxHeight +
                        "," +
                        cacheKey).toString();
                try {
                    Bitmap image = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
                    imageData = new ImageData(image);
                    g = imageData.getGraphics();
                } catch (OutOfMemoryError e) {
                    ("" + this +
                            " Unable to create Image(0,0 got " +
                            e).toString();
                    // Nothing clears this flag, so every later call takes the direct path.
                    this.outOfMemory = true;
                    g = graphics;
                    imageData = null;
                    saveData = true;
                }
            } else {
                ("" + this +
                        " reuse image for " +
                        maxWidth +
                        "," +
                        maxHeight +
                        " " +
                        cacheKey +
                        "=" +
                        imageData).toString();
                // For a cached bitmap, drawing is skipped and only the final blit runs.
                g = graphics;
                dirty = false;
                saveData = false;
            }
        }
        if (dirty) {
            /* Draw the source as a 3x3 grid, stretching the middle row and column */
            try {
                int sourceY = 0;
                int drawY = 0;
                // Holds one pixel array per cell (row * 3 + col), read from the source once and
                // reused for every tile of that cell.
                int[][] imageCache = new int[9][];
                for (int i = 0; i < 9; i++) {
                    imageCache[i] = null;
                }
                // Space the middle band must fill; with a target width of 100 and margins of 10,
                // stretchX is 80.
                int stretchX = maxWidth - this.gridX[0] - this.gridX[2];
                int stretchY = maxHeight - this.gridY[0] - this.gridY[2];
                for (int row = 0; row < 3; row++) {
                    int h = this.gridY[row];
                    int rowBottom = drawY + h;
                    if (row == 1) {
                        // The middle row runs down to the bottom margin, however many tiles that
                        // takes.
                        rowBottom = maxHeight - this.gridY[2];
                        if (h > stretchY) {
                            h = stretchY;
                        }
                        // A 20-pixel source has no middle band to repeat; its space stays empty.
                        if (h == 0) {
                            drawY = rowBottom;
                        }
                    }
                    while (drawY < rowBottom) {
                        int drawHeight = Math.min(h, rowBottom - drawY);
                        int sourceX = 0;
                        int drawX = 0;
                        for (int col = 0; col < 3; col++) {
                            int w = this.gridX[col];
                            int drawRight = drawX + w;
                            if (col == 1) {
                                drawRight = maxWidth - this.gridX[2];
                                if (w > stretchX) {
                                    w = stretchX;
                                }
                                // Skipping here keeps a zero-width middle column from looping
                                // forever, because drawX would never advance.
                                if (w == 0) {
                                    drawX = drawRight;
                                }
                            }
                            // For a 40-pixel source at width 100, the middle column is drawn at x
                            // = 10, 30, 50 and 70: four 20-pixel copies.
                            while (drawX < drawRight) {
                                int drawWidth = Math.min(w, drawRight - drawX);
                                int cacheIndex = row * 3 + col;
                                int[] rgb = imageCache[cacheIndex];
                                if (rgb == null) {
                                    ("" + this + "getRGB:" + sourceX + "," + sourceY + "," + drawWidth + "," + drawHeight).toString();
                                    // When the target is at least 20 pixels each way, a cell's
                                    // first tile is full size, so the array holds the whole w by h
                                    // block. Later clipped tiles draw part of it, using w as the
                                    // scan length.
                                    rgb = new int[drawWidth * drawHeight];
                                    this.source.getPixels(rgb, drawWidth, sourceX, sourceY, w, h);
                                    imageCache[cacheIndex] = rgb;
                                }
                                ("drawRGB:(" +
                                        row +
                                        "," +
                                        col +
                                        "),cP:" +
                                        w +
                                        "," +
                                        drawX +
                                        "," +
                                        drawY +
                                        "," +
                                        drawWidth +
                                        "," +
                                        drawHeight).toString();
                                g.drawPixels(rgb, w, drawX, drawY, drawWidth, drawHeight, true);
                                drawX += drawWidth;
                            }
                            // Source offsets advance by the unclamped band sizes, which keeps them
                            // on the source grid.
                            sourceX += this.gridX[col];
                        }
                        drawY += drawHeight;
                    }
                    sourceY += this.gridY[row];
                }
            } catch (Exception e) {
                // A failure while drawing drops the bitmap, so nothing is cached and the call
                // reports false.
                imageData = null;
            }
        }
        if (imageData != null) {
            // Only a freshly created bitmap arrives here with saveData set, so cached entries are
            // not stored twice.
            if (saveData) {
                this.cache.put(cacheKey, imageData);
            }
            graphics.drawImage(imageData, 0, 0, 20);
        }
        // true means the caller received a bitmap; false means the image was drawn directly, only
        // partly, or not at all.
        return imageData != null;
    }

    /* ─────────────── Fields ─────────────── */
    private ImageData source;
    private int[] gridX;
    private int[] gridY;
    /**
     * Maps packed size keys to rendered bitmaps; entries are never removed.
     */
    private Hashtable cache;
	private boolean outOfMemory;
}
