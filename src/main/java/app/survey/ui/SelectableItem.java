/*
 * Pairs a display label with an enabled flag that starts true; toString supplies the label that
 * ArrayAdapter displays.
 */
package app.survey.ui;

public class SelectableItem {

  private final String label;
  private boolean enabled;

  public SelectableItem(String label) {
    this.label = label;
    this.enabled = true;
  }

  public boolean isEnabled(){
    return enabled;
  }

  @Override
  public String toString() {
    return label;
  }
}
