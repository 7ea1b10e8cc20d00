/*
 * Groups three attribute resource id constants, each named after its value.
 */
package res;

/**
 * Attribute resource ids.
 */
public final class AttrIds {

  public final static int attr7f040030 = 0x7f040030;
  public final static int attr7f0401ff = 0x7f0401ff;
  public final static int attr7f0402be = 0x7f0402be;

}
