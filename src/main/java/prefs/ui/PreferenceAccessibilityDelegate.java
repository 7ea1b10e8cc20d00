/*
 * Supplies a per-item accessibility delegate for a RecyclerView listing preferences. After the
 * default item setup, it finds the Preference bound to the view and lets it add its own node info.
 * Actions pass straight to the default item delegate.
 */
package prefs.ui;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

import a11y.NodeInfo;

public class PreferenceAccessibilityDelegate extends RecyclerViewAccessibilityDelegate {

  /**
   * Calls the superclass method explicitly, so this holds the default item delegate. It is
   * declared before delegate, which relies on it.
   */
  final AccessibilityDelegateCompat superDelegate = super.getItemDelegate();
  final AccessibilityDelegateCompat delegate = new AccessibilityDelegateCompat() {
    @Override
    public void onInitializeAccessibilityNodeInfo(View view, NodeInfo info) {

      superDelegate.onInitializeAccessibilityNodeInfo(view, info);

      // Retrieve the position of the preference for the current View.
      final int position = recyclerView.d0(view);
      final RecyclerView.Adapter adapter = recyclerView.getAdapter();
      // With any other adapter, including null, the item keeps only the default setup.
      if (!(adapter instanceof PreferenceGroupAdapter)) {
        return;
      }

      // The position obtained from d0 indexes the adapter's items; a null item stops here.
      final Preference preference = ((PreferenceGroupAdapter) adapter).getItem(position);
      if (preference == null) {
        return;
      }

      preference.onInitializeAccessibilityNodeInfo(info);
    }

    @Override
    public boolean performAccessibilityAction(View view, int action, Bundle args) {
      return superDelegate.performAccessibilityAction(view, action, args);
    }
  };
  final RecyclerView recyclerView;

  public PreferenceAccessibilityDelegate(RecyclerView recyclerView) {
    super(recyclerView);
    this.recyclerView = recyclerView;
  }

  @Override
  public AccessibilityDelegateCompat getItemDelegate() {
    // Returned in place of the default, so each item gets the preference-aware node info.
    return delegate;
  }
}
