/*
 * Form item that shows a platform date or time picker. The constructor maps the requested mode to
 * 1 (date) unless it is 2 (time), and createContentView builds the matching widget. getDate always
 * returns null.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Date;

public final class PickerPanel extends FormItem {

    // Construction

    public PickerPanel(String title, int mode) {
        super(title);
        // Any mode other than 2 is stored as 1, so getMode returns only 1 or 2.
        this.mode = mode != 2 ? 1 : 2;
    }

    // Stubs

    public final static void reset() {
    }

    public final static Date getDate() {
        return null;
    }

    // Accessor

    public final int getMode() {
        return this.mode;
    }

    // UI creation

    protected final View createContentView() {
        ViewGroup pickerView;
        // Mode 1 builds a DatePicker, and any other value builds a TimePicker.
        int effectiveMode = this.mode == 3 ? 1 : this.mode;
        if (effectiveMode == 1) {
            pickerView = new DatePicker(AndroidPlatform.context);
        } else {
            pickerView = new TimePicker(AndroidPlatform.context);
        }
        this.picker = pickerView;
        return this.picker;
    }

    // Fields

    private ViewGroup picker;
    private int mode;
}
