/*
 * Gives the web layer control of daily study reminders stored by StudyReminders. configure
 * validates the time and asks for notification permission on Android 13+ when enabling. apply then
 * stores the choice and answers with the state snapshot. Building that snapshot also re-arms the
 * alarm, because nextAt comes from schedule.
 */
package app.bip.pdd;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

@CapacitorPlugin(
  name = "Reminders",
  permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
)
public class RemindersPlugin extends Plugin {
  @Override
  public void load() {
    // Re-arms the alarm from stored preferences each time the plugin loads.
    StudyReminders.schedule(getContext());
  }

  private JSObject state() {
    SharedPreferences p = StudyReminders.prefs(getContext());
    JSObject result = new JSObject();
    result.put("enabled", p.getBoolean("enabled", false));
    result.put("allowed", StudyReminders.allowed(getContext()));
    // %02d pads single digits: hour 7 and minute 5 give "07:05", and the defaults give "19:00".
    result.put("time", String.format(Locale.ROOT, "%02d:%02d", p.getInt("hour", 19), p.getInt("minute", 0)));
    result.put("studiedDay", p.getString("studied", ""));
    // schedule cancels and re-sets the alarm. It returns the trigger time in epoch milliseconds,
    // or 0 when reminders are disabled or not allowed.
    result.put("nextAt", StudyReminders.schedule(getContext()));
    return result;
  }

  @PluginMethod
  public void get(PluginCall call) {
    call.resolve(state());
  }

  @PluginMethod
  public void configure(PluginCall call) {
    String time = call.getString("time", "19:00");
    // Only zero-padded 24-hour HH:MM from 00:00 to 23:59 passes, so "7:30" and "24:00" are
    // rejected.
    if (time == null || !time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
      call.reject("Выбери время напоминания");
      return;
    }
    boolean wants = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    if (wants && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && getPermissionState("notifications") != PermissionState.GRANTED) {
      // The call resumes in permissionResult whatever the user answers.
      requestPermissionForAlias("notifications", call, "permissionResult");
      return;
    }
    apply(call);
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    // Runs whatever the permission outcome; apply stores enabled as false if notifications are
    // still not allowed.
    apply(call);
  }

  private void apply(PluginCall call) {
    // The time was validated in configure, so the split yields exactly two numeric parts.
    String[] clock = call.getString("time", "19:00").split(":");
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false))
      && StudyReminders.allowed(getContext());
    StudyReminders.configure(getContext(), enabled, Integer.parseInt(clock[0]), Integer.parseInt(clock[1]));
    call.resolve(state());
  }

  @PluginMethod
  public void study(PluginCall call) {
    StudyReminders.studied(getContext());
    call.resolve();
  }

  @PluginMethod
  public void preview(PluginCall call) {
    JSObject result = new JSObject();
    result.put("sent", StudyReminders.show(getContext(), true));
    call.resolve(result);
  }

  @PluginMethod
  public void settings(PluginCall call) {
    Intent intent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Android 8+ opens the app's notification settings page, and older versions open the app
      // details screen.
      intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
    } else {
      intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getContext().getPackageName()));
    }
    getActivity().startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void clear(PluginCall call) {
    StudyReminders.clear(getContext());
    call.resolve();
  }
}
