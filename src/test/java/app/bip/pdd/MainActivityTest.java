package app.bip.pdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
