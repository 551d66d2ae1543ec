/*
 * Global per-component lists held in a static Hashtable keyed by the component's hash code.
 * createFor replaces any list already stored, getFor returns null when none exists, and releaseFor
 * drops the entry. Two components with the same hash code share one slot.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class RegistryList extends Vector {
	/* ─────────────── Static ─────────────── */
	public static RegistryList getFor(Component component) {
		Integer hashCode = new Integer(component.hashCode());
		return (RegistryList)registry.get(hashCode);
	}
	
	public static RegistryList createFor(Component component) {
		Integer hashCode = new Integer(component.hashCode());
		RegistryList theList = new RegistryList();
		registry.put(hashCode, theList);
		return theList;
	}
	
	public static void releaseFor(Component component) {
		Integer hashCode = new Integer(component.hashCode());
		registry.remove(hashCode);
	}
	
	/* ─────────────── Fields ─────────────── */
	private static Hashtable registry = new Hashtable();
}
