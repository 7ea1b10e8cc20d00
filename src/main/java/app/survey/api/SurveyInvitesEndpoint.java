/*
 * Describes one survey-invites request to the endpoint framework it extends. The constructor
 * builds a request object from a member id, and the overridden hooks supply the GET-JSON
 * connection type, the JSON text response type, a URL path built from that request, a fresh
 * response object to fill, and a fixed JSON reply from getMockResponse. The request object is the
 * only state; getUrl and getRequestJsonString both read it, so the member id given to the
 * constructor decides both the path and the body.
 */
package app.survey.api;

import app.http2.BodyType;
import app.http2.HttpConnType;

import com.dalvador.core.service.LuthServiceEndpoint;
import com.dalvador.core.service.slimscui.domain.GetSurveyInvitesRequest;
import com.dalvador.core.service.slimscui.domain.GetSurveyInvitesResponse;

import org.json.JSONObject;

public class SurveyInvitesEndpoint
  extends LuthServiceEndpoint {

  /**
   * Built once and never replaced, so one instance always targets the same member.
   */
  private final GetSurveyInvitesRequest request;

  /**
   * The member id is not checked here before it goes into the request.
   */
  public SurveyInvitesEndpoint(Integer memberId) {
    request = new GetSurveyInvitesRequest(memberId);
  }

  @Override
  protected GetSurveyInvitesResponse createEndpointDataDomainObject() {
    return new GetSurveyInvitesResponse();
  }

  @Override
  protected HttpConnType getConnectionMethod() {
    return HttpConnType.GET_JSON;
  }

  @Override
  public String getEndpointName() {
    return "SurveyInvites";
  }

  @Override
  protected JSONObject getMockResponse() {
    // The payload holds two arrays, surveysavvy_invites with eight entries and
    // savvyconnect_invites with two; each entry carries member_id, invite_date, project_name,
    // survey_description, redirector_link and presentation_type_id, which is 1 throughout the
    // first array and 2 throughout the second. The escaped slashes are valid JSON and parse to
    // plain slashes.
    try {
      return new JSONObject(
        "{\"surveysavvy_invites\":[" +
        "{\"member_id\":1000001,\"invite_date\":\"2019-07-23\",\"project_name\":\"302575\"," +
        "\"survey_description\":\"$1.00 Survey (~10 mins)\",\"redirector_link\":\"https:\\/\\/pt.panel.example" +
        "\\/survey\\/s\\/4397\\/722606837\\/4\\/?h=HASH_PLACEHOLDER\",\"presentation_type_id\":1}," +
        "{\"member_id\":1000001,\"invite_date\":\"2019-07-22\",\"project_name\":\"302225\"," +
        "\"survey_description\":\"$2.00 Survey (~5 mins)\",\"redirector_link\":\"https:\\/\\/pt.panel.example" +
        "\\/survey\\/s\\/4387\\/722567219\\/4\\/?h=HASH_PLACEHOLDER\",\"presentation_type_id\":1}," +
        "{\"member_id\":1000001,\"invite_date\":\"2019-07-22\",\"project_name\":\"302268\"," +
        "\"survey_description\":\"$0.50 Survey (~5 mins)\",\"redirector_link\":\"https:\\/\\/pt.panel.example" +
        "\\/survey\\/s\\/4411\\/722230575\\/4\\/?h=HASH_PLACEHOLDER\",\"presentation_type_id\":1}," +
        "{\"member_id\":1000001,\"invite_date\":\"2019-07-20\",\"project_name\":\"302214\"," +
        "\"survey_description\":\"$1.00 Survey (~15 mins)\",\"redirector_link\":\"https:\\/\\/pt.panel.example" +
        "\\/survey\\/s\\/4379\\/718761001\\/4\\/?h=HASH_PLACEHOLDER\",\"presentation_type_id\":1}," +
        "{\"member_id\":1000001,\"invite_date\":\"2019-07-16\",\"project_name\":\"302236\"," +
        "\"survey_description\":\"$2.00 Survey (~25 mins)\",\"redirector_link\":\"https:\\/\\/pt.panel.example" +
        "\\/survey\\/s\\/4385\\/710292281\\/4\\/?h=HASH_PLACEHOLDER\",\"presentation_type_id\":1}," +
        "{\"member_id\":1000001,\"invite_date\":\"2019-07-16\",\"project_name\":\"302562\"," +
        "\"survey_description\":\"$2.50 Survey (~25 mins)\",\"redirector_link\":\"https:\\/\\/pt.panel.example" +
        "\\/survey\\/s\\/4366\\/714851901\\/4\\/?h=HASH_PLACEHOLDER\",\"presentation_type_id\":1}," +
        "{\"member_id\":1000001,\"invite_date\":\"2019-07-06\",\"project_name\":\"302236\"," +
        "\"survey_description\":\"$2.00 Survey (~25 mins)\",\"redirector_link\":\"https:\\/\\/pt.panel.example" +
        "\\/survey\\/s\\/4372\\/706522003\\/4\\/?h=HASH_PLACEHOLDER\",\"presentation_type_id\":1}," +
        "{\"member_id\":1000001,\"invite_date\":\"2019-07-01\",\"project_name\":\"302178\"," +
        "\"survey_description\":\"$1.00 Survey (~10 mins)\",\"redirector_link\":\"https:\\/\\/pt.panel.example" +
        "\\/survey\\/s\\/4356\\/706814895\\/4\\/?h=HASH_PLACEHOLDER\",\"presentation_type_id\":1}]," +
        "\"savvyconnect_invites\":[" +
        "{\"member_id\":1000001,\"invite_date\":\"2019-07-18\",\"project_name\":\"Project Mastiff\"," +
        "\"survey_description\":\"$125.00 PanelPro Study\",\"redirector_link\":\"https:\\/\\/pt.panel.example" +
        "\\/survey\\/s\\/4304\\/716707543\\/4\\/?h=HASH_PLACEHOLDER\",\"presentation_type_id\":2}," +
        "{\"member_id\":1000001,\"invite_date\":\"2019-06-24\",\"project_name\":\"PanelPro Gold Profile\"," +
        "\"survey_description\":\"Follow Up Survey\",\"redirector_link\":\"https:\\/\\/pt.panel.example" +
        "\\/survey\\/s\\/3762\\/704203519\\/4\\/?h=HASH_PLACEHOLDER\",\"presentation_type_id\":2}]}");
    }
    catch(Throwable thrown){
      // The JSONObject constructor can throw the checked JSONException; rethrow passes it on
      // unwrapped, and because rethrow never returns, the throw keyword only lets Java treat this
      // branch as ending.
      throw rethrow(thrown);
    }
  }

  @Override
  protected String getRequestJsonString() {
    // The body is exactly the request's toString result.
    return request.toString();
  }

  @Override
  protected BodyType getResponseType() {
    return BodyType.JSON_TEXT;
  }

  @Override
  protected String getUrl() {
    // Joins four request values with slashes, e.g. member 1000001 yields
    // get_survey_invites/1000001/ followed by the format, limit and response type; any null value
    // would appear as the text null.
    return "get_survey_invites/" + request.getMemberId() +
      "/" + request.getFormat() +
      "/" + request.getLimit() +
      "/" + request.getResponseType();
  }

  // Rethrows any exception, checked or not, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so it cannot fail at run time; at the call site T is inferred as
    // RuntimeException, which lets a checked exception escape without a throws clause.
    throw (T) thrown;
  }
}
