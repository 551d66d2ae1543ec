/*
 * Base for text widgets, giving them a font, a margin and a framed background.
 */
package unnamed;

public abstract class TextComponent extends MeasuredWidget
{
	protected static int defaultWidth; 

	private final static TextStyle defaultFont = TextStyle.getDefault();
	
	protected TextStyle font;	
	
	public TextComponent(String title)
	{
		super(title);		

		Form d = new Form("");
		// defaultWidth is static, so each new component overwrites it with a new Form's width.
		defaultWidth = d.getWidth(); 

		font = defaultFont; 
				
	}
	
	protected final void drawField(final Graphics g, final int w, final int h)
	{
		ThemeColors.drawFrame(g, w, h, getMargin());
	}
	
	protected int getMargin()
	{
		return 0;
	}
	
	protected final TextStyle getFont()
	{
		// Falls back to the default style when font is null.
		return font == null ? defaultFont : font;
	}
	
}
