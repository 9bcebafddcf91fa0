/*
 * Holds the reminder logic shared by the plugin and the receiver. Preferences hold enabled, hour,
 * minute and the last studied day. schedule turns these into one pending alarm, and show builds
 * the notification when that alarm fires or a preview is requested. Marking today as studied
 * suppresses today's reminder. clear wipes the preferences, the alarm and the shown notifications
 * together.
 */
package app.bip.pdd;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class StudyReminders {
  static final String CHANNEL = "study_reminders";
  /**
   * The receiver checks this action to tell reminder alarms apart from other broadcasts.
   */
  static final String ALARM = "app.bip.pdd.STUDY_REMINDER";
  /**
   * Serves as the daily reminder's notification id and as the request code of both pending
   * intents; previews post under 7302 instead.
   */
  static final int ID = 7301;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("bip_reminders", Context.MODE_PRIVATE);
  }

  static String today() {
    // Local date in yyyy-MM-dd with the ROOT locale, giving a stable string to compare with the
    // stored studied value.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Calendar.getInstance().getTime());
  }

  static void channel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL,
      "Занятия с Бипом",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    channel.setDescription("Ежедневное напоминание о занятии в выбранное время");
    // Runs before every schedule and show. Re-creating an existing channel updates its name and
    // description but keeps the importance the user chose.
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  static boolean allowed(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationChannel channel = context.getSystemService(NotificationManager.class)
      .getNotificationChannel(CHANNEL);
    // A channel that does not exist yet counts as allowed; one set to IMPORTANCE_NONE blocks
    // reminders.
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  private static PendingIntent alarm(Context context) {
    Intent intent = new Intent(context, ReminderReceiver.class).setAction(ALARM);
    // The component, action and request code never change, so cancel matches the alarm set earlier
    // and FLAG_UPDATE_CURRENT replaces it rather than adding another.
    return PendingIntent.getBroadcast(
      context,
      ID,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  static long schedule(Context context) {
    channel(context);
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    // Cancelling first keeps at most one alarm pending and removes it when reminders are off or
    // not allowed.
    alarms.cancel(alarm(context));
    SharedPreferences p = prefs(context);
    if (!p.getBoolean("enabled", false) || !allowed(context)) return 0L;
    long trigger = ReminderClock.next(
      Calendar.getInstance(),
      p.getInt("hour", 19),
      p.getInt("minute", 0)
    );
    // setAndAllowWhileIdle may fire later than trigger but can run while the device is idle; the
    // receiver's schedule call then arms the next day.
    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, alarm(context));
    return trigger;
  }

  static void configure(Context context, boolean enabled, int hour, int minute) {
    // Called only for its range check: an hour outside 0–23 or a minute outside 0–59 throws before
    // anything is saved.
    ReminderClock.next(Calendar.getInstance(), hour, minute);
    // apply updates the in-memory preferences at once, so the schedule call below already reads
    // the new values.
    prefs(context).edit()
      .putBoolean("enabled", enabled)
      .putInt("hour", hour)
      .putInt("minute", minute)
      .apply();
    // Turning reminders off also removes any reminder or preview already on screen.
    if (!enabled) dismiss(context);
    schedule(context);
  }

  static void studied(Context context) {
    prefs(context).edit().putString("studied", today()).apply();
    dismiss(context);
  }

  static void dismiss(Context context) {
    NotificationManagerCompat.from(context).cancel(ID);
    NotificationManagerCompat.from(context).cancel(7302);
  }

  static boolean show(Context context, boolean preview) {
    channel(context);
    SharedPreferences p = prefs(context);
    if (!p.getBoolean("enabled", false) || !allowed(context)) return false;
    // Daily reminders are skipped once studied equals today. Previews ignore that check, but both
    // still require reminders to be enabled and allowed.
    if (!preview && today().equals(p.getString("studied", ""))) return false;
    Intent launch = new Intent(context, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Shares request code ID with the alarm, but as an activity intent, so the two pending intents
    // stay distinct.
    PendingIntent pending = PendingIntent.getActivity(
      context,
      ID,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    String text = preview
      ? "Всё работает. Буду ждать тебя на занятии!"
      : "Бип ждёт. Разберём ещё несколько вопросов?";
    NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_study_notification)
      .setColor(0xFF159AAA)
      .setContentTitle(preview ? "Бип на связи" : "Пора позаниматься с Бипом")
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setContentIntent(pending)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_REMINDER);
    try {
      // Previews use 7302 so they never replace the daily reminder. A SecurityException during
      // notify makes show return false.
      NotificationManagerCompat.from(context).notify(preview ? 7302 : ID, notification.build());
      return true;
    } catch (SecurityException ignored) {
      return false;
    }
  }

  static void clear(Context context) {
    prefs(context).edit().clear().apply();
    // The alarm is cancelled along with the wiped preferences, so nothing fires for the removed
    // settings.
    context.getSystemService(AlarmManager.class).cancel(alarm(context));
    dismiss(context);
  }
}
