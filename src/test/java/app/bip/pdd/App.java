package app.bip.pdd;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a device does and talks to its plugins as the web app does. */
final class App {
  private App() {}

  static ActivityController<MainActivity> start() {
    // The device's state: an installed WebView that is new enough for Capacitor.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    return controller;
  }

  /** Posts a message to the bridge and returns the JavaScript that answers it. */
  static String call(MainActivity activity, String plugin, String method, String options) {
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
    idle();
    return webView.getLastEvaluatedJavascript();
  }

  static void idle() {
    for (int i = 0; i < 3; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
      }
    }
  }
}
