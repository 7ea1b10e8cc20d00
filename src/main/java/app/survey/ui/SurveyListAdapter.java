/*
 * Binds a list of survey invites to RecyclerView rows that show project name and description, with
 * background colors alternating by position. When a listener is supplied, tapping a row passes
 * that row's invite to the listener's onInvitationLoaded. The context, list and listener are fixed
 * at construction and shared by every view holder through the enclosing instance.
 */
package app.survey.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.invitation.InvitationListener;
import app.survey.model.SurveyInvite;

import com.dalvador.client.R;

import java.util.ArrayList;

public class SurveyListAdapter
  extends RecyclerView.Adapter<SurveyListAdapter.SurveyViewHolder> {

  private final LayoutInflater inflater;
  private Context context;
  private ArrayList<SurveyInvite> invites;
  private InvitationListener listener;

  public SurveyListAdapter(
    Context context, ArrayList<SurveyInvite> invites, InvitationListener listener) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.invites = invites;
    this.listener = listener;
  }

  @Override
  public SurveyListAdapter.SurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View item = inflater.inflate(R.layout.invitation_list_survey_item, parent, false);
    return new SurveyViewHolder(item);
  }

  @Override
  public int getItemCount() {
    // A null list is shown as empty rather than failing.
    return invites == null ? 0 : invites.size();
  }

  /**
   * Even indexes get background_color and odd ones light_blue, e.g. 0 and 2 give background_color
   * while 3 gives light_blue; a negative odd index gives -1 for index % 2, which also picks
   * light_blue.
   */
  private int pickRowColor(Context context, int index) {
    return ContextCompat.getColor(context,
      (index % 2) == 0 ? R.color.background_color : R.color.light_blue);
  }

  @Override
  public void onBindViewHolder(SurveyViewHolder holder, int position) {
    // Position must be below getItemCount, so the list must not shrink without the adapter being
    // told.
    holder.bind(invites.get(position));
  }

  class SurveyViewHolder extends RecyclerView.ViewHolder
  implements View.OnClickListener {

    TextView nameView, descriptionView;

    public SurveyViewHolder(View itemView) {
      super(itemView);
      nameView = itemView.findViewById(R.id.project_name);
      descriptionView = itemView.findViewById(R.id.survey_description);
      // A click handler is attached only when a listener exists, so onClick never runs with a null
      // listener.
      if (listener != null) {
        itemView.setOnClickListener(this);
      }
    }

    /**
     * The background is reset on every bind, so a recycled row takes the color for its new
     * position.
     */
    private void bind(SurveyInvite invite) {
      itemView.setBackgroundColor(
        pickRowColor(context, j()));
      nameView.setText(invite.getProjectName());
      descriptionView.setText(invite.getSurveyDescription());
    }

    @Override
    public void onClick(View v) {
      listener.onInvitationLoaded(invites.get(j()));
    }
  }
}
