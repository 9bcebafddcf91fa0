/*
 * Shows the daily reminder only for the reminder action, then re-arms the alarm after any
 * broadcast it receives.
 */
package app.bip.pdd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (StudyReminders.ALARM.equals(intent.getAction())) {
      StudyReminders.show(context, false);
    }
    StudyReminders.schedule(context);
  }
}
