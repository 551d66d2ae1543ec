/*
 * Keeps an ordered list of FormItems and lays their views out as horizontal rows stacked in a
 * vertical LinearLayout inside a FormScrollView. Each add, insert, remove or replace sets or
 * clears the item's form link under the list lock. Once the view exists, each of these changes
 * also marks the form dirty and asks for a redraw 100 ms later. FormScrollView calls createView
 * again when it draws a dirty form, so the rows are rebuilt while drawing. clearFocusedItem lets
 * the focused item report a changed value to the listener given to setListener.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.Vector;

public final class Form extends ScreenBase {

    private LinearLayout container;
	private Vector items = new Vector();
    private ViewGroup root;
	/**
	 * Package-visible so that FormScrollView can test it before drawing; it is cleared only at the
	 * end of a rebuild in createView.
	 */
	boolean dirty = false;

	private ItemChangeListener listener = null;

    public Form(String title) {
    	setTitle(title);
    }
    
    public Form(String title, FormItem[] items) {
    	this(title);
    	if (items != null) {
    		for (int i = 0; i < items.length; i++) {
    			addItem(items[i]);
    		}
    	}
    }
    
	/**
	 * Returns size minus one, which is the position of the appended item.
	 */
	public final int addItem(FormItem item) {
    	synchronized(items) {
    		item.setForm(this);
    		items.add(item);
    		if (container != null) {
    			dirty = true;
    			container.postInvalidateDelayed(100);
    		}
    	}
		return items.size() - 1;
	}
	
	public final FormItem getItem(int idx) {
    	return (FormItem) items.get(idx);
	}
    
	public final void insertItem(int idx, FormItem item) {
    	synchronized(items) {
    		item.setForm(this);
       		items.insertElementAt(item, idx);
    		if (container != null) {
    			dirty = true;
    			container.postInvalidateDelayed(100);
    		}
    	}
	}
	
    public final void setListener(ItemChangeListener listener) {
    	this.listener = listener;
    }
    

	/**
	 * The old item loses its form link, so notifyChanged on it throws until it is added to a form
	 * again.
	 */
	public final void removeItem(int idx) {
		synchronized(items) {
			((FormItem)items.elementAt(idx)).setForm(null);
			items.remove(idx);
			if (container != null) {
				dirty = true;
	    		container.postInvalidateDelayed(100);
			}
		}
	}

	public final void replaceItem(int idx, FormItem item) {
		synchronized(items) {
			((FormItem)items.elementAt(idx)).setForm(null);
			item.setForm(this);
			items.set(idx, item);
			if (container != null) {
				dirty = true;
	    		container.postInvalidateDelayed(100);
			}
		}
	}

	@Override
	public final View createView() {
		boolean fullRefresh = false;
		// Built once; later calls reuse the same container and root, and rebuild the rows only
		// when the form is dirty.
		if (container == null) {
			container = new LinearLayout(AndroidPlatform.context);
			// For example, width 480 and defaultSize 320 give a margin of 80: the content wraps
			// and centres, and the scroll view gets 80 px side padding and 50 px top padding
			// inside a horizontally centred RelativeLayout.
			int margin = (getWidth() - defaultSize) / 2;
			if (margin > 0) {
				container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				container.setGravity(Gravity.CENTER);				
			} else {
				container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			}
			container.setOrientation(LinearLayout.VERTICAL);

			ScrollView scroll = new FormScrollView(this, AndroidPlatform.context);
			scroll.addView(container);

			if (margin > 0) {
				RelativeLayout layout = new RelativeLayout(AndroidPlatform.context);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(scroll);
				scroll.setPadding(margin, 50, margin, 0);
				root = layout;				
			} else {
				root = scroll;
			}

			fullRefresh = true;
		}
		
		synchronized(items) {
		if (fullRefresh || dirty) {

		// Every item view is detached from its old row first, because an Android view that still
		// has a parent cannot be added to a new row.
		if (container.getChildCount() > 0) {
			for (int i = container.getChildCount(); --i >= 0;) {
				LinearLayout oldRow = (LinearLayout) container.getChildAt(i);
				for (int j = oldRow.getChildCount(); --j >= 0;) {
					oldRow.removeViewAt(j);
				}
				container.removeViewAt(i);
			}
		}

		// set when the current row must be closed before the next item is added
		boolean newRow = false;
		LinearLayout rowLayout = null;
	    int maxWidth = getWidth();
	    int width = 0;
		int prevAlign = 0;
		
		for (int i = 0; i < items.size(); i++) {
			FormItem item = (FormItem) items.get(i);
			LinearLayout itemLayout = (LinearLayout) item.getView();
			
			int flags = item.getFlags();
			int align = flags & 3; 
	    	
	    	String newline = null;
	    	if (item instanceof TextItem) {
	    		newline = ((TextItem)item).getText();
	    	}

	    	// pickers sit on a row of their own unless flag 0x4000 is set
	  	    boolean picker = (flags & 0x4000) == 0
	  	    		&& (item instanceof ChoicePanel || item instanceof PickerPanel || item instanceof ProgressItem || item instanceof EditItem);
	  	    boolean tooWide = false;
	    	
	    	// Measure specs of 0 are UNSPECIFIED, which gives the natural width. For example, a
	    	// row already holding 300 px in a 480 px form cannot take a 200 px item, since 500 is
	    	// at least 480.
	    	itemLayout.measure(0, 0);
	    	int elementWidth = itemLayout.getMeasuredWidth();
	    	
	    	if (width + elementWidth >= maxWidth) {
	    		tooWide = true;
	    	}
	    	
	    	// The current row is closed before this item on flag 0x100, a picker, any label, text
	    	// that begins with a newline, an explicit alignment that differs from the last one, or
	    	// lack of width. When no row is open the flag stays set, so the next item also starts
	    	// a fresh row.
	    	if ((flags & 0x100) != 0 || picker || item.getLabel() != null || (newline != null && newline.startsWith("\n")) || (align != 0 && align != prevAlign) || tooWide) {
	    		newRow = true;
	    	}
	    		
	    	if (rowLayout != null && newRow) {
	    		container.addView(rowLayout);
	    		newRow = false;
	    		rowLayout = null;
	    		width = 0;
	    	}
	    	
	    	width += elementWidth;
	    	
			if (rowLayout == null) {
				rowLayout = new LinearLayout(AndroidPlatform.context);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			}

		    // Alignment 0 inherits the previous item's alignment, and the effective value replaces
		    // the low two bits. Each item also resets the row gravity, so the last item's gravity
		    // wins.
		    if (align == 0) {
		    	align = prevAlign;
		    }
		    int itemFlags = (flags & ~3) + align;
		    int gravity = FormItem.toGravity(itemFlags);
		    itemLayout.setGravity(gravity);
	    	rowLayout.setGravity(gravity);
		    
	    	rowLayout.addView(itemLayout);

	    	// Flag 0x200, text ending in a newline, or a picker makes the following item start a
	    	// new row.
	    	if ((itemFlags & 0x200) != 0 || (newline != null && newline.endsWith("\n")) || picker) {
	    		newRow = true;
	    	}
			prevAlign = align;
		}
		
		if (rowLayout != null) {
			container.addView(rowLayout);
		}
		
		dirty = false;
		}
    	}
		return root;
	}

	public final int getItemCount() {
		return items.size();
	}
	
	/**
	 * Does nothing without a listener. Otherwise the first item whose content view has focus
	 * compares its value with the last recorded one, outside the lock, and notifies only on a
	 * difference.
	 */
	public final void clearFocusedItem() {
		if (listener != null) {
			FormItem item = null;
			synchronized(items) {
				for (int i = 0; i < items.size(); i++) {
					FormItem it = (FormItem)items.get(i);
					if (it.getContentView().isFocused()) {
						item = it;
						break;
					}
				}
			}
			if (item != null) {
				item.updateValue(false);
			}
		}
	}

	protected final ItemChangeListener getListener() {
		return listener;
	}

	@Override
	public final String toString() {
		StringBuffer s = new StringBuffer();
		s.append(getTitle() == null ? hashCode() : getTitle()).append("/").append(container).append("(").append(items.size()).append(")");
		return s.toString();
	}
	
}
