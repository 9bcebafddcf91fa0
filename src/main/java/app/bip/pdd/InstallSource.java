package app.bip.pdd;

/**
 * Maps an installer package name to a label, with "unknown" for null or empty and "other" for
 * unrecognized names.
 */
final class InstallSource {
  static String category(String installer) {
    if ("ru.vk.store".equals(installer)) return "rustore";
    if ("com.android.vending".equals(installer)) return "google_play";
    if (installer == null || installer.isEmpty()) return "unknown";
    return "other";
  }
}
