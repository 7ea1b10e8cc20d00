/*
 * Holds a single theme resource id as a compile-time int.
 */
package prefs.ui;

/**
 * Resource id.
 */
public final class PrefsThemeIds {

  public final static int themeId = 0x7f120123;

}
