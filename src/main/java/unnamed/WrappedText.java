/*
 * Wraps a string into display lines, then measures and draws them. wrapText stores the lines
 * together with the width they were split for, so getHeightForWidth and drawItem reuse them while
 * that width is unchanged. Height is the line count times the font line height, plus the margin
 * inset.
 */
package unnamed;

import java.util.Vector;

public class WrappedText extends TextComponent
{	
	private Vector lines;
	private boolean wordWrap = true;
	private int textColor = 0;
	/**
	 * -2 marks the lines as not yet split for this text.
	 */
	private int wrapWidth = -2;
	private String text;
	
	public WrappedText(String text, TextStyle font, int textColor) 
	{
		super(null);
		
		this.text = text;
		// Forces a fresh split. The label constructor instead keeps the default font and textColor
		// 0.
		this.wrapWidth = -2;		
		invalidateView();
		this.font = font;
		this.textColor = textColor;
		
	}	

	public WrappedText(String label, String text)
	{
		super(label);
		this.text = text;
				
	}

	/**
	 * Splits text into lines that fit wrapTo less the margins. It does nothing while the width is
	 * unchanged; wrapTo 0 uses getMinWidth().
	 */
	private synchronized void wrapText(int wrapTo)
	{
		if( wrapTo == 0 ) wrapTo = this.getMinWidth();
		if( wrapTo == wrapWidth ) return;

		if (wordWrap)
		{
			int margin = getMargin();
			// The inset per side is margin+1 when margin is positive. With margin 2 and wrapTo 96,
			// the text gets 96 - 6 = 90 pixels.
			final int lineWidth = wrapTo - (((margin > 0) ? (margin + 1) : margin) << 1);

			Vector segments = new Vector();
			String stringText = this.text;

			int stringLength = stringText.length();
			int segmentStart = 0;
			int segmentEnd = 0;
			int lastSpace = -1;

			// =========================
			// do line splits
			// =========================
			TextStyle f = getFont();
			while(segmentEnd < stringLength)
			{
				final int next = segmentEnd + 1;
				char c = stringText.charAt(segmentEnd);
				
				if(c == ' ')
				{
					// skip spaces at the start of a line
					if(next == segmentStart + 1)
					{
						segmentStart++;
						segmentEnd = next;
						continue;
					}
					lastSpace = next - 1;
				}

				// end of the line to emit, -1 while the line goes on
				int cutAt;
				if(c == '\n')
				{
					// enforce hard splits
					segmentEnd = next;
					// The line stops before the newline, and the next line starts after it.
					cutAt = next - 1;
				}
				else if (f.measureWidth(stringText, segmentStart, next - segmentStart) > lineWidth)
				{
					// The current character pushed the line past lineWidth. With no space seen,
					// the cut falls just before that character, but at least one character is kept
					// so the scan always advances.
					if(lastSpace == -1)
					{
						// forced split within a word
						segmentEnd = next - 1;
						if (segmentEnd <= segmentStart)
						{
							segmentEnd = segmentStart + 1;
						}
						cutAt = segmentEnd;
					}
					else
					{
						// split at the last space
						segmentEnd = lastSpace + 1;
						// For "ab cd" where "ab c" is too wide, lastSpace is 2, so the line is
						// "ab" and scanning resumes at "cd".
						cutAt = segmentEnd - 1;
					}
				}
				else
				{
					segmentEnd = next;
					cutAt = -1;
				}

				if(cutAt != -1)
				{
					// add the segment to the segments
					segments.addElement(stringText.substring(segmentStart, cutAt));

					// the rest of the text starts the next segment
					stringText = stringText.substring(segmentEnd);
					// Indexes restart at 0 because the scan now runs over the shortened remainder.
					stringLength = stringText.length();
					segmentStart = 0;
					lastSpace = -1;
					segmentEnd = 0;
				}
			}
			if (segmentEnd - segmentStart > 0)
			{
				segments.addElement(stringText.substring(segmentStart, segmentEnd));
			}
		
			// drop an empty first and last segment, keep at least one line
			int segcount = segments.size();
			if(segcount > 0)
			{
				String first = (String)segments.elementAt(0);
				if(first.length()==0)
				{
					segments.removeElementAt(0);
					segcount--;
				}
			}
			final int lastIndex = segcount - 1;
			// Checked only when two or more segments remain. For text "\n", the only segment is
			// empty and is dropped above, then restored below as one blank line.
			if(lastIndex > 0)
			{
				String last = (String)segments.elementAt(lastIndex);
				if(last.length()==0)
				{
					segments.removeElementAt(lastIndex);
					segcount--;
				}
			}
			if(segcount == 0)
			{
				segments.addElement("");
				
			}
			lines = segments;
		}
		else
		{
			// Without word wrap the text stays one line, and drawItem trims it with "..".
			lines = new Vector();
			lines.addElement(text);
		}
		this.wrapWidth = wrapTo;
	}

	@Override
	protected int getMinWidth() 
	{
		return 10;
	}

	@Override
	protected final int getHeightForWidth(int w)
	{
		// -1 falls back to the shared defaultWidth.
		if( w == -1 ) w = defaultWidth;
		
		// we need to measure it
		wrapText(w);

		int count = lines.size();
		TextStyle f = getFont();
		int height = f.getLineHeight() * count;

		int margin = getMargin();
		height += (((margin > 0) ? (margin + 1) : margin) << 1);		
		return height;
	}

	@Override
	protected final void drawItem(Graphics g, int w, int h)
	{
		TextStyle f = super.getFont();

		g.setTextStyle(f);
		// Either of the two low flag bits centres every line.
		boolean centre = (this.getFlags() & 3) > 0;

		wrapText(w);
		drawField(g, w, h);
		
		int margin = getMargin();
		int yloc = 0;
		int xloc = 0;
		if( margin > 0 )
		{
			xloc = margin +1;
			yloc = margin +1;
		}			
		
		int lineh = f.getLineHeight();
					
		String gRender;
		
		int color = (textColor == 0) ? ThemeColors.borderColor : textColor;
		
		for (int boxc = 0; boxc <= 0; boxc++)
		{			
			g.setColor(color);		
			
			// draw field
			for(int a = 0; a < lines.size(); a++)
			{			
				gRender = ((String)lines.elementAt(a));
				
				if (! this.wordWrap)
				{
					// cut the line with ".." where it is wider than the field
					int widthRemaining = w - xloc;
					// Sums per-character widths. Once they exceed the room right of xloc, the
					// overflowing character and the two before it are replaced by "..".
					int widthUsed = 0;
					for (int ix=0; ix < gRender.length(); ix++)
					{
						widthUsed += f.measureWidth(gRender, ix,1);
						if (widthUsed > widthRemaining)
						{
							ix -= 2;
							gRender = gRender.substring(0,ix).concat("..");
							break;
						}
					}
				}
		
				// Centred lines are anchored at (w - xloc) / 2, and left-aligned lines start at
				// xloc.
				if( centre )
				{
					// TOP | HCENTER
					g.drawText(gRender, (w - xloc + 0) /2, yloc + 0, 17);
				}
				else
				{
					// TOP | LEFT
					g.drawText(gRender, xloc +0, yloc + 0, 20);
				}
				
				yloc += lineh;
			}
		}
	}

	public final void setText(String text) 
	{
		this.text = text;
		// Forces the next wrapText to split the new text.
		this.wrapWidth = -2;
		invalidateView();
	}
	
	@Override
	protected final int getPreferredWidth()
	{		
		int resultWidth = 0;
		int testWidth = 0;
							
		// Flag 0x800 makes the field take the full defaultWidth instead of its text width.
		boolean fill = (this.getFlags() & 0x800) != 0;
		
		if (fill)
		{
			resultWidth = defaultWidth;				
		}
		else
		{
			SplitVector lines = new SplitVector(text, '\n');
			int linec = lines.size();	
			
			TextStyle f = getFont();
			int lineh = f.getLineHeight();
			
			String theText;
			
			int i = 0;
			
			for(; i < linec; i++ )
			{
				theText = (String)lines.elementAt(i);
				testWidth = f.measureWidth(theText);
				if (testWidth > resultWidth) resultWidth = testWidth;	
			}
			
			// getMinWidth() sets the minimum width.
			resultWidth = Math.max(resultWidth, getMinWidth());
		}
		
		// Adds the inset on both sides, then caps at defaultWidth. A widest line of 40 with margin
		// 2 gives 40 + 6 = 46.
		int margin = getMargin();		
		resultWidth += ((margin > 0) ? (margin + 1) : margin) << 1;

		if (resultWidth > defaultWidth) resultWidth = defaultWidth;
		
		return resultWidth;
	}
	
	@Override
	public final int getFlags()
	{
		int f = super.getFlags();

		// Adds 0x100 when the text starts with a newline and 0x200 when it ends with one, on top
		// of the stored flags.
		if(text.startsWith("\n"))
		{
			f |= 0x100;
		}

		if(text.endsWith("\n"))
		{
			f |= 0x200;
		}

		return f;		
	}

	public final String getText()
	{
		return text;
	}	
	
	@Override
	public String toString()
	{
		return "Custom Field " + text;
	}
}
