package unnamed;

import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class TextItem extends FormItem {

	private String text;
	private int kind;
	private TextView view3;
	private TextStyle style;

	/**
	 * align is kept as the kind: 2 builds a clickable button and 1 turns on link detection.
	 */
	public TextItem(String text, int align) {
		this(null, text);
		kind = align;
	}
		
	public TextItem(String label, String text2) {
		super(label);
		this.text = text2;
    	// No view exists yet, so this only marks the content for building.
    	scheduleRefresh();
	
    }

	public final String getText() {
		return text;
	}
	
	public final void setStyle(TextStyle style2) {
		this.style = style2;
		scheduleRefresh();
	}
	
	public final void setText(String value) {
		text = value; 
    	scheduleRefresh();
	}

	public final int getKind() {
		return kind;
	}

	@Override
	protected final View createContentView() {
		
		view3 = FormItem.createLabel(kind);

		if (kind == 2) {
			((Button)view3).setOnClickListener(new ItemClickListener(this, this));
 		}

 		String text2 = text;
    	if (text2 != null) {
    		// One leading and one trailing newline are stripped here; Form reads them as row
    		// breaks.
    		if (text2.startsWith("\n")) {
    			text2 = text2.substring(1);
    		}
    		if (text2.endsWith("\n")) {
    			text2 = text2.substring(0, text2.length() - 1);
    		}
    	}
		applyLayout(view3, getFlags());
    	view3.setText(text2);
    	if (style != null) {
    		// The style's code is mapped to a size again, and its typeface is copied.
    		view3.setTextSize(TextStyle.textSizeFor(style.getTextSize()));
    		view3.setTypeface(style.getTypeface());
   		}
    	if (kind == 1) {
    		Linkify.addLinks(view3, Linkify.ALL);
    	}	
		return view3;
	}
	
	@Override
	public final String toString() {
		return super.toString() + " " + text;
	}

}
