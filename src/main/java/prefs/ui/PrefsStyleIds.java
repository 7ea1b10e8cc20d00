/*
 * Groups two style resource id constants, each named after its value.
 */
package prefs.ui;

/**
 * Resource ids.
 */
public final class PrefsStyleIds {

  public final static int style7f1100f9 = 0x7f1100f9;
  public final static int style7f1102e4 = 0x7f1102e4;

}
