package app.resources;

/**
 * Holds one resource id as a compile-time constant, so callers inline its value.
 */
public final class ResourceIds {

  /** Android resource id. */
  public static final int ID = 0x7f11003c;
}
