/*
 * Shows invites grouped by type as a RecyclerView of group rows, each with a title and its own
 * nested list. The groups list fixes row order from the map's key order, and each bound row builds
 * a SurveyListAdapter over that group's invites, handing on the shared context and listener.
 */
package app.survey.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.invitation.InvitationListener;
import app.survey.model.SurveyInvite;
import app.survey.model.InviteType;

import com.dalvador.client.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class InvitationListAdapter
  extends RecyclerView.Adapter<InvitationListAdapter.GroupViewHolder> {

  private Context context;
  private final LayoutInflater inflater;
  private LinkedHashMap<InviteType, ArrayList<SurveyInvite>> invitesByGroup;
  private InvitationListener listener;
  /**
   * Starts empty so a null map gives zero rows; it is a copy of the key set, so it has to be
   * rebuilt whenever the map's keys change.
   */
  private ArrayList<InviteType> groups = new ArrayList<>();

  public InvitationListAdapter(Context context, LinkedHashMap<InviteType, ArrayList<SurveyInvite>> invitesByGroup, InvitationListener listener) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.invitesByGroup = invitesByGroup;
    this.listener = listener;
    if (invitesByGroup != null)
      groups = new ArrayList<>(invitesByGroup.keySet());
    // Rebuilds the group order from the map's keys when the data set changes.
    u(new RecyclerView.AdapterDataObserver() {
      @Override
      public void a() {
        // This reads the constructor's map parameter, which is the same object the field holds
        // since the field is never reassigned.
        groups = new ArrayList<>(invitesByGroup.keySet());
        super.a();
      }
    });
  }

  @Override
  public void onBindViewHolder(InvitationListAdapter.GroupViewHolder holder, int position) {
    // Position indexes groups, whose order follows the map's insertion order, e.g. position 1
    // binds the second key inserted and that key's invite list.
    holder.bind(groups.get(position), invitesByGroup.get(groups.get(position)));
  }

  @Override
  public InvitationListAdapter.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View item = inflater.inflate(R.layout.invitation_list_item, parent, false);
    return new GroupViewHolder(item);
  }

  @Override
  public int getItemCount() {
    // Counts map entries rather than groups; the two agree only while groups is kept in step with
    // the map's keys.
    return invitesByGroup == null ? 0 : invitesByGroup.size();
  }

  class GroupViewHolder extends RecyclerView.ViewHolder {

    private final TextView nameView;
    private final RecyclerView recyclerView;

    public GroupViewHolder(View itemView) {
      super(itemView);
      nameView = itemView.findViewById(R.id.survet_invite_name);
      recyclerView = itemView.findViewById(R.id.invitation_list_recycler_view);
      // With nested scrolling off, the outer list scrolls as one piece instead of the inner list
      // taking the gesture.
      recyclerView.setNestedScrollingEnabled(false);
    }

    private void bind(InviteType group, ArrayList<SurveyInvite> invites) {
      // getStringResId supplies a string resource id, which TextView resolves to its text.
      nameView.setText(group.getStringResId());
      // A new inner adapter is made on each bind, so a recycled row never keeps the previous
      // group's invites.
      SurveyListAdapter adapter =
        new SurveyListAdapter(context, invites, listener);
      recyclerView.setAdapter(adapter);
    }
  }

}
