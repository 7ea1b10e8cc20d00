/*
 * Holds a single id resource as a compile-time int constant.
 */
package prefs.ui;

/**
 * Id resource.
 */
public final class PrefsIds {

  public final static int resId = 0x7f0800b7;

}
