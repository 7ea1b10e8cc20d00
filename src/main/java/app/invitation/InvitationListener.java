/*
 * Callback contract for receiving one loaded survey invitation.
 */
package app.invitation;

import app.survey.model.SurveyInvite;

public interface InvitationListener
  {
  void onInvitationLoaded(SurveyInvite invitation);
  }
