/*
 * Robolectric tests for the Chrome plugin. Each test posts the same JSON message the web app sends
 * through App.call, then reads back the activity's state: its local night mode, the window's
 * light-bar flags and the decor view background, which is drawn into a bitmap. The colors light
 * and night are resolved from resources, so the assertions compare packed ARGB ints.
 */
package app.bip.pdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics makes Drawable.draw rasterize for real, so getPixel in assertStatusBar reads the
 * colors actually painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class ChromePluginTest {
  /**
   * JUnit builds a new test instance for each method, so every test starts its own activity and
   * bridge through App.start.
   */
  private final ActivityController<MainActivity> controller = App.start();
  private final MainActivity activity = controller.get();
  private final int light = ContextCompat.getColor(activity, R.color.bipBackground);
  private final int night = ContextCompat.getColor(activity, R.color.bipNight);

  @Test
  public void themeSetsTheNightModeAndKeepsTheBridge() {
    Bridge bridge = activity.getBridge();
    App.call(activity, "Chrome", "theme", "{\"mode\":\"dark\"}");
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, activity.getDelegate().getLocalNightMode());
    assertEquals(Configuration.UI_MODE_NIGHT_YES,
      activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    assertFalse(insets().isAppearanceLightStatusBars());
    // The theme change must not recreate the activity, because the same bridge object is expected
    // afterwards.
    assertSame(bridge, controller.get().getBridge());

    App.call(activity, "Chrome", "theme", "{\"mode\":\"light\"}");
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, activity.getDelegate().getLocalNightMode());
    assertTrue(insets().isAppearanceLightStatusBars());
    // Empty options carry no mode, and the expected result is following the system.
    App.call(activity, "Chrome", "theme", "{}");
    assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, activity.getDelegate().getLocalNightMode());
  }

  @Test
  public void statusBarPaintsTheBarsAndBothHalves() {
    // Night with all paints both halves night and turns off light icons on both bars.
    assertStatusBar("{\"night\":true,\"all\":true}", false, false, night, night);
    // Night without all paints only the top half night and keeps light navigation icons over the
    // light bottom half.
    assertStatusBar("{\"night\":true}", false, true, night, light);
  }

  @Test
  public void allStaysOffWithoutNight() {
    // All has no effect unless night is set, so everything stays light.
    assertStatusBar("{\"all\":true}", true, true, light, light);
  }

  @Test
  public void repaintsWhenTheSystemSwitchesNightMode() {
    App.call(activity, "Chrome", "statusBar", "{}");
    assertTrue(insets().isAppearanceLightStatusBars());
    // Copying keeps the activity's live configuration untouched while the night bit is changed.
    Configuration config = new Configuration(activity.getResources().getConfiguration());
    config.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
    controller.configurationChange(config);
    App.idle();
    // The same activity must survive the change, so the repaint is expected without recreation.
    assertSame(activity, controller.get());
    assertFalse(insets().isAppearanceLightStatusBars());
    assertFalse(insets().isAppearanceLightNavigationBars());
  }

  private WindowInsetsControllerCompat insets() {
    Window window = activity.getWindow();
    return WindowCompat.getInsetsController(window, window.getDecorView());
  }

  /**
   * The background is drawn into a 10x100 bitmap. Row 49 is the last row of the top half and row
   * 50 the first row of the bottom half, so the two pixel checks pin the split exactly at
   * mid-height.
   */
  private void assertStatusBar(String options, boolean lightStatus, boolean lightNavigation, int top, int bottom) {
    App.call(activity, "Chrome", "statusBar", options);
    assertEquals(lightStatus, insets().isAppearanceLightStatusBars());
    assertEquals(lightNavigation, insets().isAppearanceLightNavigationBars());
    Drawable background = activity.getWindow().getDecorView().getBackground();
    Bitmap bitmap = Bitmap.createBitmap(10, 100, Bitmap.Config.ARGB_8888);
    background.setBounds(0, 0, 10, 100);
    background.draw(new Canvas(bitmap));
    assertEquals(top, bitmap.getPixel(5, 49));
    assertEquals(bottom, bitmap.getPixel(5, 50));
  }
}
