/*
 * Each item keeps two dirty flags: setLabel marks the label and scheduleRefresh marks the content
 * view. refresh, run from a UI-thread post or from getView, rebuilds only what is marked. Layout
 * bits in flags become gravity and width through toGravity and applyLayout, and Form reads further
 * bits when it breaks rows. updateValue(true) records a baseline value; a later updateValue(false)
 * that sees a different value passes the item to its form's listener through notifyChanged.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A form control whose container holds an optional label followed by the view from
 * createContentView. Updates are posted to the UI thread.
 */
public abstract class FormItem extends BaseView {
	
	private TextView labelView;
    private LinearLayout container;
    private View contentView;
	protected int flags;
	private boolean textDirty = false;
	private boolean viewDirty = false;
	private boolean locked = false;
	private Object lastValue;

    private String label;

    private Form form;
    
    public FormItem(String label) {
        this.label = label;
    }

    private void refresh() {
    	if (textDirty) {
    		createView(); // sets label
    		textDirty = false;
    	}
    	if (viewDirty) {
    		View view = createContentView();
    		// The replacement goes in at the old view's index, so a label at index 0 stays first;
    		// if the old view is not in the container, the new one is appended.
    		if (view != contentView) {
    			// replace contents
    			int idx = container.indexOfChild(contentView);
    			if (idx != -1) {
    				container.removeViewAt(idx);
    				container.addView(view, idx);
    			} else {
    				container.addView(view);
    			}
    		}
    		contentView = view;
    		viewDirty = false;
    	}
    }

    /**
     * Example: flags 0x4303 have alignment 3 and no 48 bits, giving CENTER_HORIZONTAL only; flags
     * 0x31 give CENTER_VERTICAL only.
     */
    public static int toGravity(int flags) {
    	int gravity = 0;
    	int align = flags & 3;
    	// Only alignment 3 maps to horizontal centring, and only both bits of 48 to vertical
    	// centring; every other value gives gravity 0.
    	switch(align) {
    	case 3:
    		gravity = Gravity.CENTER_HORIZONTAL; 
    		break;
    	}
    	switch(flags & 48) {
    	case 48:
    		gravity |= Gravity.CENTER_VERTICAL; 
    		break;
    	}
    	return gravity; 
    }
    
	/**
	 * Alignment 2 yields a Button with 10 px padding, which TextItem casts to attach its click
	 * listener; any other value yields a TextView.
	 */
	public static TextView createLabel(int align) {
		TextView view;
		if (align == 2) {
			view = new Button(AndroidPlatform.context);
			view.setPadding(10, 10, 10, 10);
		} else {
			view = new TextView(AndroidPlatform.context);
        }
		view.setTextSize(18);
		return view;
	}
	
    protected final void setForm(Form form) {
		this.form = form;
	}

	// override to insert contents for your UI control
    protected abstract View createContentView();

    /**
     * Gravity comes from this item's own flags, while only the width choice comes from the
     * argument. The params are applied only when that gravity is non-zero; otherwise the view
     * keeps its existing params.
     */
    public final void applyLayout(View view, int flags) {
    	
    	int gravity = toGravity(this.flags);
    	int width = LinearLayout.LayoutParams.WRAP_CONTENT;

    	if ((flags & 0x800) != 0) {
    		width = LinearLayout.LayoutParams.FILL_PARENT;
    	} 
    	
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    	if (gravity != 0) {
			params.gravity = gravity;
			view.setLayoutParams(params);
		}
    }
    
    public int getFlags() {
    	return flags;	
    }

    public void setLabel(String value) {
    	label = value;
    	textDirty = true;
    	if (labelView != null) {
	        // run on the view's UI thread
	        labelView.post(new Runnable() {
	        	public final void run() {
	        		refresh();
 		        }
    		});
    	}
    }

	protected final void setLocked(boolean locked) {
		this.locked = locked;
	}

    public void setFlags(int flags) {
    	this.flags = flags; 
    }

    @Override
    final MenuManager createMenu() {
    	return new MenuManager(this);
    }

    /**
     * Null values are ignored. For example, with baseline "a", a new value "b" notifies and
     * becomes the baseline; with no baseline recorded, nothing is notified.
     */
    protected final void updateValue(boolean s) {
    	Object value = getValue();
    	if (value != null) {
	    	if (s) {
	    		lastValue = value;
	    	} else if (lastValue != null && value.equals(lastValue) == false) {
	    		lastValue = value;
	    		notifyChanged();
	    	}
    	}
    }

    protected Object getValue() {
		return null;
	}
    
	public final void notifyChanged() {
		// Locked items never notify; an unlocked item outside a form throws IllegalStateException.
		if (locked) return;
		
		if (form == null) {
			throw new IllegalStateException("Item not in Form");
		}
		ItemChangeListener listener = form.getListener();
		if (listener != null) {
			listener.onItemChanged(this);
		}
	}

	@Override
	public View createView() {
		if (container == null) {
			container = new ItemContainer(AndroidPlatform.context);
		}
        // The label view is created only if a label exists when this runs. It then goes first, and
        // the container gets 10 px of top padding.
        if (labelView == null && label != null) {
			labelView = createLabel(-1);
			labelView.setPadding(0, 0, 5, 0);
			container.setPadding(0, 10, 0, 0);
			container.addView(labelView, 0);
		}
        if (labelView != null) {
        	labelView.setText(label == null ? "" : label);
		}		
        if (contentView == null) {
			contentView = createContentView();
		}
        View view = contentView;
        applyLayout(view, getFlags());
		// A content view made earlier by getContentView has no parent yet, so it is attached here.
		if (view.getParent() == null) {
			container.addView(view);
		}
        return container;
    }
    
    @Override
    public final View getView() {
		super.getView();
    	refresh();
    	return view;
 	}

    public final View getContentView() {
    	if (contentView == null) {
    		contentView = createContentView();
    	}
 		return contentView;
 	}

    protected final void scheduleRefresh() {
    	viewDirty = true;
    	// Before the content view exists only the flag is set; the next getView runs refresh and
    	// applies it.
    	if (contentView != null) {
	        // run on the view's UI thread
	        contentView.post(new Runnable() {
	        	public final void run() {
	        		refresh();
		        }
	        });
    	}
    }

    public final String getLabel() {
        return label;
    }

    @Override
    public String toString() {
    	return label == null ? super.toString() : label;
    }
    
}
