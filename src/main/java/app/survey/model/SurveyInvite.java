/*
 * Builds a survey invite from a JSON object, copying each known key only when it is present, and
 * exposes the values through getters.
 */
package app.survey.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyInvite {

  /**
   * Fields whose keys are absent keep their defaults, 0 for ints and null for strings.
   */
  int memberId;
  String inviteDate;
  String projectName;
  String surveyDescription;
  String redirectorLink;
  int presentationTypeId;

  /**
   * A key that is present but whose value cannot be read as the requested type makes getInt or
   * getString throw JSONException.
   */
  public SurveyInvite(final JSONObject surveyInviteJson) throws JSONException {
    if (surveyInviteJson.has("member_id")) {
      this.memberId = surveyInviteJson.getInt("member_id");
    }
    if (surveyInviteJson.has("invite_date")) {
      this.inviteDate = surveyInviteJson.getString("invite_date");
    }
    if (surveyInviteJson.has("project_name")) {
      this.projectName = surveyInviteJson.getString("project_name");
    }
    if (surveyInviteJson.has("survey_description")) {
      this.surveyDescription = surveyInviteJson.getString("survey_description");
    }
    if (surveyInviteJson.has("redirector_link")) {
      this.redirectorLink = surveyInviteJson.getString("redirector_link");
      if (!redirectorLink.startsWith("http")) {
        redirectorLink = String.format("%s%s", "http://", redirectorLink);
      }
    }
    if (surveyInviteJson.has("presentation_type_id")) {
      this.presentationTypeId = surveyInviteJson.getInt("presentation_type_id");
    }
  }

  public String getInviteDate() {
    return inviteDate;
  }

  public int getPresentationTypeId() {
    return presentationTypeId;
  }

  public String getProjectName() {
    return projectName;
  }

  public String getRedirectorLink() {
    return redirectorLink;
  }

  public String getSurveyDescription() {
    return surveyDescription;
  }
}
