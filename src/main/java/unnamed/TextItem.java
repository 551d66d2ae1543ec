/*
 * Form item that shows text as a plain label, a linkified label or a clickable button, depending
 * on kind. Text and style changes take effect when scheduleRefresh leads to a rebuilt content
 * view.
 */
package unnamed;

import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class TextItem extends FormItem {

	private String text;
	private int kind;
	private TextView textView;
	private TextStyle style;

	/**
	 * The align argument is stored as kind, which selects the view type; the label is null.
	 */
	public TextItem(String text, int align) {
		this(null, text);
		kind = align;
	}
		
	public TextItem(String label, String text) {
		super(label);
		this.text = text;
    	scheduleRefresh();
	
    }

	public final String getText() {
		return text;
	}
	
	public final void setStyle(TextStyle style) {
		this.style = style;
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
		
		textView = FormItem.createLabel(kind);

		if (kind == 2) {
			((Button)textView).setOnClickListener(new ItemClickListener(this, this));
 		}

 		// One leading and one trailing newline are hidden from the view but kept in text, where
 		// Form reads them as row breaks; for example, "\nHi\n" shows "Hi" on a row of its own.
 		String shownText = text;
    	if (shownText != null) {
    		if (shownText.startsWith("\n")) {
    			shownText = shownText.substring(1);
    		}
    		if (shownText.endsWith("\n")) {
    			shownText = shownText.substring(0, shownText.length() - 1);
    		}
    	}
		applyLayout(textView, getFlags());
    	textView.setText(shownText);
    	if (style != null) {
    		textView.setTextSize(TextStyle.textSizeFor(style.getSizeCode()));
    		textView.setTypeface(style.getTypeface());
   		}
    	if (kind == 1) {
    		Linkify.addLinks(textView, Linkify.ALL);
    	}	
		return textView;
	}
	
	@Override
	public final String toString() {
		return super.toString() + " " + text;
	}

}
