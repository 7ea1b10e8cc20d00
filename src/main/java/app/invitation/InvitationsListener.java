/*
 * Callback contract for receiving invitations grouped by invite type, with each group held as an
 * ordered list.
 */
package app.invitation;

import invite.SurveyInvite;
import app.survey.model.InviteType;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public interface InvitationsListener
  {
  void onInvitationsLoaded(LinkedHashMap<InviteType,ArrayList<SurveyInvite>> invitations);
  }
