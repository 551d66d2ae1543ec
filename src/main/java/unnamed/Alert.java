/*
 * A screen that is found by an integer key in a static map and has no view of its own; finalize
 * removes the entry keyed by its hash code.
 */
package unnamed;

import android.view.View;

import java.util.HashMap;

@SuppressWarnings("unchecked")
public final class Alert extends ScreenBase {
	private static HashMap instances = new HashMap();
	public static Alert findById(int uid) {
		return (Alert)instances.get(uid);
	}
	public final void finalize() throws Throwable {
		instances.remove(Integer.valueOf(hashCode()));
		super.finalize();
	}
	protected final View createView() {
		throw new RuntimeException(this + " can not create view for Alert");
	}
}
