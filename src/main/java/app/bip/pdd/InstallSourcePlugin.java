/*
 * Tells the web layer which installer placed the app and whether it has been updated since. The
 * call always resolves, and a field stays "unknown" when the package lookup fails.
 */
package app.bip.pdd;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "InstallSource")
public class InstallSourcePlugin extends Plugin {
  @PluginMethod
  public void get(PluginCall call) {
    JSObject result = new JSObject();
    // Defaults are set first so a caught exception still resolves with both keys present.
    result.put("install_source", "unknown");
    result.put("install_state", "unknown");
    try {
      PackageManager manager = getContext().getPackageManager();
      String packageName = getContext().getPackageName();
      String installer;
      // API 30 and later use getInstallSourceInfo, and earlier versions use
      // getInstallerPackageName.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        installer = manager.getInstallSourceInfo(packageName).getInstallingPackageName();
      } else {
        installer = manager.getInstallerPackageName(packageName);
      }
      result.put("install_source", InstallSource.category(installer));
      PackageInfo info = manager.getPackageInfo(packageName, 0);
      // Equal first-install and last-update times mean no update has been installed, which is
      // reported as "fresh".
      result.put("install_state", info.firstInstallTime == info.lastUpdateTime ? "fresh" : "updated");
    } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
      // Keep the "unknown" defaults set above.
    }
    call.resolve(result);
  }
}
