/*
 * Lists SelectableItem entries in an ArrayAdapter and reports each position as enabled or not from
 * that item's own flag.
 */
package app.survey.ui;

import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class SelectableArrayAdapter extends ArrayAdapter<SelectableItem> {

  public SelectableArrayAdapter(
      AppCompatActivity context,
      int resource, ArrayList<SelectableItem> objects) {
    super(context, resource, objects);
  }

  @Override
  public boolean isEnabled(int position){

    // A missing item counts as disabled.
    SelectableItem item = getItem(position);
  return item != null && item.isEnabled();

  }

  @Override
  public boolean areAllItemsEnabled(){
    // Returning false makes list views ask isEnabled for each position.
    return false;
  }
}
