/*
 * Builds one list row as a horizontal layout with the label as its last child. bind then shows or
 * hides an icon at index 0 and colours the label by the entry's checked flag. Row clicks go to the
 * controller's list view.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ChoiceItemView extends LinearLayout {
    private ImageView iconView;
    private TextView labelView;

    /**
     * Padding is 20 px on each side. getTextSize returns pixels and the float setTextSize takes
     * sp, so dividing by scaledDensity and multiplying by 1.2 gives a label 20% larger than the
     * default. The owner's listView must already exist when rows are built, because it becomes the
     * click listener.
     */
    public ChoiceItemView(ChoiceController owner, Context ctx) {
        super(ctx);
        int labelPadding = 20;
        setGravity(Gravity.CENTER_VERTICAL);
        
        this.iconView = null;
        this.labelView = FormItem.createLabel(0);
        this.labelView.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);
        this.labelView.setTextSize(this.labelView.getTextSize() * 1.2F / AndroidPlatform.scaledDensity);
        this.labelView.setGravity(Gravity.CENTER_VERTICAL);
        
        addView(this.labelView);
        setOnClickListener(owner.listView);
    }

    /**
     * The icon view is created on first use and inserted at index 0. When a recycled row is bound
     * to an entry without an icon, the icon view is removed from index 0, so the label's position
     * stays consistent.
     */
    final void bind(ChoiceEntry item) {
        ImageData iconSource = item.icon;
        if (iconSource != null) {
            if (this.iconView == null) {
                this.iconView = new ImageView(getContext());
                this.iconView.setScaleType(ImageView.ScaleType.CENTER);
                addView(this.iconView, 0);
            }
            this.iconView.setImageBitmap(iconSource.getBitmap());
        } else if (this.iconView != null) {
            this.iconView = null;
            removeViewAt(0);
        }
        this.labelView.setText(item.label);
        int color = ThemeColors.borderColor;
        boolean checked = item.checked;
        super.setSelected(checked);
        // Unchecked rows keep the theme colour but at most alpha 0xC0, about 75% opacity for an
        // opaque colour.
        if (!checked) {
            color &= 0xc0ffffff; // lower the alpha for unchecked items
        }
        this.labelView.setTextColor(color);
    }
}
