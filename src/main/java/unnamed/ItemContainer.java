/*
 * Plain LinearLayout subclass that FormItem uses as each item's outer container.
 */
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

public final class ItemContainer extends LinearLayout {
	public ItemContainer(Context context) {
		super(context);
	}
}
