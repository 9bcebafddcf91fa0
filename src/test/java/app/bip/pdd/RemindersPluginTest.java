/*
 * Tests daily study reminders end to end. Plugin calls go through App.call, the StudyReminders
 * preferences hold the stored state, and Robolectric's AlarmManager and NotificationManager
 * shadows record alarms and notifications. Each test runs in a fresh application, so prefs,
 * alarms, notifications and permissions start empty. ReminderClock.next is also tested directly
 * for roll-over and range checks.
 */
package app.bip.pdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RemindersPluginTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  private final ShadowNotificationManager notifications =
    shadowOf(app.getSystemService(NotificationManager.class));

  /**
   * POST_NOTIFICATIONS is granted on the application shadow. Tests that skip this see allowed
   * false and a permission request.
   */
  private void allow() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  /**
   * Grants notifications, starts the app and enables a 07:45 reminder, which leaves one alarm
   * armed.
   */
  private MainActivity enabled() {
    allow();
    MainActivity activity = App.start().get();
    App.call(activity, "Reminders", "configure", "{\"enabled\":true,\"time\":\"07:45\"}");
    return activity;
  }

  @Test
  public void getTellsTheDefaultsWhenNothingIsStored() {
    String answer = App.call(App.start().get(), "Reminders", "get", "{}");
    // With nothing stored, the answer shows reminders off, not allowed, 19:00, and nextAt 0
    // because no alarm is armed.
    assertTrue(answer, answer.contains("\"enabled\":false,\"allowed\":false,\"time\":\"19:00\""));
    assertTrue(answer, answer.contains("\"nextAt\":0"));
  }

  @Test
  public void configureStoresTheTimeAndArmsOneAlarm() {
    allow();
    String answer = App.call(App.start().get(), "Reminders", "configure", "{\"enabled\":true,\"time\":\"07:45\"}");
    assertEquals(1, alarms.getScheduledAlarms().size());
    long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
    assertTrue(answer, answer.contains("\"enabled\":true,\"allowed\":true,\"time\":\"07:45\""));
    // The nextAt in the answer must equal the trigger time of the single armed alarm.
    assertTrue(answer, answer.contains("\"nextAt\":" + at));
    assertEquals(7, at(at).get(Calendar.HOUR_OF_DAY));
    assertEquals(45, at(at).get(Calendar.MINUTE));
    long ahead = at - System.currentTimeMillis();
    // The alarm must lie strictly in the future and at most one day ahead, so it is the coming
    // 07:45.
    assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
  }

  @Test
  public void configureRejectsABadTimeAndStoresNothing() {
    MainActivity activity = App.start().get();
    // "24:00" has an hour out of range and "7:5" lacks two-digit fields. Both must get the
    // rejection message.
    for (String time : new String[] {"24:00", "7:5"}) {
      String answer = App.call(activity, "Reminders", "configure", "{\"enabled\":true,\"time\":\"" + time + "\"}");
      assertTrue(answer, answer.contains("Выбери время напоминания"));
    }
    // Even with enabled true in the options, a rejected time leaves the prefs empty.
    assertTrue(StudyReminders.prefs(app).getAll().isEmpty());
  }

  @Test
  public void configureAsksForNotificationsAndARefusalLeavesRemindersOff() {
    MainActivity activity = App.start().get();
    App.call(activity, "Reminders", "configure", "{\"enabled\":true,\"time\":\"07:45\"}");
    // Without the permission granted, configure is expected to request POST_NOTIFICATIONS first.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] {PackageManager.PERMISSION_DENIED});
    // Idling lets the denied result reach the pending call, so its answer becomes the last
    // evaluated JavaScript.
    App.idle();
    String answer = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // After a refusal the time is still stored, but reminders stay off and no alarm is armed.
    assertTrue(answer, answer.contains("\"enabled\":false,\"allowed\":false,\"time\":\"07:45\""));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void disablingCancelsTheAlarmAndDismissesTheNotifications() {
    MainActivity activity = enabled();
    // Preview posts a notification first, so the disable step has something to dismiss.
    App.call(activity, "Reminders", "preview", "{}");
    App.call(activity, "Reminders", "configure", "{\"enabled\":false,\"time\":\"07:45\"}");
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertEquals(0, notifications.size());
  }

  @Test
  public void studySkipsTodaysReminder() {
    MainActivity activity = enabled();
    App.call(activity, "Reminders", "preview", "{}");
    App.call(activity, "Reminders", "study", "{}");
    // Study stores today's key under "studied" and clears any shown notification.
    assertEquals(StudyReminders.today(), StudyReminders.prefs(app).getString("studied", ""));
    assertEquals(0, notifications.size());
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    App.idle();
    assertEquals(0, notifications.size());
    // When the alarm fires on a studied day, it shows nothing but still arms the next alarm.
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test
  public void previewIsSentOnlyWhenEnabledAndAllowed() {
    // The enabled flag is written straight to prefs with no permission, so preview must report
    // sent false until allow() is called.
    StudyReminders.prefs(app).edit().putBoolean("enabled", true).commit();
    MainActivity activity = App.start().get();
    assertTrue(App.call(activity, "Reminders", "preview", "{}").contains("\"sent\":false"));
    allow();
    assertTrue(App.call(activity, "Reminders", "preview", "{}").contains("\"sent\":true"));
    assertEquals("Бип на связи", notifications.getNotification(7302).extras.getString("android.title"));
    // Options with no time are accepted for disabling, and preview then reports sent false again.
    App.call(activity, "Reminders", "configure", "{\"enabled\":false}");
    assertTrue(App.call(activity, "Reminders", "preview", "{}").contains("\"sent\":false"));
  }

  @Test
  public void settingsOpensThisAppsNotificationSettings() {
    MainActivity activity = App.start().get();
    App.call(activity, "Reminders", "settings", "{}");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
    // The settings intent targets this package's notification settings through EXTRA_APP_PACKAGE.
    assertEquals("app.bip.pdd", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void clearForgetsEverything() {
    MainActivity activity = enabled();
    App.call(activity, "Reminders", "preview", "{}");
    App.call(activity, "Reminders", "clear", "{}");
    assertTrue(StudyReminders.prefs(app).getAll().isEmpty());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertEquals(0, notifications.size());
  }

  @Test
  public void startReArmsTheStoredReminder() {
    allow();
    // Only the hour is stored here, so start is expected to re-arm an alarm at 06 from prefs
    // alone.
    StudyReminders.prefs(app).edit().putBoolean("enabled", true).putInt("hour", 6).commit();
    App.start();
    assertEquals(6, at(alarms.peekNextScheduledAlarm().getTriggerAtMs()).get(Calendar.HOUR_OF_DAY));
  }

  @Test
  public void alarmShowsTheDailyReminderAndArmsTheNext() {
    enabled();
    // A fired alarm shows the daily notification under StudyReminders.ID and arms exactly one next
    // alarm.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    App.idle();
    assertEquals("Пора позаниматься с Бипом",
      notifications.getNotification(StudyReminders.ID).extras.getString("android.title"));
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test
  public void bootOnlyReArms() {
    allow();
    StudyReminders.prefs(app).edit().putBoolean("enabled", true).commit();
    // The boot broadcast only restores the alarm and posts no notification.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    App.idle();
    assertEquals(0, notifications.size());
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test
  public void nextTimeIsTheComingOneAndInRange() {
    Calendar from = Calendar.getInstance();
    // From the last day of a year at 19:00:30, next(19, 0) has already passed by 30 seconds. It
    // therefore rolls to the first day of the next year at 19:00:00, with seconds zeroed.
    from.set(2026, Calendar.DECEMBER, 31, 19, 0, 30);
    Calendar next = at(ReminderClock.next(from, 19, 0));
    assertEquals(2027, next.get(Calendar.YEAR));
    assertEquals(1, next.get(Calendar.DAY_OF_YEAR));
    assertEquals(0, next.get(Calendar.SECOND));
    // next(19, 1) is still ahead the same evening, so the day of the month stays 31.
    assertEquals(31, at(ReminderClock.next(from, 19, 1)).get(Calendar.DAY_OF_MONTH));
    // Each pair sits one step past a bound (hour 0..23, minute 0..59) and must throw the same
    // message.
    for (int[] bad : new int[][] {{24, 0}, {-1, 0}, {0, 60}, {0, -1}}) {
      IllegalArgumentException rejected =
        assertThrows(IllegalArgumentException.class, () -> ReminderClock.next(from, bad[0], bad[1]));
      assertEquals("Invalid reminder time", rejected.getMessage());
    }
  }

  /**
   * Converts epoch millis to a Calendar in the default time zone, so hour and minute checks match
   * local wall-clock time.
   */
  private static Calendar at(long millis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    return calendar;
  }
}
