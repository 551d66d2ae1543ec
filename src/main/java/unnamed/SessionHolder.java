/*
 * Holds one AppContext in a public static field.
 */
package unnamed;

public final class SessionHolder
{
	public static AppContext session;
}
