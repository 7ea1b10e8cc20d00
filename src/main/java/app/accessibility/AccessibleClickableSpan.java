/*
 * A clickable text span that, when tapped, passes its stored position to the listener. It also
 * passes a Bundle that carries its span id under the ACCESSIBILITY_CLICKABLE_SPAN_ID key.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibleClickableSpan extends ClickableSpan {
  private final int spanId;
  private final SpanActionListener listener;
  private final int position;

  public AccessibleClickableSpan(int spanId, SpanActionListener listener, int position) {
    this.spanId = spanId;
    this.listener = listener;
    this.position = position;
  }

  @Override
  public void onClick(View view) {
    // A fresh Bundle is built on each click, so the listener never receives a bundle left over
    // from an earlier click.
    Bundle bundle = new Bundle();
    bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
    listener.onSpanAction(position, bundle);
  }
}
