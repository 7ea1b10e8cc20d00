/*
 * Groups four layout resource id constants, each field named after its own hexadecimal value.
 */
package prefs.ui;

/**
 * Layout resource ids.
 */
public final class PrefsLayoutIds {

  public final static int layout7f0d0041 = 0x7f0d0041;
  public final static int layout7f0d0083 = 0x7f0d0083;
  public final static int layout7f0d008b = 0x7f0d008b;
  public final static int layout7f0d008e = 0x7f0d008e;

}
