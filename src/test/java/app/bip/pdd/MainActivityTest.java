/*
 * Checks that MainActivity starts the bridge with its three plugins, loads the web app, and routes
 * the back button through the web app before leaving.
 */
package app.bip.pdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithThePluginsAndLoadsTheApp() {
    MainActivity activity = App.start().get();
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge.getPlugin("Chrome"));
    assertNotNull(bridge.getPlugin("Reminders"));
    assertNotNull(bridge.getPlugin("InstallSource"));
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }

  @Test
  public void backAsksTheWebAppFirst() {
    MainActivity activity = App.start().get();
    ShadowActivity shadow = shadowOf(activity);
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    // Back is first offered to window.bipBack in the WebView. A result of "true" means the web app
    // handled it, so the task stays in front.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(webView.getLastEvaluatedJavascript().contains("window.bipBack"));
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadow.isTaskMovedToBack());
    activity.getOnBackPressedDispatcher().onBackPressed();
    // Any other answer, here "null", sends the task to the back.
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(shadow.isTaskMovedToBack());
  }

  @Test
  public void backWithoutBridgeSendsTheTaskBack() {
    MainActivity activity = App.start().get();
    // Clearing the bridge field by reflection leaves back without a web app to ask, so it must
    // move the task back directly.
    ReflectionHelpers.setField(activity, "bridge", null);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }
}
