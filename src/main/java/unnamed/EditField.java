package unnamed;

public final class EditField extends WrappedText
{
	private static MenuEntry editStyle = new MenuEntry("Edit", 8, 1);
	
	private int maxLength;
	private int columns;
	
	public EditField(String label, String text, int maxLength, int cols)
	{
		super(label, text);		
		this.maxLength = maxLength;
		this.columns = cols;
		getMenu().addItem(editStyle);
	}

	@Override
	protected final int getMinWidth()
	{
		// 96 is the width used when wrapping without a width, and the floor in getPreferredWidth.
		return 12 * 8;
	}

	@Override
	protected final int getMargin()
	{
		// A margin of 2 leaves 3 pixels of frame on each side.
		return 2;
	}
	
	public final int getMaxLength()
	{
		return maxLength;
	}
	
	public final int getColumns()
	{
		return columns;
	}		
	
}
