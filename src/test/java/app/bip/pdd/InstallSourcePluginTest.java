/*
 * Tests how the InstallSource plugin reports the store that installed the app and whether this is
 * a fresh install or an update. The shadow package manager is set up before App.start, so the
 * plugin reads the installer and timestamps chosen by each test.
 */
package app.bip.pdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class InstallSourcePluginTest {
  private final ShadowPackageManager packages =
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
  /**
   * This is the package's own mutable info, so the timestamps set on it are what the app sees when
   * it queries its package.
   */
  private final PackageInfo info = packages.getInternalMutablePackageInfo("app.bip.pdd");

  @Test
  public void getNamesTheStoreAndAFreshInstall() {
    packages.setInstallSourceInfo("app.bip.pdd", "ru.vk.store", "ru.vk.store");
    // Equal first-install and last-update times are expected to be reported as fresh.
    info.firstInstallTime = info.lastUpdateTime = 1000L;
    String answer = App.call(App.start().get(), "InstallSource", "get", "{}");
    assertTrue(answer, answer.contains("\"install_source\":\"rustore\""));
    assertTrue(answer, answer.contains("\"install_state\":\"fresh\""));
  }

  @Test
  public void getTellsAnUpdateFromAnUnknownInstaller() {
    packages.setInstallSourceInfo("app.bip.pdd", null, null);
    info.firstInstallTime = 1000L;
    // A last update later than the first install, 2000 against 1000, is expected to be reported as
    // updated.
    info.lastUpdateTime = 2000L;
    String answer = App.call(App.start().get(), "InstallSource", "get", "{}");
    assertTrue(answer, answer.contains("\"install_source\":\"unknown\""));
    assertTrue(answer, answer.contains("\"install_state\":\"updated\""));
  }

  @Test
  public void categoryMapsEachInstaller() {
    // Installer package names map to fixed labels. Null and the empty string both give unknown,
    // and any other name gives other.
    assertEquals("rustore", InstallSource.category("ru.vk.store"));
    assertEquals("google_play", InstallSource.category("com.android.vending"));
    assertEquals("other", InstallSource.category("com.example.market"));
    assertEquals("unknown", InstallSource.category(null));
    assertEquals("unknown", InstallSource.category(""));
  }
}
