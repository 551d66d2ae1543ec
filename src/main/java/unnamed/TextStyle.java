/*
 * Holds a typeface and a size code, with a Paint set up from them. The Paint is used to measure
 * text, to copy font settings into other paints, and to give the line height.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextStyle {

	private int sizeCode;
	
	private float spacing;
	
    private Paint paint;
	
    private Typeface font;
	private Paint.FontMetricsInt metrics;

	/**
	 * Built when the class loads, so its size uses the scaledDensity that AndroidPlatform holds at
	 * that moment.
	 */
	private static final TextStyle DEFAULT = new TextStyle(Typeface.DEFAULT, 0);

    private TextStyle(Typeface typeface, int sizeCode) {
    	this.font = typeface;
    	paint = new Paint();
    	paint.setTypeface(typeface);
    	// setFlags replaces all paint flags, leaving anti-aliasing as the only one.
    	paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    	this.sizeCode = sizeCode;
    	// For example, code 8 at scaledDensity 2 gives a paint text size of 28 px.
    	paint.setTextSize(textSizeFor(sizeCode) * AndroidPlatform.scaledDensity);
    	this.metrics = null;
    	spacing = 1f;
    }

	public final static float textSizeFor(int style) {
     	switch (style) {
        	case 16:  return 22;
        	case 8:   return 14;
        	default: return 18;
    	}
    }

	public static TextStyle getDefault() {
		return DEFAULT;   
    }

	public static TextStyle create(int style, int sizeCode) {
       	Typeface typeface = Typeface.create(Typeface.SERIF, style);    	
        return new TextStyle(typeface, sizeCode);
    }
    
	
	public final int measureWidth(String s) {
   		// Adds the one-pixel spacing before rounding up: a measured width of 37.2 gives 39.
   		return (int) Math.ceil(paint.measureText(s) + spacing);
	}
	
	public final int measureWidth(String s, int start, int len) {
		return (int) Math.ceil(paint.measureText(s, start, start+len) + spacing);
	}
	
	
	public final void applyTo(Paint p) {
		if (p != paint) {
			p.setTypeface(paint.getTypeface());
			p.setFlags(paint.getFlags());
			p.setTextSize(paint.getTextSize());
		}
	}

	public final Typeface getTypeface() {
        return font;
    }

	public final int getSizeCode() {
		return sizeCode;
	}
	
	public final int getLineHeight() {
		if (metrics == null) {
			metrics = paint.getFontMetricsInt();					
		}
		// Font metrics are fetched once and cached; the height is bottom minus top plus leading.
		return metrics.bottom - metrics.top + metrics.leading;
	}
		
}
