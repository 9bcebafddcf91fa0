/*
 * Lets the web layer choose the app's light or dark mode and style the system bars. Both plugin
 * methods and configuration changes end in paint on the UI thread. paint reads the current night
 * mode from resources and the night and all fields set by statusBar, sets the bar icon appearance,
 * and gives the decor view a background whose top and bottom halves follow those two fields.
 */
package app.bip.pdd;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Chrome")
public class ChromePlugin extends Plugin {
  private boolean night = false;
  /**
   * Stays false unless night is also true; it drives the navigation-bar appearance and the bottom
   * background half.
   */
  private boolean all = false;

  @PluginMethod
  public void theme(PluginCall call) {
    // Any other mode, including the default "auto", keeps MODE_NIGHT_FOLLOW_SYSTEM.
    final String mode = call.getString("mode", "auto");
    int value = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    if ("light".equals(mode)) value = AppCompatDelegate.MODE_NIGHT_NO;
    if ("dark".equals(mode)) value = AppCompatDelegate.MODE_NIGHT_YES;
    final int selected = value;
    getActivity().runOnUiThread(() -> {
      getActivity().getDelegate().setLocalNightMode(selected);
      paint();
      call.resolve();
    });
  }

  @PluginMethod
  public void statusBar(PluginCall call) {
    night = Boolean.TRUE.equals(call.getBoolean("night", false));
    // Example: night=false with all=true stores all=false, because all is ANDed with night.
    all = night && Boolean.TRUE.equals(call.getBoolean("all", false));
    getActivity().runOnUiThread(() -> {
      paint();
      call.resolve();
    });
  }

  @Override
  protected void handleOnConfigurationChanged(Configuration newConfig) {
    super.handleOnConfigurationChanged(newConfig);
    // Posting defers paint until this callback returns, so it reads resources for the new
    // configuration.
    getActivity().getWindow().getDecorView().post(this::paint);
  }

  private int color(int attr) {
    TypedValue value = new TypedValue();
    getActivity().getTheme().resolveAttribute(attr, value, true);
    // The raw data field holds the ARGB value when the attribute resolves to a color.
    return value.data;
  }

  private void paint() {
    Window window = getActivity().getWindow();
    int mode = getActivity().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    boolean dark = mode == Configuration.UI_MODE_NIGHT_YES;
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
    // Light appearance (dark icons) is used only when neither system night mode nor the night flag
    // is on.
    controller.setAppearanceLightStatusBars(!dark && !night);
    controller.setAppearanceLightNavigationBars(!dark && !all);

    int light = color(android.R.attr.windowBackground);
    int dusk = color(R.attr.bipNightBackground);
    View root = window.getDecorView();
    // Padding is read before setBackground and restored after it, so swapping the background
    // leaves the decor view's padding unchanged.
    int left = root.getPaddingLeft();
    int top = root.getPaddingTop();
    int right = root.getPaddingRight();
    int bottom = root.getPaddingBottom();
    // The top half pairs with the status-bar flag and the bottom half with the navigation flag,
    // matching the two appearance calls above.
    root.setBackground(new Halves(night ? dusk : light, all ? dusk : light));
    root.setPadding(left, top, right, bottom);
  }

  // Fills the upper and lower halves of its bounds with separate colors.
  private static final class Halves extends Drawable {
    private final int top;
    private final int bottom;
    private final Paint paint = new Paint();

    Halves(int top, int bottom) {
      this.top = top;
      this.bottom = bottom;
    }

    @Override
    public void draw(Canvas canvas) {
      int width = getBounds().width();
      int height = getBounds().height();
      paint.setColor(top);
      // The halves meet at height / 2f, so a height of 101 splits at 50.5.
      canvas.drawRect(0, 0, width, height / 2f, paint);
      paint.setColor(bottom);
      canvas.drawRect(0, height / 2f, width, height, paint);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
      return PixelFormat.OPAQUE;
    }
  }
}
