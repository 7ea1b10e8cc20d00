/*
 * Returns ClientInfo.info as text, or null when the ClientInfo class cannot be loaded at runtime.
 */
package app.component;

import app.buildinfo.ClientInfo;

public final class BuildInfoReader {
  public static String readBuildInfo() {
    try {
      return ClientInfo.info.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
