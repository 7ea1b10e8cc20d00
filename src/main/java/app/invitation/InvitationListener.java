package app.invitation;

import invite.SurveyInvite;

/**
 * Callback for a single loaded invitation.
 */
public interface InvitationListener
  {
  void onInvitationLoaded(SurveyInvite invitation);
  }
