/*
 * Reads the current time and prints the calendar only when the time in milliseconds equals exactly
 * 1.
 */
package unnamed;

import java.util.Calendar;

final class TimeCheckTask implements Runnable {

	@Override
	public final void run() {
		Calendar calendar = Calendar.getInstance();
		if (calendar.getTimeInMillis() == 1L) {
			String string = String.valueOf(calendar);
			System.out.println(string);
		}
	}
	
}
