/*
 * Returns epoch milliseconds for the first time after from at the given hour and minute, with
 * seconds zeroed.
 */
package app.bip.pdd;

import java.util.Calendar;

final class ReminderClock {
  static long next(Calendar from, int hour, int minute) {
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
      throw new IllegalArgumentException("Invalid reminder time");
    }
    Calendar target = (Calendar) from.clone();
    target.set(Calendar.HOUR_OF_DAY, hour);
    target.set(Calendar.MINUTE, minute);
    target.set(Calendar.SECOND, 0);
    target.set(Calendar.MILLISECOND, 0);
    // An equal time counts as past. From 19:00:00.000 with hour 19 and minute 0, the result moves
    // to 19:00 the next day.
    if (!target.after(from)) target.add(Calendar.DAY_OF_YEAR, 1);
    return target.getTimeInMillis();
  }
}
