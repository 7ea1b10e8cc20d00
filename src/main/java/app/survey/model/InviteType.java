/*
 * Pairs each invite-type key string with a string resource id, so a key can be resolved to a
 * constant with getTypeFor and then to display text.
 */
package app.survey.model;

import com.dalvador.client.R;

import java.util.ArrayList;

public enum InviteType {

  SurveySavvy("surveysavvy_invites", R.string.surveysavvy_invites),

  SurveyConnect("savvyconnect_invites", R.string.savvyconnect_invites);

  /**
   * Filled by the static block below in declaration order, after both constants exist; getTypeFor
   * scans it.
   */
  private static ArrayList<InviteType> types = new ArrayList<InviteType>();

  static {
    InviteType.types.add(InviteType.SurveySavvy);
    InviteType.types.add(InviteType.SurveyConnect);
  }

  // Instance provides description of invite type.

  private final String type;
  private final int stringResId;

  InviteType(String typeKey, int stringId) {
    type = typeKey;
    stringResId = stringId;
  }

  /**
   * Does a linear, case-sensitive exact match on the key. It returns null for an unknown key or
   * for null input.
   */
  public static InviteType getTypeFor(String string) {
    for (InviteType t : InviteType.getTypes()) {
      if (t.getType().equals(string)) {
        return t;
      }
    }
    return null;
  }

  private static ArrayList<InviteType> getTypes() {
    return InviteType.types;
  }

  public int getStringResId() {
    return stringResId;
  }

  public String getType() {
    return type;
  }
}
