/*
 * EditText configured from a constraints code and Android input type flags. The low 16 bits of the
 * code choose the input filters and the input type class. The maximum length sets both a length
 * filter and a minimum width. The combined flags are applied through a setInputType method found
 * by reflection. The InputType constants are read reflectively once per class, and if any lookup
 * fails the input type is never set. The soft keyboard is hidden when the field leaves its window.
 */
package unnamed;

import android.content.Context;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.method.DigitsKeyListener;
import android.text.method.SingleLineTransformationMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

public class InputField extends EditText {
	private static int charWidth;
	int maxLength;
        
	private static Method setInputTypeMethod = null;;
	
	private static int emailInputType;
	private static int decimalInputType;
	private static int textClass;
	private static int numberClass;
	
	int inputType;
	static int multiLineFlag;

	static {
		try {
			setInputTypeMethod = InputField.class.getMethod("setInputType", new Class[] { Integer.TYPE });
			Class inputTypeClass = Class.forName("android.text.InputType");
			Field f = inputTypeClass.getField("TYPE_TEXT_VARIATION_EMAIL_ADDRESS");
			emailInputType = f.getInt(null);
			f = inputTypeClass.getField("TYPE_NUMBER_FLAG_DECIMAL");
			int decimalFlag = f.getInt(null);
			f = inputTypeClass.getField("TYPE_NUMBER_FLAG_SIGNED");
			int signedFlag = f.getInt(null);
			// Decimal input also allows a sign, so both flags are combined.
			decimalInputType = decimalFlag | signedFlag;
			f = inputTypeClass.getField("TYPE_TEXT_FLAG_MULTI_LINE");
			multiLineFlag = f.getInt(null);
			f = inputTypeClass.getField("TYPE_CLASS_NUMBER");
			numberClass = f.getInt(null);
			f = inputTypeClass.getField("TYPE_CLASS_TEXT");
			textClass = f.getInt(null);
		} catch (Exception e) {
			setInputTypeMethod = null;		
		}
	};
	
	public InputField(Context context, String initialValue, int maximumLength, int constraints, int flags) {
		super(context);
    	inputType = constraints;
    	maxLength = maximumLength;
       	
    	int kind = inputType & 0xFFFF;

    	Vector filters = new Vector();
        filters.add(new InputFilter.LengthFilter(maximumLength));
    	
    	// Kinds 1, 5, 2 and 0 add their own filter and class bits; any other kind keeps only the
    	// length filter and the caller's flags.
    	if (kind == 0x0001) {
    		filters.add(new LoginFilter.UsernameFilterGeneric());
    		flags |= textClass | emailInputType;
    	} else 
    	if (kind == 0x0005) {
    		filters.add(DigitsKeyListener.getInstance(true, true));
    		flags |= numberClass | decimalInputType;
    	} else 
    	if (kind == 0x0002) {
    		filters.add(DigitsKeyListener.getInstance(false, false));
    		flags |= numberClass;
    	} else
    	if (kind == 0x0000) {
    		flags |= textClass;
    	}
    	
    	// minimum width of about maximumLength characters, capped at 200
    	if (charWidth == 0) {
		    charWidth = TextStyle.getDefault().measureWidth("Y");
    	}
	    // The width of "Y" in the default style is measured once for all fields. With 12 px per
	    // character, length 10 gives 120 px, and length 30 is capped at 200.
	    setMinWidth(Math.min(charWidth * maximumLength, 200));
	    
        setFilters((InputFilter[]) filters.toArray(new InputFilter[filters.size()]));
    	setText(initialValue);
        // The field stays single line unless every multi-line bit is present in flags.
        if ((flags & multiLineFlag) != multiLineFlag) {	
        	setTransformationMethod(new SingleLineTransformationMethod());
        }
        if (setInputTypeMethod != null) {
			try {
				setInputTypeMethod.invoke(this, new Object[] { new Integer(flags) });
			} catch (Exception e) {
			}
        }
	}
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			m.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		} catch (Exception e) {			
		}
		super.onDetachedFromWindow();	
	}
}
