/*
 * Hosts the Capacitor bridge, registers the three native plugins, and sends the back button to the
 * web app first.
 */
package app.bip.pdd;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    SplashScreen.installSplashScreen(this);
    // Plugins must be registered before super.onCreate, which builds the bridge from the
    // registered list.
    registerPlugin(ChromePlugin.class);
    registerPlugin(RemindersPlugin.class);
    registerPlugin(InstallSourcePlugin.class);
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // Without a bridge or WebView there is nothing to ask, so back just moves the task to the
        // background.
        if (bridge == null || bridge.getWebView() == null) {
          moveTaskToBack(true);
          return;
        }
        // Let the web app handle back first; send the task to the background if it doesn't.
        bridge.getWebView().evaluateJavascript(
          "(function(){try{return !!(window.bipBack&&window.bipBack())}catch(e){return false}})()",
          value -> {
            // The callback receives a JSON string. Only a truthy bipBack result gives "true", and
            // an error or a missing handler backgrounds the task.
            if (!"true".equals(value)) moveTaskToBack(true);
          }
        );
      }
    });
  }
}
