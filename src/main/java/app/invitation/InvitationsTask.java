/*
 * Fetches survey invitations for one account as a background task and hands them to a listener,
 * grouped by invite type. The inProgress flag is raised in onPreExecute and lowered in
 * onPostExecute, so callers can read it while a load is pending. doInBackground turns each API
 * invite into the local invite type and keeps the grouping. onPostExecute then passes the result
 * to the listener.
 */
package app.invitation;

import invite.SurveyInvite;
import app.survey.model.InviteType;
import survey.SurveyInvitesApi;

import com.dalvador.core.service.slimscui.domain.GetSurveyInvitesResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import permission.BackgroundTask;

public class InvitationsTask extends BackgroundTask<Void,Void,LinkedHashMap<InviteType,ArrayList<SurveyInvite>>>
  {
  private static final Logger LOG = LoggerFactory.getLogger(InvitationsTask.class);

  private final InvitationsListener listener;
  private final boolean includeExpired;
  private final Integer accountId;
  public boolean inProgress;

  public InvitationsTask(Integer accountId,boolean includeExpired, InvitationsListener listener)
    {
    this.inProgress = false;
    this.accountId = accountId;
    this.listener = listener;
    this.includeExpired = includeExpired;
    }

  @Override
  protected void onPreExecute()
    {
    inProgress = true;
    }

  @Override
  protected LinkedHashMap<InviteType,ArrayList<SurveyInvite>> doInBackground(Void... params)
    {
    LOG.info("doInBackground START");
    try
      {
      GetSurveyInvitesResponse slimscInvites;
      slimscInvites = new SurveyInvitesApi().getInvites(accountId,includeExpired);
      if (slimscInvites != null)
        {
        LinkedHashMap<InviteType,ArrayList<SurveyInvite>> map = new LinkedHashMap<>();
        // LinkedHashMap keeps the groups in the order the response's map iterates them, so
        // listeners see that same group order.
        for(Map.Entry<InviteType,ArrayList<model.SurveyInvite>> e : slimscInvites.getInvites().entrySet())
          {
          ArrayList<SurveyInvite> surveyInvites = new ArrayList<>();
          for (model.SurveyInvite invite : e.getValue())
            {
            // Each API invite is wrapped one at a time. A group with no invites still gets an
            // entry, holding an empty list.
            SurveyInvite s = new SurveyInvite(invite);
            surveyInvites.add(s);
            }
          map.put(e.getKey(),surveyInvites);
          }

        return map;
        }
      }
    catch (Exception ex)
      {
      LOG.error(String.format("requestInvitations caught Exception while retrieving invitation list: '%s'",
        ex.getLocalizedMessage()));
      }

    LOG.info("doInBackground DONE");

    // A null response or any exception ends up here, so the listener gets an empty map rather than
    // null.
    return new LinkedHashMap<>();
    }

  @Override
  protected void onProgressUpdate(Void... values)
    {
    }

  @Override
  protected void onPostExecute(LinkedHashMap<InviteType,ArrayList<SurveyInvite>> surveyInviteList)
    {
    super.onPostExecute(surveyInviteList);
    inProgress = false;
    if (listener != null)
      {
      listener.onInvitationsLoaded(surveyInviteList);
      }
    else
      {
      LOG.error("Unable to notify null invitation result listener");
      }
    }
  }
